/*
 * Wraps another map so that lookups treat a key with and without a fixed prefix as the same key.
 * Only containsKey, get and getOrDefault try the alternative key. Every other operation, including
 * put, remove, compute and iteration, goes straight to the wrapped map with the key exactly as
 * given. The wrapper holds no entries itself, so changes made through it or through the wrapped
 * map show in both.
 */
package de.ixmedor.util.collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A map that doesn't differentiate between keys that only differ by a specific prefix.
 */
@Deprecated
public class PrefixInsensitiveMap<V> implements Map<String, V>
{
	private final String prefix_;
	private final int prefixLength_;
	private final Map<String, V> baseMap_;
	
	public PrefixInsensitiveMap
	(final String prefix,
	 final Map<String, V> baseMap)
	{
		prefix_ = prefix;
		// Kept so that lookups can strip the prefix without measuring it again.
		prefixLength_ = prefix_.length();
		baseMap_ = baseMap;
	}

	@Override
	public void clear()
	{
		baseMap_.clear();	
	}

	@Override
	public boolean containsKey(Object key)
	{
		// The exact key wins; the other form is tried only when the exact key is absent.
		if (baseMap_.containsKey(key)) return true;
		if (key instanceof String)
		{
			// With prefix "x-", the key "x-a" falls back to "a", and the key "a" falls back to
			// "x-a".
			if (((String)key).startsWith(prefix_))
				return baseMap_.containsKey(((String)key).substring(prefixLength_));
			else
				return baseMap_.containsKey(prefix_ + key);
		}
		return false;
	}

	@Override
	public boolean containsValue(Object value)
	{
		return baseMap_.containsValue(value);
	}

	@Override
	public Set<java.util.Map.Entry<String, V>> entrySet()
	{
		return baseMap_.entrySet();
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality and hash code are those of the wrapped map, so the prefix-aware lookup plays no
		// part in them.
		return baseMap_.equals(o);
	}

	@Override
	public void forEach(BiConsumer<? super String, ? super V> action)
	{
		baseMap_.forEach(action);
	}

	@Override
	public V get(Object key)
	{
		// A key stored with a null value counts as missing here, so the lookup moves on to the
		// alternative key.
		final V v =  baseMap_.get(key);
		if (v != null) return v;
		if (key instanceof String)
		{
			if (((String)key).startsWith(prefix_))
				return baseMap_.get(((String)key).substring(prefixLength_));
			else
				return baseMap_.get(prefix_ + key);
		}
		return null;
	}

	@Override
	public V getOrDefault(Object key, V defaultValue)
	{
		// Goes through the prefix-aware get; the default is also returned when the value found is
		// null.
		final V v = get(key);
		return v != null? v: defaultValue;
	}

	@Override
	public int hashCode()
	{
		return baseMap_.hashCode();
	}

	@Override
	public boolean isEmpty()
	{
		return baseMap_.isEmpty();
	}

	@Override
	public Set<String> keySet()
	{
		return baseMap_.keySet();
	}

	@Override
	public V merge(String key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction)
	{
		// Writes use the key as given, so merging into "a" while "x-a" is stored creates a second
		// entry rather than updating "x-a".
		return baseMap_.merge(key, value, remappingFunction);
	}

	@Override
	public V put(String key, V value)
	{
		return baseMap_.put(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends V> m)
	{
		baseMap_.putAll(m);
	}

	@Override
	public V putIfAbsent(String key, V value)
	{
		return baseMap_.putIfAbsent(key, value);
	}

	@Override
	public boolean remove(Object key, Object value)
	{
		return baseMap_.remove(key, value);
	}

	@Override
	public V remove(Object key)
	{
		return baseMap_.remove(key);
	}

	@Override
	public boolean replace(String key, V oldValue, V newValue)
	{
		return baseMap_.replace(key, oldValue, newValue);
	}

	@Override
	public V replace(String key, V value)
	{
		return baseMap_.replace(key, value);
	}

	@Override
	public void replaceAll(BiFunction<? super String, ? super V, ? extends V> function)
	{
		baseMap_.replaceAll(function);
	}

	@Override
	public int size()
	{
		return baseMap_.size();
	}

	@Override
	public Collection<V> values()
	{
		return baseMap_.values();
	}

	@Override
	public V compute(String key, BiFunction<? super String, ? super V, ? extends V> remappingFunction)
	{
		// The compute methods see only the exact key, so a value stored under the prefixed form is
		// not passed to the function.
		return baseMap_.compute(key, remappingFunction);
	}

	@Override
	public V computeIfAbsent(String key, Function<? super String, ? extends V> mappingFunction)
	{
		return baseMap_.computeIfAbsent(key, mappingFunction);
	}

	@Override
	public V computeIfPresent(String key, BiFunction<? super String, ? super V, ? extends V> remappingFunction)
	{
		return baseMap_.computeIfPresent(key, remappingFunction);
	}
}
