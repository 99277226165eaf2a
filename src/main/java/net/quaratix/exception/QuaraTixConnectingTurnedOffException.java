/*
 * Extends Exception directly, so handlers for QuaraTixException do not catch it; it holds only a
 * message and an optional cause.
 */
package net.quaratix.exception;

public class QuaraTixConnectingTurnedOffException extends Exception {

	private static final long serialVersionUID = 1L;

	public QuaraTixConnectingTurnedOffException(String msg) {
		super(msg);
	}

	public QuaraTixConnectingTurnedOffException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
