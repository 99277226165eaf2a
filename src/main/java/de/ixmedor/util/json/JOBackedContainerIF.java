/*
 * Declares the name-based operations a JSON-object container offers: reading values in raw, single
 * or list form, putting, adding and removing values, listing keys and renaming keys through a key
 * mapper.
 */
package de.ixmedor.util.json;

import de.ixmedor.util.collection.KeyMapper;

import java.util.List;
import java.util.Set;

/**
 * Intermediate-level base interface to handle JSON objects.
 */
public interface JOBackedContainerIF {

	public Object get(String name);

	public <T> T getSingle(String name);

	public Object getRaw(String name);

	public <T> List<T> getAsList(String name);

	public boolean containsKey(String name);

	public Object put(String name, Object value);

	public int add(String name, Object value);

	public Object remove(String name);

	public int remove(String name, Object value);

	public Set<String> keySet();

	public void applyKeyMapper(KeyMapper<String> km);
}
