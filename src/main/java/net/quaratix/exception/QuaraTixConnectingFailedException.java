/*
 * Checked exception extending Exception directly, outside the QuaraTixException hierarchy,
 * carrying a message and an optional cause.
 */
package net.quaratix.exception;

public class QuaraTixConnectingFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public QuaraTixConnectingFailedException(String msg) {
		super(msg);
	}

	public QuaraTixConnectingFailedException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
