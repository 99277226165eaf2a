/*
 * Maps String keys to values so that lookups ignore letter case, while keySet and entrySet still
 * report each key in the spelling of its latest put. Every key is wrapped in an Envelope whose
 * equality and hash use the lower-cased text, and the wrapped keys live in one HashMap that keySet
 * and entrySet copy out of.
 */
package de.ixmedor.util.collection;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CaseInsensitiveStringMap<T> implements Map<String, T> {
	/**
	 * Key wrapper: key_ keeps the caller's spelling for output, while hashCode, equals and
	 * compareTo all use ciKey_, so "Drei" and "DREI" land on the same entry.
	 */
	private static class Envelope implements Comparable<Envelope> {
		private String key_;
		private String ciKey_;

		Envelope(String key) {
			key_ = key;
			// Lower-cased once here with the default locale; a null key fails on this call with a
			// NullPointerException.
			ciKey_ = key.toLowerCase();
		}

		@Override
		public int hashCode() {
			return ciKey_.hashCode();
		}

		public int compareTo(Envelope other) {
			return ciKey_.compareTo(other.ciKey_);
		}

		@Override
		public String toString() {
			return key_;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Envelope
					&& ciKey_.equals(((Envelope)other).ciKey_);
		}
	}

	private Map<Envelope, T> map_ = new HashMap<Envelope, T>();

	public CaseInsensitiveStringMap() {
	}

	@Override
	public void clear() {
		map_.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return key instanceof String
				? map_.containsKey(new Envelope((String)key)) : false;
	}

	@Override
	public boolean containsValue(Object value) {
		return values().contains(value);
	}

	@Override
	public Set<java.util.Map.Entry<String, T>> entrySet() {
		Set<java.util.Map.Entry<String, T>> set
				= new HashSet<java.util.Map.Entry<String, T>>();
		// Builds a snapshot: the returned set and its entries are not backed by this map, so later
		// puts or removes do not show in it.
		for (final Entry<Envelope, T> me : map_.entrySet()) {
			final String k = me.getKey().key_;
			final T v = me.getValue();
			set.add(new Entry<String, T>() {
				public String getKey() {
					return k;
				}
				public T getValue() {
					return v;
				}
				public T setValue(T value) {
					throw new UnsupportedOperationException("Not implemented "
							+ "method setValue() in anonymous implementation of "
							+ "Map.Entry of method CaseInsensitiveStringMap."
							+ "entrySet()!");
				}
			});
		}
		return set;
	}

	@Override
	public T get(Object key) {
		return key instanceof String
				? map_.get(new Envelope((String)key)) : null;
	}

	@Override
	public boolean isEmpty() {
		return map_.isEmpty();
	}

	@Override
	public Set<String> keySet() {
		// A new HashSet of the stored spellings; changing it leaves the map untouched.
		Set<String> set = new HashSet<String>();
		for (Envelope e : map_.keySet()) {
			set.add(e.key_);
		}
		return set;
	}

	@Override
	public T put(String key, T value) {
		Envelope e = new Envelope(key);
		// Removing first matters because HashMap.put keeps the existing equal key object, so
		// without it put("ZWei", 2) after put("zwEI", 2) would keep reporting zwEI.
		map_.remove(e);
		return map_.put(e, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends T> additional) {
		for (Entry<? extends String, ? extends T> me : additional.entrySet()) {
			put(me.getKey(), me.getValue());
		}
	}

	@Override
	public T remove(Object key) {
		return key instanceof String
				? map_.remove(new Envelope((String)key)) : null;
	}

	@Override
	public int size() {
		return map_.size();
	}

	@Override
	public Collection<T> values() {
		// Unlike keySet, this is HashMap's live view of the values.
		return map_.values();
	}

	/**
	 * Demo run: "ZWei" replaces the entry for "zwEI" instead of adding one, and removing "EINS"
	 * and "zwei" leaves DREI and vIeR.
	 */
	public static void main(String[] args) {
		Map<String, Integer> map = new CaseInsensitiveStringMap<Integer>();
		System.out.println("..........");
		Integer prev = map.put("DREI", 3);
		System.out.println("prev=" + prev);
		map.put("eins", 1);
		map.put("zwEI", 2);
		System.out.println(map.containsKey("DREI"));
		System.out.println(map.containsKey("drei"));
		for (String k : map.keySet()) {
			System.out.println(k);
		}
		System.out.println("Anzahl: " + map.size());
		System.out.println("Key 'zwei' wird in neuer Schreibweise hinzugef\u00fcgt");
		prev = map.put("ZWei", 2);
		System.out.println("prev=" + prev);
		System.out.println(map.containsKey("zwei"));
		System.out.println(map.containsKey("ZWei"));
		System.out.println(map.containsKey("zwEI"));
		map.put("vIeR", 4);
		for (String k : map.keySet()) {
			System.out.println(k);
		}
		System.out.println(map.containsValue(2));
		System.out.println(map.isEmpty());
		map.remove("EINS");
		map.remove("zwei");
		for (String k : map.keySet()) {
			System.out.println(k);
		}
	}
}
