/*
 * Checked subtype of QuaraTixException, so a QuaraTixException catch also handles it; it carries a
 * message and an optional cause.
 */
package net.quaratix.exception;

public class QuaraTixSubjectNotFoundException extends QuaraTixException {

    private static final long serialVersionUID = 1L;

    public QuaraTixSubjectNotFoundException(String msg) {
        super(msg);
    }

    public QuaraTixSubjectNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
