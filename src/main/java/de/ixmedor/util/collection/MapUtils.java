/*
 * Static helpers for maps that keep no state of their own. One group reads maps from string keys
 * to string arrays: it picks a first value, or the first of several candidate keys that is
 * present. The other group copies or edits maps whose string keys carry a prefix. The copy methods
 * fill a fresh HashMap, or a CaseInsensitiveStringMap2 when asked, and can wrap the result
 * read-only.
 */
package de.ixmedor.util.collection;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class MapUtils
{
	/**
	 * Returns null when the key is absent, maps to null or maps to an empty array.
	 */
	public static String getSingleValue(Map<String, String[]> m, String key)
	{
		String[] vv = m.get(key);
		return (vv != null && vv.length > 0) ? vv[0] : null;
	}

	/**
	 * Keys are tried in the given order; with keys "a", "b" and only "b" present, the first value
	 * of "b" is returned, and null when nothing matches or no keys are given.
	 */
	public static String getAnySingleValue(Map<String, String[]> m, String... keys)
	{
		for (final String k : keys)
		{
			final String[] vv = m.get(k);
			if (vv != null) return vv[0];
		}
		return null;
	}

	public static String[] getAnyValues(Map<String, String[]> m, String... keys)
	{
		for (final String k : keys)
		{
			final String[] vv = m.get(k);
			if (vv != null) return vv;
		}
		return null;
	}

	/**
	 * Uses containsKey, so a key mapped to null counts as present here although getAnyValues would
	 * skip it.
	 */
	public static boolean hasAnyValue(Map<String, String[]> m, String... keys)
	{
		for (final String k : keys)
		{
			if (m.containsKey(k)) return true;
		}
		return false;
	}
	
	/**
	 * With prefix "db." and removePrefix set, "db.url" becomes "url"; when no key matches, the
	 * shared immutable empty map is returned, so the result may not accept writes.
	 */
	public static <T>
	Map<String, T> getSubMapWithKeysHavingPrefix
	(final Map<String, T> src,
	 final String prefix,
	 final boolean removePrefix)
	{
		final Map<String, T> m = new HashMap<>();
		if (removePrefix)
			for (final Map.Entry<String, T> me: src.entrySet())
			{
				if (me.getKey().startsWith(prefix))
					m.put(me.getKey().substring(prefix.length()),
							me.getValue());
			}
		else
			for (final Map.Entry<String, T> me: src.entrySet())
			{
				if (me.getKey().startsWith(prefix))
					m.put(me.getKey(), me.getValue());
			}
		return m.isEmpty()? Collections.emptyMap(): m;	
	}

	/**
	 * Removes the specified prefix of all string keys that start with the
	 * prefix.
	 *
	 * @return The map, for convenience.
	 */
	public static <K, V>
	Map<K, V> removePrefix(final String prefix, final Map<K, V> map)
	{
		// Keys are gathered first because renaming entries while iterating the entry set would
		// break the iteration.
		final Set<String> changes = new HashSet<>();
		for (final Map.Entry<K, V> me: map.entrySet())
		{
			final Object k = me.getKey();
			if (k instanceof String && ((String)k).startsWith(prefix))
					changes.add((String)k);
		}
		
		for (final String k: changes)
		{
			// If the stripped key already exists, its value is replaced by the moved one.
			map.put((K)k.substring(prefix.length()), map.remove(k));
		}
		
		return map;
	}
	
	public static boolean containsKeyWithPrefix(String prefix, Map<?, ?> map)
	{
		for (final Map.Entry<?, ?>me: map.entrySet())
		{
			final Object k = me.getKey();
			if (k instanceof String && ((String)k).startsWith(prefix))
					return true;
		}
		return false;
	}
	
	/**
	 * Non-string keys and strings without the prefix are copied unchanged, so the clone always has
	 * an entry for each source key, except where a stripped key collides with another.
	 */
	public static <K, V>
	Map<K, V> cloneWithPrefixRemoved(
			final String prefix,
			final Map<K, V> map,
			final boolean unmodifiable)
	{
		final Map<K, V> clone = new HashMap<>();
		for (final Map.Entry<K, V> me: map.entrySet())
		{
			final Object o = me.getKey();
			if (o instanceof String && ((String)o).startsWith(prefix))
			{
				clone.put(
						(K)((String)o).substring(prefix.length()),
						me.getValue());
			}
			else
			{
				clone.put((K)o, me.getValue());
			}
		}
		return unmodifiable? Collections.unmodifiableMap(clone): clone;
	}

	public static <V>
	Map<String, V> clone(final Map<String, V> src,
			final KeyMapper<String> keyMapper,
			final boolean caseInsensitive,
			final boolean unmodifiable)
	{
		// Each key passes through keyMapper before it is stored, so source keys that map to the
		// same result leave only the one iterated last.
		final Map<String, V> clone = caseInsensitive?
				new CaseInsensitiveStringMap2<V>(): new HashMap<String, V>();
		for (final Map.Entry<String, V> me: src.entrySet())
		{
			clone.put(keyMapper.map(me.getKey()), me.getValue());
		}

		return unmodifiable? Collections.unmodifiableMap(clone): clone;
	}
}
