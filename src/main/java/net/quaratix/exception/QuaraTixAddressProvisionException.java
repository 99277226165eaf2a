/*
 * Checked exception that extends Exception directly rather than QuaraTixException, so catching
 * QuaraTixException does not catch it; its constructors pass a message, a cause or both to
 * Exception.
 */
package net.quaratix.exception;

public class QuaraTixAddressProvisionException extends Exception {

    private static final long serialVersionUID = 1L;

    public QuaraTixAddressProvisionException() {
        super();
    }

    public QuaraTixAddressProvisionException(String msg) {
        super(msg);
    }

    public QuaraTixAddressProvisionException(Throwable cause) {
        super(cause);
    }

    public QuaraTixAddressProvisionException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
