/*
 * Static helpers for membership tests, prefix filtering of string-keyed maps, read-only list
 * copies and comparing the tops of two stacks.
 */
package de.ixmedor.util.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * A minimal substitute/complement for org.apache.commons.lang.ListUtils /
 * org.apache.commons.collections.list.
 */
public abstract class CollectionUtils {

	public static <T> boolean isContainedIn(T cand, T... set) {
		for(T s : set) {
			// Uses cand's equals, so cand must not be null; an empty set gives false.
			if (cand.equals(s)) {
				return true;
			}
		}
		return false;
	}

	public static <T> Map<String, T> getSubMapWithKeysHavingPrefix(Map<String,
			T> src, String prefix, boolean removePrefix) {

		Map<String,T> m = new HashMap<String,T>();
		if (removePrefix) {
			for (Map.Entry<String, T> me : src.entrySet()) {
				if (me.getKey().startsWith(prefix)) {
					// E.g. prefix "db." turns "db.url" into "url"; distinct keys sharing a prefix
					// keep distinct suffixes, so nothing is overwritten.
					m.put(me.getKey().substring(prefix.length()), me.getValue());
				}
			}
		}
		else {
			for (Map.Entry<String, T> me : src.entrySet()) {
				if (me.getKey().startsWith(prefix)) {
					m.put(me.getKey(), me.getValue());
				}
			}
		}
		// An empty result is the immutable shared empty map, otherwise the new mutable HashMap.
		return m.isEmpty() ? Collections.emptyMap() : m;
	}

	public static <T> List<T> unmodifiableCopyOf(List<T> li) {
		return li.isEmpty()
				? Collections.emptyList()
				: Collections.unmodifiableList(new ArrayList<T>(li));
	}

	public static<T> boolean isATopOfB(Stack<T> a, Stack<T> b) {
		if (a.size() > b.size()) return false;
		// Walks both stacks from the top down for a.size() steps: a=[2,3], b=[1,2,3] gives true;
		// an empty a always gives true.
		for(int ai = a.size()-1, bi = b.size()-1; ai >= 0;) {
			if (!a.get(ai--).equals(b.get(bi--))) return false;
		}
		return true;
	}
}
