/*
 * Checked root that several exception types here extend, so a single catch of it covers all of
 * those subtypes.
 */
package net.quaratix.exception;

/**
 * Checked base class exception for QuaraTix.
 */
public class QuaraTixException extends Exception {

    private static final long serialVersionUID = -3345372783262648231L;

    public QuaraTixException(String msg) {
        super(msg);
    }

    public QuaraTixException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
