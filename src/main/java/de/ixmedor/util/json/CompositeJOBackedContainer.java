/*
 * Presents several JSON-object containers as one lookup, searching them in array order so the
 * first container holding a key supplies its value, while key sets are merged and key mapping is
 * applied to each container. Null entries in the array are skipped throughout.
 */
package de.ixmedor.util.json;

import de.ixmedor.util.collection.KeyMapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base API to handle a logic set of JSON objects.
 */
public class CompositeJOBackedContainer {

	private JOBackedContainerIF[] containers_;
	
	public CompositeJOBackedContainer(JOBackedContainerIF... containers) {
		containers_ = containers;
	}

	public <T> T getSingle(String key, @SuppressWarnings("unchecked") T... defolts) {
		for (JOBackedContainerIF c : containers_) {
			if (c != null && c.containsKey(key))
				return c.getSingle(key);
		}
		// Defaults apply only when no container has the key; a non-empty default wins first, e.g.
		// defaults (null, "", "x") yield "x".
		for (T d : defolts)
			if (d != null && !"".equals(d))
				return d;
		// Reached only when every non-null default equals the empty string, so this returns that
		// empty string, or null if all defaults are null.
		for (T d : defolts)
			if (d != null)
				return d;
		return null;
	}

	public Object getRaw(String key) {
		for (JOBackedContainerIF c : containers_) {
			if (c != null && c.containsKey(key))
				return c.getRaw(key);
		}
		return null;
	}
	
	public Set<String> keySet() {
		if (containers_ == null || containers_.length == 0)
			return Collections.emptySet();
		Set<String> keys = new HashSet<String>();
		for (JOBackedContainerIF c : containers_)
			if (c != null)
				keys.addAll(c.keySet());
		return keys;
	}

	public boolean contains(String key) {
		for (JOBackedContainerIF c : containers_) {
			if (c != null && c.containsKey(key))
				return true;
		}
		return false;
	}

	public void applyKeyMapper(KeyMapper<String> km) throws UnallowedJSONManipulationException {
		for (JOBackedContainerIF c : containers_)
			if (c != null)
				c.applyKeyMapper(km);
	}
}
