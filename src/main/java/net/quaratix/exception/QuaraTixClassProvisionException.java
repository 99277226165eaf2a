/*
 * Catching QuaraTixException also catches this checked subtype, which only forwards its message
 * and optional cause upward.
 */
package net.quaratix.exception;

public class QuaraTixClassProvisionException extends QuaraTixException {

    private static final long serialVersionUID = 1L;

    public QuaraTixClassProvisionException(String msg) {
        super(msg);
    }

    public QuaraTixClassProvisionException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
