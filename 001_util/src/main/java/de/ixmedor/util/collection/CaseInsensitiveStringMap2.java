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
		super.put(key, value);
		return map_.put(key.toLowerCase(), value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends T> map) {
		super.putAll(map);
		for (Entry<? extends String, ? extends T> me : map.entrySet()) {
			map_.put(me.getKey().toLowerCase(), me.getValue());
		}
	}

	@Override
	public T remove(Object key) {
		if (key instanceof String) {
			super.remove(key);
			return map_.remove(((String)key).toLowerCase());
		}
		return null;
	}
}
