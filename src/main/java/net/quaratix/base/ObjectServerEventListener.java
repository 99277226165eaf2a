package net.quaratix.base;

/**
 * Listener for object server events.
 */
public abstract class ObjectServerEventListener {

    /**
     * Empty by default, so subclasses override only the hooks they need.
     */
    protected void beforeStopping() {
    }

    protected void afterStopping() {
    }

}
