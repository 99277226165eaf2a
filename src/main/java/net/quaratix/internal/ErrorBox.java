package net.quaratix.internal;

import java.io.Serializable;

/**
 * Wrapper class for relaying Throwable objects from node to node, together with a handling policy.
 */
public final class ErrorBox implements Serializable {

    /** The wrapped Throwable. */
    public final Throwable t_;

    /** The policy to use when handling the exception. */

    public final Policy policy_;

    public enum Policy {

        /** The default policy: throw the received exception. */
        THROW,

        /** Sending is to be retried after a pause. */
        RETRY_SEND_AFTER_PAUSE,

        /** Sending is to be retried immediately. */
        RETRY_SEND_IMMEDIATELY

    }

    /**
     * Shorthand for the THROW policy, used when none is given.
     */
    public ErrorBox(Throwable t) {
        t_ = t;
        policy_ = Policy.THROW;
    }

    /**
     * The policy is stored as given; a null is not replaced by THROW.
     */
    public ErrorBox(Throwable t, Policy policy) {
        t_ = t;
        policy_ = policy;
    }

    /**
     * Number of the serialization version.
     */
    private static final long serialVersionUID = 1L;

}
