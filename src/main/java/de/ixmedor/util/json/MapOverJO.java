package de.ixmedor.util.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * allows to treat a {@link JSONObject} as a {@link Map} with {@link String} keys
 * 
 */
public class MapOverJO extends JOWrapper implements Map<String,Object>, Serializable {

	private static final long serialVersionUID = 5307794437040220688L;

	/**
	 * Creates a map behaviour facade over nameless value <code>jo</code>. You
	 * MUST only use the {@link JSONManipulator} interface to check and
	 * manipulate {@link JSONObject} values later on.
	 * 
	 * @param jo
	 *            the supposed {@link JSONObject} value
	 * @param name
	 *            the name that will be used at the wrapped JSONObject upon
	 *            later updates to this map
	 */
	public MapOverJO(JSONObject jo, String name) {
		super(jo, name);
	}

	/**
	 * basic constructor
	 * 
	 * @param jo
	 *            the JSON object
	 */
	public MapOverJO(JSONObject jo) {
		super(jo);
	}

	/**
	 * basic constructor
	 * 
	 * @param name
	 *            the JSONObject name
	 */
	public MapOverJO(String name) {
		super(name);
	}

	/**
	 * skeleton of a map representing a JSONObject
	 */
	public MapOverJO() {
	}

	@Override
	public void clear() {
		// JSONObject.getNames returns null for an empty object, so looping without this length
		// check would throw. Removing inside the loop is fine because it walks a copied name
		// array.
		if (jo_.length() != 0) {
			for (String key : JSONObject.getNames(jo_)) {
				jo_.remove(key);
			}
		}
	}

	@Override
	public boolean containsKey(Object key) {
		// opt returns null for a missing key. A key that is not a String never matches.
		return key instanceof String && jo_.opt((String)key) != null;
	}

	@Override
	public boolean containsValue(Object value) {
		if (jo_.length() == 0) {
			return false;
		}
		for (String key : JSONObject.getNames(jo_)) {
			// Uses equals on the stored value, so a Java null argument never matches.
			if (jo_.get(key).equals(value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		// The set is a snapshot of the keys, so removing from it leaves the map unchanged. Each
		// entry reads and writes through to this map.
		Set<Entry<String, Object>> set = new HashSet<Entry<String, Object>>();
		for (final String key : keySet()) {
			set.add(new Entry<String, Object>() {

				@Override
				public String getKey() {
					return key;
				}

				@Override
				public Object getValue() {
					return MapOverJO.this.get(key);
				}

				@Override
				public Object setValue(Object value) {
					return MapOverJO.this.put(key, value);
				}
				
			});
		}
		return set;
	}

	@Override
	public Object get(Object key) {
		return key instanceof String? jo_.opt((String)key): null;
	}

	@Override
	public boolean isEmpty() {
		return jo_.length() == 0;
	}

	@Override
	public Set<String> keySet() {
		if (jo_.length() == 0) {
			// getNames gives null when empty. The TreeSet sorts keys, so entrySet and values
			// follow key order.
			return Collections.emptySet();
		}
		Set<String> keys = new TreeSet<String>();
		for (String key : JSONObject.getNames(jo_)) {
			keys.add(key);
		}
		return keys;
	}

	@Override
	public Object put(String key, Object value) {
		Object old = jo_.opt(key);
		// org.json removes the key when value is null, so put(k, null) deletes k and still returns
		// the old value.
		jo_.put(key, value);
		return old;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		for (Entry<? extends String, ? extends Object> me : m.entrySet()) {
			put(me.getKey(), me.getValue());
		}
	}

	@Override
	public Object remove(Object key) {
		return key instanceof String? jo_.remove((String)key): null;
	}

	@Override
	public int size() {
		return jo_.length();
	}

	@Override
	public Collection<Object> values() {
		// A snapshot list in sorted key order; changing it does not touch the map.
		List<Object> li = new ArrayList<Object>(jo_.length());
		for (String key : keySet()) {
			li.add(jo_.get(key));
		}
		return li;
	}
	
}
