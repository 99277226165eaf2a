/*
 * Checked subtype of QuaraTixException; both constructors forward a message and an optional cause
 * unchanged to the superclass.
 */
package net.quaratix.exception;

public class QuaraTixBadRequestException extends QuaraTixException {

    private static final long serialVersionUID = 1L;

    public QuaraTixBadRequestException(String msg) {
        super(msg);
    }

    public QuaraTixBadRequestException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
