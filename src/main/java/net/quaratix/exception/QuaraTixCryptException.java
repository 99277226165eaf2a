/*
 * Checked subtype of QuaraTixException with no state of its own beyond the message and the
 * optional cause.
 */
package net.quaratix.exception;

public class QuaraTixCryptException extends QuaraTixException {

    private static final long serialVersionUID = 1L;

    public QuaraTixCryptException(String msg) {
        super(msg);
    }

    public QuaraTixCryptException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
