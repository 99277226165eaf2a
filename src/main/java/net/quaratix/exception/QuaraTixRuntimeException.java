/*
 * Unchecked counterpart of QuaraTixException: it extends RuntimeException, so callers need not
 * declare or catch it, and it takes a message, a cause or both.
 */
package net.quaratix.exception;

/**
 * Unchecked base class exception for QuaraTix.
 */
public class QuaraTixRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 4624648174574294774L;

    public QuaraTixRuntimeException(String msg) {
        super(msg);
    }

    public QuaraTixRuntimeException(Throwable cause) {
        super(cause);
    }

    public QuaraTixRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
