package de.ixmedor.util.collection;

/**
 * An interface defining a mapper for objects that possess IDs of any kind
 * (object references, integer, String) that can be modeled as sets.
 * <p>
 * The only method {@link #map(Object)} has to return some kind of ID uniquely
 * assigned to the object passed. May return <code>null</code> (interpreted as
 * "not in this set").
 * </p>
 */
public interface KeyMapper<T> {
	/**
	 * Key and ID share the type T; a null result means the object is not in the set.
	 */
	T map(T key);

}
