/*
 * Checked subtype of QuaraTixException whose two constructors hand a message, and optionally a
 * cause, straight to the superclass.
 */
package net.quaratix.exception;

public class QuaraTixAuthorizationException extends QuaraTixException {

    private static final long serialVersionUID = 1L;

    public QuaraTixAuthorizationException(String msg) {
        super(msg);
    }

    public QuaraTixAuthorizationException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
