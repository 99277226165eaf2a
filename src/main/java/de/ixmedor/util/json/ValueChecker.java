package de.ixmedor.util.json;

import java.io.Serializable;

/**
 * Function expressing whether an {@code Object} meets a condition.
 * 
 *
 */
public interface ValueChecker extends Serializable {

	/**
	 * Returns true when v meets the condition. Checkers are Serializable so they can be kept with
	 * serialized state.
	 */
	boolean isTheOne(Object v);

}
