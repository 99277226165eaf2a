/*
 * Case-insensitive HashMap kept in two parts: the inherited table holds keys in their latest
 * spelling and serves size, keySet and iteration, while map_ holds lower-cased keys and serves get
 * and containsKey; put and remove update both.
 */
package de.ixmedor.util.collection;

import java.util.HashMap;
import java.util.Map;

public class CaseInsensitiveStringMap2<T> extends HashMap<String, T> {

	private Map<String, T> map_ = new HashMap<String, T>();

	public CaseInsensitiveStringMap2() {
	}

	public CaseInsensitiveStringMap2(Map<String, T> other) {
		putAll(other);
	}

	@Override
	public void clear() {
		super.clear();
		map_.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return key instanceof String
				&& map_.containsKey(((String)key).toLowerCase());
	}

	@Override
	public T get(Object key) {
		return key instanceof String
				? map_.get(((String)key).toLowerCase()) : null;
	}

	@Override
	public T put(String key, T value) {
		String lower = key.toLowerCase();
		// Drops an older spelling from the inherited table, e.g. put("Ab", 1) then put("AB", 2)
		// removes "Ab" so only "AB" -> 2 remains there.
		if (map_.containsKey(lower) && !super.containsKey(key))
			keySet().removeIf(k -> k.toLowerCase().equals(lower));
		super.put(key, value);
		return map_.put(lower, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends T> map) {
		for (Entry<? extends String, ? extends T> me : map.entrySet()) {
			put(me.getKey(), me.getValue());
		}
	}

	@Override
	public T remove(Object key) {
		if (key instanceof String) {
			String lower = ((String)key).toLowerCase();
			// When the exact spelling yielded nothing but the lower-cased key exists, any other
			// spelling is removed instead.
			if (super.remove(key) == null && map_.containsKey(lower))
				keySet().removeIf(k -> k.toLowerCase().equals(lower));
			return map_.remove(lower);
		}
		return null;
	}
}
