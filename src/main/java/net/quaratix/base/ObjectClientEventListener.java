package net.quaratix.base;

/**
 * Defines hooks for certain states the <programm>remote object server</programm> may
 * have. Each method is called on its associated transition in an error state and 
 * equally so, if the <programm>server</programm> cannot be reached for an insane
 * period of time.
 * <p>
 * Note that the instances of inherited classes must be passed to an <code>ObjectClient</code>
 * via the <code>start</code> method. 
 * <p>
 * All methods of the class are by default implemented empty. Inherited classes have to
 * overwrite at least one of them to form a meaningful listener.
 *
 */
public abstract class ObjectClientEventListener
{

    /**
     * <p>
     * This method is called whilst the <programm>client</programm> is stopping due to an exception
     * or reaching the maximum number of connection attempts. 
     * <p>
     * At the time of the call, {@link net.quaratix.base.ObjectClient#isStopping}
     * returns <code>true</code> and {@link net.quaratix.base.ObjectClient#isStopped}
     * returns <code>false</code>.
     * </p>
     *
     * @see ObjectClientEventListener#finishConnectionFailed
     */
    protected void beforeStopping(final ObjectClient target) {}


    /**
     * <p>
     * This method is called after the <programm>client</programm> is stopped. This call is synchronized,
     * i.e., the <programm>client</programm> is not really stopped until all hooks registered via this method
     * return.
     * </p>
     * <p>
     * At the time of the call both {@link net.quaratix.base.ObjectClient#isStopping} and
     * {@link net.quaratix.base.ObjectClient#isStopped} return <code>true</code>.
     * </p>
     */
    protected void afterStopping(final ObjectClient target) {}


    /**
     * <p>
     * This method is called whenever the <programm>client</programm> reconnects successfully to the
     * <programm>server</programm> after it has failed.
     * </p>
     * <p>
     * At the time of the call
     * {@link net.quaratix.base.ObjectClient#isConnected} returns <code>true</code> and
     * {@link net.quaratix.base.ObjectClient#isDisconnected} returns <code>false</code>.
     * </p>
     */
    protected void reconnected(final ObjectClient target) {}


    /**
     * This method is called explicitly after finishing a connection to the 
     * <programm>server</programm> has failed. It allows controlling what happens next.
     * <p>
     * The <programm>client</programm> goes instantly into a stopping state when
     * the <code>AfterFinishConnectionFailed.STOP</code> return value is chosen.
     * If this value is chosen the <code>beforeStopping</code>-hook of this event
     * listener is executed before entering the stopping state.
     * <p>
     * The <code>AfterFinishConnectionFailed.FORCE_STOP</code> return value makes the
     * <programm>client</programm> enter a stopping state <b>without</b> calling hooks.
     * When this value is chosen <b>neither</b> the <code>beforeStopping</code>- nor 
     * the <code>afterStopping</code>-method are called. This can generate side effects
     * in some cases, but it is more graceful with respect to the client-part of the
     * infrastructure.
     * <p>
     * The <code>AfterFinishConnetionFailed.RETRY_WITH_LATENCY</code> value makes the
     * <programm>client</programm> retry to connect to the server. However, it does do so
     * a configurable number of times (controlled by the <code>numReconnects</code> and
     * <code>reconnectLatency</code> parameters of the <code>ObjectClient</code> 
     * constructor). If this number is reached the 
     * <programm>client</programm> is stopped explicitly (i.e., hooks are called).
     * <p> 
     * <b>Default implementation: <code>AfterFinishConnectionFailed.RETRY_WITH_LATENCY</code></b>
     *
     * @param target the client
     */
    protected ObjectClient.AfterFinishConnectionFailed finishConnectionFailed(final ObjectClient target) {
        // Returning retry by default means a subclass that overrides only the stopping or
        // reconnect hooks keeps reconnecting, bounded by numReconnects and reconnectLatency. An
        // override that returns STOP or FORCE_STOP ends the attempts after the first failed
        // connection instead.
        return ObjectClient.AfterFinishConnectionFailed.RETRY_WITH_LATENCY;
    }


}
