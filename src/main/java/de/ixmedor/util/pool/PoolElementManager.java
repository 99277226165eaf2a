package de.ixmedor.util.pool;

/**
 * Creates the elements of a {@link Pool} and makes returned ones ready for reuse.
 */
public interface PoolElementManager<T> {

	/**
	 * Called whenever the pool has no idle element.
	 */
	T provideNewElement() throws PoolElementProvisionException;

	/**
	 * Called by put for every returned element, even one the pool then drops.
	 */
	void reset(T element);
}
