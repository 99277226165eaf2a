package de.ixmedor.util.pool;

/**
 * Thrown if a {@link PoolElementManager} can't provide a new element.
 */
public class PoolElementProvisionException extends Exception {

	/**
	 * A fixed serial version keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public PoolElementProvisionException(String message) {
		super(message);
	}

	public PoolElementProvisionException(String message, Throwable cause) {
		super(message, cause);
	}
}
