package de.ixmedor.util.json;

import java.io.Serializable;

public interface ObjectMapper<I,E> extends Serializable {

	/**
	 * provides external representation for internal one
	 * 
	 * @param internal
	 * @return external representation of argument. Note that if both types are
	 *         the same, the implementation may be the trivial identity function
	 */
	public E toExternal(I internal);

	/**
	 * provides internal representation for external one
	 * 
	 * @param external
	 * @return internal representation of argument. Note that if both types are
	 *         the same, the implementation may be the trivial identity function
	 */
	public I toInternal(E external);

}
