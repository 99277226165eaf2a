/*
 * HashSet of strings that treats spellings differing only in case as one element and keeps the
 * latest spelling added; map_ maps each lower-cased string to the spelling held in the inherited
 * set, and contains consults only map_.
 */
package de.ixmedor.util.collection;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CaseInsensitiveStringSet extends HashSet<String> {

	private Map<String, String> map_ = new HashMap<String, String>();

	public CaseInsensitiveStringSet(Collection<String> coll) {
		for (String s : coll) {
			add(s);
		}
	}

	public CaseInsensitiveStringSet() {
	}

	@Override
	public boolean add(String s) {
		// add("Foo") returns true; a following add("FOO") removes "Foo" first and returns false,
		// leaving "FOO".
		boolean existed = remove(s);
		map_.put(s.toLowerCase(), s);
		super.add(s);
		return !existed;
	}

	@Override
	public void clear() {
		super.clear();
		map_.clear();
	}

	@Override
	public boolean contains(Object s) {
		return s instanceof String
				? map_.containsKey(((String)s).toLowerCase()) : false;
	}

	@Override
	public boolean remove(Object s) {
		if (s instanceof String) {
			String key = map_.remove(((String)s).toLowerCase());
			if (key != null) {
				return super.remove(key);
			}
		}
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> coll) {
		boolean ret = false;
		for (Object o : coll) {
			if (remove(o)) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean addAll(Collection<? extends String> coll) {
		for (String s : coll) {
			add(s);
		}
		// True whenever coll has an element, even if all were already present.
		return !coll.isEmpty();
	}
}
