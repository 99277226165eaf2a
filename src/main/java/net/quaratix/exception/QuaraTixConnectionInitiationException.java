/*
 * Checked exception outside the QuaraTixException hierarchy whose constructors pass a message and
 * an optional cause to Exception.
 */
package net.quaratix.exception;

public class QuaraTixConnectionInitiationException extends Exception {

    private static final long serialVersionUID = 1L;

    public QuaraTixConnectionInitiationException(String msg) {
        super(msg);
    }

    public QuaraTixConnectionInitiationException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
