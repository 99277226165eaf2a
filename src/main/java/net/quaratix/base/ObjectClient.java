package net.quaratix.base;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;

import net.quaratix.exception.QuaraTixAddressProvisionException;
import net.quaratix.exception.QuaraTixAuthorizationException;
import net.quaratix.exception.QuaraTixBadRequestException;
import net.quaratix.exception.QuaraTixClassProvisionException;
import net.quaratix.exception.QuaraTixConnectingFailedException;
import net.quaratix.exception.QuaraTixConnectingTurnedOffException;
import net.quaratix.exception.QuaraTixConnectionInitiationException;
import net.quaratix.exception.QuaraTixCryptException;
import net.quaratix.exception.QuaraTixRuntimeException;
import net.quaratix.exception.QuaraTixSubjectNotFoundException;
import net.quaratix.internal.ErrorBox;
import net.quaratix.util.Pair;
import net.quaratix.util.Reflection;
import net.quaratix.util.Time;
import net.quaratix.util.io.ObjectChannelIO;
import net.quaratix.util.loader.ByteCodeClassLoader;
import net.quaratix.util.security.Sealer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a base class for connections to an QuaraTix-based server, which may be running remotely or locally.
 */
public abstract class ObjectClient implements Runnable, Serializable {
    private static final long serialVersionUID = -9140988890726734949L;
    private static final Log log_ = LogFactory.getLog(ObjectClient.class);

    static {
        log_.debug("Class ObjectClient loaded.");
    }

    /**
     * Name of the client.
     */
    protected String name_;

    /**
     * Host where the server is, or will be, running.
     */
    protected String host_;

    /**
     * Port at {@link #host_} where the server is, or will be, listening.
     */
    protected int port_ = ObjectServer.UNBOUND;

    /**
     * Main thread of the client.
     */
    private Thread thread_;

    /**
     * If <tt>true</tt>, then the {@link #thread_} of this client will be a daemon thread.
     *
     * @see #setDaemon
     */
    private boolean daemon_ = true;

    /**
     * The server with which to communicate if it is running locally.
     */
    protected transient ObjectServer localServer_;

    /**
     * Selects the channel with data to send/receive.
     */
    private transient Selector selector_;

    /**
     * All 'change requests' to channels registered with the selector (these are the 'channels' used when communicating with the
     * server).
     */
    private transient List<ChangeRequest> changeRequests_ = new LinkedList<ChangeRequest>();

    /**
     * For encrypting communication (unless encryption is turned off).
     */
    private Sealer sealer_;
    /**
     * Transient, so readObject rebuilds it from magicNumber_.
     */
    private transient ObjectChannelIO chio_;

    /**
     * Requests waiting to be written, by the channel they are to be written to.
     */
    private transient Map<SocketChannel, Serializable> pendingRequests_ = new HashMap<SocketChannel, Serializable>();

    /**
     * Created by start() from the pool settings below. Changing those settings later has no effect
     * until start() runs again.
     */
    private transient ConnectionManager connectionManager_;
    /**
     * stop() sets this to false and start() does not reset it. A restarted client keeps retrying
     * off until setRetryConnecting(true) is called.
     */
    private transient volatile boolean retryConnecting_ = true;

    private AddressProvider addressProvider_;

    private int initialConnections_ = 1;
    private int minConnections_ = 0;
    private int maxConnections_ = Integer.MAX_VALUE;
    /**
     * Milliseconds, so the default is 10 minutes. ConnectionManager raises anything below 10000 to
     * 10000.
     */
    private int maxConnectionIdleTime_ = 600000;
    private int timeout_;
    /**
     * Milliseconds. It is capped at half the idle time when the manager is built.
     */
    private int idleConnectionCheckPeriod_ = 60000;
    private Integer maxRetries_;
    /**
     * Retry pauses grow by the factor up to the cap. With the defaults the pauses are 250, 300,
     * 360, 432, 518 ms and so on, until they are held at 4000.
     */
    private long initialRetryPause_ = 250;
    private double retryPauseFactor_ = 1.2;
    private long maxRetryPause_ = 4000;

    /**
     * If the value of this field changes to <tt>true</tt>, main loop of the client thread is exited.
     */
    private transient volatile boolean stop_;

    private boolean allowRemoteClassLoading_ = true;

    /**
     * Contains names of all classes already requested from the server.
     */
    private transient Set<String> requestedClasses_ = new HashSet<String>();

    /**
     * Transient with an initializer, so it is null after deserialization, and install then skips
     * saving.
     */
    private transient File pathForClassesLoadedFromRemote_ = new File("dynext");

    private String connectionInfo_;
    /**
     * Not transient, so a deserialized client can rebuild chio_ with the same stream identifier.
     */
    private int magicNumber_;

    /**
     * Contains objects (of classes which implement {@link net.quaratix.base.ObjectClientEventListener}) which will be notified
     * regarding pre-defined events.
     */
    private List<ObjectClientEventListener> eventListeners_ = new LinkedList<ObjectClientEventListener>();

    /**
     * @return connection with remote service info.
     */
    private String getConnectionInfo() {
        // Also caches the text in connectionInfo_ on every call.
        return connectionInfo_ = (name_ != null ? name_ + " " : "") + "-> " + host_ + ":" + port_;
    }

    private static String remoteEnd(SelectionKey key) {
        Socket socket = ((SocketChannel) key.channel()).socket();
        return "service: " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    /**
     * One handler per connected channel, attached to its key. It holds a single response slot, and
     * a second handleResponse before get overwrites the first.
     */
    private static class ResponseHandler<T> {
        private T response_;
        private boolean received_;

        synchronized void handleResponse(T rsp) {
            response_ = rsp;
            received_ = true;
            notifyAll();
        }

        /**
         * Waits until a response has been handed over by {@link #handleResponse}, then returns it and resets the handler.
         *
         * @return response.
         */
        @SuppressWarnings(value = "unchecked")
        public synchronized T get() {
            // Interrupts are swallowed. The caller blocks until some read, write or error path
            // hands over a response.
            while (!received_) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            T o = response_;
            // The reset is needed so that the next request on the same channel waits for its own
            // response and does not pick up a stale one.
            response_ = null;
            received_ = false;
            return o;
        }

        @SuppressWarnings(value = "unchecked")
        public static <T> ResponseHandler<T> attachedTo(SelectionKey key) {
            // The attachment is set only in finishConnection, so it is null for a key whose
            // connect has not finished.
            return (ResponseHandler) key.attachment();
        }
    }

    /**
     * Handles 'write' ops given by the main loop in the {@link #run} method.
     *
     * @param key key to determine which channel to write to.
     */
    private void write(SelectionKey key) {
        ResponseHandler<Object> h = ResponseHandler.attachedTo(key);
        try {
            // Clear interest in writing.
            key.interestOps(key.interestOps() & (~SelectionKey.OP_WRITE));
        } catch (CancelledKeyException e) {
            log_.warn("SelectionKey cancelled.", e);
            // An immediate-retry policy makes send pick another channel without pausing.
            h.handleResponse(new ErrorBox(e, ErrorBox.Policy.RETRY_SEND_IMMEDIATELY));
            return;
        }
        SocketChannel channel = (SocketChannel) key.channel();
        Serializable o;
        synchronized (pendingRequests_) {
            // No pending request means no response is handed over here.
            if ((o = pendingRequests_.remove(channel)) == null) { // Nothing pending for this channel.
                return;
            }
        }
        try {
            chio_.write(o, channel);
            if (log_.isTraceEnabled()) {
                log_.trace("Wrote " + o);
            }
            // Only reading remains of interest while the reply is awaited. putBackChannel sets
            // this again afterwards.
            key.interestOps(SelectionKey.OP_READ);
        } catch (ClosedChannelException e) { // Channel closed by the server.
            log_.debug("Channel closed by remote service (" + remoteEnd(key) + ").", e);
            connectionManager_.closeChannel(key);
            h.handleResponse(new ErrorBox(e, ErrorBox.Policy.RETRY_SEND_AFTER_PAUSE));
        } catch (NotSerializableException e) { // Channel stays open, the request itself is at fault.
            log_.error("Cannot send not-serializable object.", e);
            h.handleResponse(new ErrorBox(new QuaraTixBadRequestException("Cannot send not-serializable object.", e)));
        } catch (IOException e) {
            String msg = "Error writing request, closing channel (" + remoteEnd(key) + ").";
            log_.error(msg, e);
            connectionManager_.closeChannel(key);
            h.handleResponse(new ErrorBox(e, ErrorBox.Policy.RETRY_SEND_AFTER_PAUSE));
        } catch (Exception e) {
            String msg = "Error writing request, closing channel (" + remoteEnd(key) + ").";
            log_.error(msg, e);
            connectionManager_.closeChannel(key);
            h.handleResponse(new ErrorBox(new QuaraTixRuntimeException(msg, e)));
        }
    }

    /**
     * Handles 'read' ops given by the main loop in the {@link #run} method.
     *
     * @param key key to determine which channel to read from.
     */
    private void read(SelectionKey key) {
        ResponseHandler<Object> h = ResponseHandler.attachedTo(key);
        try {
            // Clearing read interest limits each channel to one read per request until it is put
            // back.
            key.interestOps(key.interestOps() & (~SelectionKey.OP_READ)); // Clear interest in reading.
        } catch (CancelledKeyException e) {
            h.handleResponse(new ErrorBox(e, ErrorBox.Policy.RETRY_SEND_IMMEDIATELY));
            return;
        }

        try {
            Object o = chio_.read((SocketChannel) key.channel());
            if (log_.isTraceEnabled()) {
                log_.trace("Read " + o);
            }
            // Without a sealer, a SealedObject is passed to the caller as it is.
            if ((o instanceof SealedObject) && (sealer_ != null)) {
                try {
                    o = sealer_.unseal((SealedObject) o);
                } catch (Exception e) {
                    log_.error("Error unsealing response.", e);
                    o = new ErrorBox(new QuaraTixCryptException("Error unsealing response.", e));
                }
            }
            h.handleResponse(o);
        } catch (ClosedChannelException e) { // Channel closed by the server.
            log_.warn("Channel closed (" + remoteEnd(key) + ").", e);
            connectionManager_.closeChannel(key);
            h.handleResponse(new ErrorBox(e, ErrorBox.Policy.RETRY_SEND_AFTER_PAUSE));
        } catch (IOException e) {
            String msg = "Error reading response, closing channel (" + remoteEnd(key) + ").";
            log_.error(msg, e);
            connectionManager_.closeChannel(key);
            h.handleResponse(new ErrorBox(new QuaraTixRuntimeException(msg, e)));
        } catch (ClassNotFoundException e) {
            String name = e.getMessage();
            if (!allowRemoteClassLoading_) {
                String msg = "Unable to handle request, missing type " + name + ".";
                log_.error(msg, e);
                h.handleResponse(new ErrorBox(new IllegalStateException(msg, e)));
            } else if (requestedClasses(chio_.getNamesOfNotFoundClasses())) {
                String msg = "Unable to create object of class " + name + " (byte code retrieval failed) (" + remoteEnd(key) + ").";
                log_.error(msg, e);
                h.handleResponse(new ErrorBox(new QuaraTixClassProvisionException(msg, e)));
            } else {
                log_.debug("Couldn't create object of class " + name + " read from channel (" + remoteEnd(key) + "), requesting code.");
                requestedClasses_.addAll(chio_.getNamesOfNotFoundClasses());
                h.handleResponse(new ClassCodeMissing(ClassCodeMissing.Side.CLIENT, chio_.getNamesOfNotFoundClasses()));
            }
        } catch (NoClassDefFoundError e) {
            Throwable t = e.getCause();
            if (t instanceof ClassNotFoundException) {
                String name = ((ClassNotFoundException) t).getMessage();
                // The missing name is added so that this error goes down the same paths as
                // ClassNotFoundException.
                chio_.getNamesOfNotFoundClasses().add(name);
                if (!allowRemoteClassLoading_) {
                    String msg = "Unable to handle request, missing type " + name + ".";
                    log_.error(msg, e);
                    h.handleResponse(new ErrorBox(new IllegalStateException(msg, e)));
                } else if (requestedClasses(chio_.getNamesOfNotFoundClasses())) {
                    String msg = "Unable to create object of class " + name + " (byte code retrieval failed) (" + remoteEnd(key) + ").";
                    log_.error(msg, e);
                    h.handleResponse(new ErrorBox(new QuaraTixClassProvisionException(msg, e)));
                } else {
                    log_.debug("Couldn't create object of class " + name + " read from channel (" + remoteEnd(key) + "), requesting code.");
                    requestedClasses_.addAll(chio_.getNamesOfNotFoundClasses());
                    h.handleResponse(new ClassCodeMissing(ClassCodeMissing.Side.CLIENT, chio_.getNamesOfNotFoundClasses()));
                }
            } else {
                log_.warn("Error reading object from channel (" + remoteEnd(key) + ").", e);
                h.handleResponse(new ErrorBox(new QuaraTixRuntimeException("Error reading object from channel (" + remoteEnd(key) + ").", e)));
            }
        } catch (SecurityException e) {
            log_.error("Error reading from channel (" + remoteEnd(key) + ").", e);
            connectionManager_.closeChannel(key);
            h.handleResponse(new ErrorBox(new QuaraTixAuthorizationException("Error reading from channel (" + remoteEnd(key) + "), probably access by Non-QuaraTix server.")));
        } catch (BufferUnderflowException e) {
            log_.error("Error reading from channel (" + remoteEnd(key) + ").", e);
            connectionManager_.closeChannel(key);
            h.handleResponse(new ErrorBox(new QuaraTixRuntimeException("Error reading from channel (" + remoteEnd(key) + ").")));
        } catch (Exception e) {
            log_.error("Error reading from channel (" + remoteEnd(key) + ").", e);
            connectionManager_.closeChannel(key);
            h.handleResponse(new ErrorBox(new QuaraTixRuntimeException("Error reading from channel (" + remoteEnd(key) + ").")));
        }
    }

    /**
     * @param names names of classes.
     *
     * @return <tt>true</tt> if all classes with given names are among already requested, <tt>false</tt> otherwise.
     */
    private boolean requestedClasses(List<String> names) {
        // An empty list returns true.
        for (String name : names) {
            if (!requestedClasses_.contains(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Registers a change request, to be executed in the current iteration in the client's thread's main loop.
     *
     * @param cr request.
     */
    private void add(ChangeRequest cr) {
        synchronized (changeRequests_) {
            changeRequests_.add(cr);
        }
    }

    /**
     * channels_ keeps the free channels in its first available_ entries and the handed-out ones
     * after them. 0 <= available_ <= channels_.size() holds under the manager's lock.
     */
    private static class ConnectionManager {
        private final ObjectClient client_;

        /**
         * All channels managed; the first {@link #available_} of them are free for use.
         */
        private final LinkedList<ChannelAndTime> channels_ = new LinkedList<ChannelAndTime>();

        /**
         * Size of the portion of {@link #channels_} list with channels available immediately.
         */
        private volatile int available_ = 0;

        private final int min_;
        private int max_;
        private int maxIdleTime_;
        private int timeout_;

        /**
         * If <tt>true</tt>, the manager is still active and can provide connections.
         */
        private volatile boolean provideConnections_ = true;

        private ScheduledExecutorService idleConnectionChecker_;

        private static class ChannelAndTime {
            private SocketChannel channel_;
            private long lastUsed_;

            private ChannelAndTime(SocketChannel channel, long lastUsed) {
                channel_ = channel;
                lastUsed_ = lastUsed;
            }

            private ChannelAndTime(SocketChannel channel) {
                channel_ = channel;
                lastUsed_ = Time.now();
            }
        }

        private ConnectionManager(ObjectClient client, int min, int max, int maxIdleTime, int timeout, int idleConnectionCheckPeriod) {
            client_ = client;
            // Clamps: min at least 0, max at least 1, idle time at least 10000 ms.
            min_ = min < 0 ? 0 : min;
            max_ = max < 1 ? 1 : max;
            maxIdleTime_ = maxIdleTime < 10000 ? 10000 : maxIdleTime;
            timeout_ = timeout;
            // Uses the unclamped argument. With the defaults (600000, 60000) the period stays
            // 60000. A period of 400000 would be cut to 300000.
            startIdleConnectionChecker(idleConnectionCheckPeriod > (maxIdleTime / 2) ? (maxIdleTime / 2) : idleConnectionCheckPeriod);
        }

        private void startIdleConnectionChecker(int period) {
            idleConnectionChecker_ = Executors.newSingleThreadScheduledExecutor();
            try {
                idleConnectionChecker_.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            closeOverlyIdleConnections();
                        } catch (Exception e) {
                            log_.error("Error closing idle connections.", e);
                        }
                    }
                }, maxIdleTime_ * 2, period, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log_.error("Failed to start idle-connection-checker.", e);
            }
        }

        private SocketChannel initiate(boolean wakeUpSelector) throws IOException {
            SocketChannel socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
            socketChannel.socket().setTcpNoDelay(true);
            socketChannel.socket().setKeepAlive(true);
            if (timeout_ > 0) {
                socketChannel.socket().setSoTimeout(timeout_);
            }
            socketChannel.socket().setTrafficClass(0x18);
            log_.debug("Initiating connection to " + client_.host_ + ":" + client_.port_);
            socketChannel.connect(new InetSocketAddress(client_.host_, client_.port_));
            // Registration is queued for the I/O thread. A register from another thread would
            // block while that thread is inside select().
            client_.add(new ChangeRequest(socketChannel, ChangeRequest.Type.REGISTER, SelectionKey.OP_CONNECT));
            // The wakeup lets a select that is already blocking return, so the queued registration
            // gets executed.
            if (wakeUpSelector) {
                client_.selector_.wakeup();
            }
            return socketChannel;
        }

        /**
         * Queues all connects first and then wakes the selector once.
         */
        private void initiate(int initial) throws IOException {
            while (initial-- > 0) {
                initiate(false);
            }
            client_.selector_.wakeup();
        }

        private void finishConnection(SelectionKey key) {
            SocketChannel socketChannel = (SocketChannel) key.channel();
            try {
                socketChannel.finishConnect();
                log_.debug("Connected (to " + socketChannel.socket().getRemoteSocketAddress() + ").");
                key.interestOps(SelectionKey.OP_READ);
                key.attach(new ResponseHandler<Object>());
                addChannel(new ChannelAndTime(socketChannel));
            } catch (Exception e) { // IOException, IllegalStateException, NoConnectionPendingException, SecurityException
                // The channel never enters the pool. notifyAll also wakes getChannel waiters so
                // they can re-check.
                key.cancel();
                synchronized (this) { // Wake up threads waiting for the connection.
                    notifyAll();
                }
            }
        }

        /**
         * Any pooled channel counts as connected. Otherwise this opens a new connection and blocks
         * until it stops pending.
         */
        private boolean isConnected() {
            synchronized (this) {
                if (channels_.size() > 0) {
                    return true;
                }
            }
            if (!provideConnections_) {
                return false;
            }
            SocketChannel sc;
            try {
                sc = initiate(true);
            } catch (IOException e) {
                log_.warn("Failed to initiate new connection (" + client_.getConnectionInfo() + ").", e);
                return false;
            }
            synchronized (this) {
                while (sc.isOpen() && sc.isConnectionPending()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return sc.isConnected();
        }

        private synchronized void addChannel(ChannelAndTime channel) {
            // Inserting at the front and incrementing available_ is what makes a channel free.
            channels_.add(0, channel);
            available_++;
            notifyAll();
        }

        /**
         * Waits until a connection is available (possibly initializing a new one) and returns it.
         * <p/>
         * Called from {@link ObjectClient#send}.
         *
         * @return connected channel.
         *
         * @throws QuaraTixConnectingTurnedOffException
         *          If this method was called after the client got stopped.
         * @throws QuaraTixConnectionInitiationException
         *          If a new connection should be initialized, but that initialization failed.
         * @throws QuaraTixConnectingFailedException
         *          If a newly initiated connection could not be established.
         */
        private SocketChannel getChannel() throws QuaraTixConnectingTurnedOffException, QuaraTixConnectionInitiationException, QuaraTixConnectingFailedException {
            if (!provideConnections_) {
                throw new QuaraTixConnectingTurnedOffException("Not allowed to provide a channel (" + client_.getConnectionInfo() + ".");
            }
            SocketChannel sc = null;
            // Each pass hands out a free channel if one exists. Otherwise it starts a new
            // connection while under max_ and waits for a notify. Passes repeat while no new
            // connection was started or the started one is still open. A started connection that
            // got closed ends the loop with an exception.
            do {
                synchronized (this) {
                    sc = handOutChannel();
                    if (sc != null) {
                        return sc;
                    }
                    try {
                        if (channels_.size() < max_) {
                            sc = initiate(true);
                        }
                    } catch (IOException e) {
                        throw new QuaraTixConnectionInitiationException("Failed to initiate new connection (" + client_.getConnectionInfo() + ").", e);
                    }

                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }

                    if (available_ > 0) {
                        sc = handOutChannel();
                        return sc;
                    }
                }
            } while ((sc == null) || sc.isOpen());
            try {
                sc.close(); //Make sure the connection by sc is closed (so that the remote server doesn't think it open).
            } catch (IOException e) {
            }
            throw new QuaraTixConnectingFailedException("Failed to get a connection (" + client_.getConnectionInfo() + ").");
        }

        /**
         * Hands out the first available channel, keeping it on the list but moving it to the end.
         *
         * @return connected channel, or <tt>null</tt> if none is available.
         */
        private synchronized SocketChannel handOutChannel() {
            if (available_ == 0) {
                return null;
            }
            ChannelAndTime cat = channels_.poll();
            available_--;
            // Moving the channel behind the free prefix marks it as in use.
            channels_.add(cat); //Keep on the list but put it last
            return cat.channel_;
        }

        /**
         * Puts back a channel after a request has been performed.
         * <p/>
         * Called from {@link ObjectClient#send}.
         *
         * @param key key representing a channel for which a request has been processed.
         */
        private synchronized void putBackChannel(SelectionKey key) {
            // With the pool over max_, the returned channel is closed instead of reused.
            if (channels_.size() > max_) {
                closeChannel(key);
            } else {
                if (key.channel().isOpen()) {
                    ChannelAndTime p = null;
                    Iterator<ChannelAndTime> it = channels_.iterator();
                    while (it.hasNext()) {
                        p = it.next();
                        if (key.channel() == p.channel_) {
                            // The entry sits in the in-use tail, so removing it leaves available_
                            // unchanged until addChannel counts it as free again.
                            it.remove();
                            break;
                        }
                        p = null;
                    }
                    key.interestOps(SelectionKey.OP_READ);
                    if (p != null) {
                        p.lastUsed_ = Time.now();
                    } else {
                        p = new ChannelAndTime((SocketChannel) key.channel());
                    }
                    addChannel(p);
                } else {
                    // A closed channel is dropped and replaced with a new connection.
                    closeChannel(key);
                    try {
                        initiate(1);
                    } catch (IOException e) {
                        log_.error("Error initiating new connection (" + client_.getConnectionInfo() + ").", e);
                    }
                }
            }
        }

        /**
         * Closes channels which have been open but not used for some time.
         */
        private synchronized void closeOverlyIdleConnections() {
            // Skips enough free channels to keep at least min_ channels in total. With min_ 3, 4
            // channels and 3 free (1 in use), from is 2, so only index 2 may be closed.
            int from = Math.max(min_ - (channels_.size() - available_), 0);
            for (int i = from; i < available_; ) {
                ChannelAndTime cat = channels_.get(i);
                if (Time.since(cat.lastUsed_) > maxIdleTime_) {
                    log_.trace("Closing an idle channel.");
                    if (cat.channel_.isOpen()) {
                        try {
                            cat.channel_.close();
                        } catch (IOException e1) {
                            log_.warn("Error closing client channel.", e1);
                        }
                    }
                    // i is not advanced, because removal shifts the next entry into slot i.
                    channels_.remove(i);
                    available_--;
                } else {
                    i++;
                }
            }
        }

        /**
         * Closes a channel and removes it from the list of channels.
         *
         * @param ch channel to close.
         */
        private synchronized void closeChannel(SocketChannel ch) {
            if (ch.isOpen()) {
                try {
                    ch.close();
                } catch (IOException e1) {
                    log_.warn("Error closing client channel.", e1);
                }
            }
            int pos = 0;
            ChannelAndTime p;
            Iterator<ChannelAndTime> it = channels_.iterator();
            while (it.hasNext()) {
                p = it.next();
                if (ch != p.channel_) {
                    pos++;
                } else {
                    it.remove();
                    // Only a channel from the free prefix lowers available_.
                    if (pos < available_) {
                        available_--;
                    }
                    break;
                }
            }
        }

        /**
         * Closes a channel and removes it from the list of channels.
         *
         * @param key key for the channel to close.
         */
        private void closeChannel(SelectionKey key) {
            // Cancelling makes the selector drop the key.
            key.cancel();
            closeChannel((SocketChannel) key.channel());
        }

        /**
         * Closes all open channels, waiting until all of them are available.
         */
        private synchronized void closeAllChannels() {
            idleConnectionChecker_.shutdown();
            // Blocks until every handed-out channel has been put back. This means waiting for
            // requests still in flight on other threads.
            while (available_ < channels_.size()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            SelectionKey key;
            for (ChannelAndTime p : channels_) {
                if ((key = p.channel_.keyFor(client_.selector_)) != null) {
                    key.cancel();
                }
                try {
                    p.channel_.close();
                } catch (IOException e1) {
                    log_.warn("Error closing client channel.", e1);
                }
            }
            channels_.clear();
            available_ = 0;
        }
    }

    /**
     * Returns the start of an error message, or null if the class may be sent.
     */
    private static String checkNonTransferableClass(Class<?> c) {
        if (Reflection.isNonStaticInnerClass(c)) {
            return "non-static inner class " + c;
        } else if (c.isLocalClass()) {
            return "local class " + c;
        } else if (c.isAnonymousClass()) {
            return "anonymous class " + c;
        } else if (Reflection.containsInstanceOfNonStaticInnerClass(c)) {
            return "class with non-static inner class " + c;
        }
        return null;
    }

    /**
     * Runs on the I/O thread between selects. Holding the list's lock makes add() from other
     * threads wait.
     */
    private void executeChangeRequests(List<ChangeRequest> requests, Selector selector) throws ClosedChannelException, CancelledKeyException {
        synchronized (requests) {
            try {
                for (ChangeRequest change : requests) {
                    if (change.type_ == ChangeRequest.Type.REGISTER) {
                        change.channel_.register(selector, change.ops_);
                    } else {
                        SelectionKey key = change.channel_.keyFor(selector);
                        if (key == null) {
                            continue;
                        }
                        try {
                            if (change.type_ == ChangeRequest.Type.CHANGEOPS) {
                                key.interestOps(change.ops_);
                            } else if (change.type_ == ChangeRequest.Type.CANCELOPS) {
                                key.interestOps(key.interestOps() & ~change.ops_);
                            }
                        } catch (CancelledKeyException e) {
                            ResponseHandler<Object> h = ResponseHandler.attachedTo(key);
                            // The sender waiting on this key retries at once with another channel.
                            h.handleResponse(new ErrorBox(e, ErrorBox.Policy.RETRY_SEND_IMMEDIATELY));
                        }
                    }
                }
            } finally {
                // The list is cleared even when register throws. The remaining requests are then
                // dropped and the exception reaches run().
                requests.clear();
            }
        }
    }

    /**
     * Handles a {@link ClassCodeMissing} object returned as a result of sending a request.
     *
     * @param cm ClassCodeMissing object.
     * @param o  Serializable object which should be resent as a request.
     *
     * @return Answer to resent request, or possibly an ErrorBox if something has gone wrong.
     */
    private Object handleMissingClass(ClassCodeMissing cm, Serializable o) {
        // CLIENT means a response could not be deserialized here. The server is asked for the byte
        // code, it is installed, and the original request is sent again. Otherwise the server
        // lacks classes, and local byte code is sent before the request is repeated. Both paths go
        // back through send, which can recurse.
        if (cm.side_ == ClassCodeMissing.Side.CLIENT) {
            Object resp = send(cm);
            // If remote class loading is off, a box that arrives is still treated as a failure.
            if (resp instanceof ClassCodeBox && allowRemoteClassLoading_) {
                ClassCodeBox cb = (ClassCodeBox) resp;
                try {
                    cb.install(ByteCodeClassLoader.instance(), pathForClassesLoadedFromRemote_);
                } catch (ClassNotFoundException e) {
                    return new ErrorBox(new QuaraTixClassProvisionException("Unable to load class missing on the client.", e));
                }
                return send(o);
            } else {
                return new ErrorBox(new QuaraTixClassProvisionException("Unable to retrieve " + cm.contents(true) + " missing on the client."));
            }
        } else {
            try {
                ClassCodeBox cb = new ClassCodeBox(cm);
                log_.debug("Sending byte code for missing " + cm.contents(true) + " to the server.");
                // The reply to the box itself is ignored.
                send(cb);
                log_.debug("Repeating original request.");
                return send(o);
            } catch (ClassNotFoundException e) {
                return new ErrorBox(new QuaraTixClassProvisionException("Unable to retrieve a class missing on the server.", e));
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Field initializers do not run on deserialization, so the transient collections are
        // recreated here before start().
        in.defaultReadObject();
        chio_ = new ObjectChannelIO(ByteCodeClassLoader.instance(), 4096, magicNumber_);
        pendingRequests_ = new HashMap<SocketChannel, Serializable>();
        requestedClasses_ = new HashSet<String>();
        changeRequests_ = new LinkedList<ChangeRequest>();
        start();
    }

    /**
     * Constructor.
     *
     * @param host        host where the server is/will be running.
     * @param port        port at which the server accepts connections.
     * @param magicNumber internal code (an object-stream identifier) used for tagging client-server communication; it must be
     *                    the same as the one used by the corresponding service.
     * @param name        a descriptive name, visible in the logs -- useful for debugging.
     */
    protected ObjectClient(String host, int port, int magicNumber, String name) {
        host_ = host;
        port_ = port;
        name_ = name;
        magicNumber_ = magicNumber;
        chio_ = new ObjectChannelIO(ByteCodeClassLoader.instance(Thread.currentThread().getContextClassLoader()), 4096, magicNumber);
        log_.debug("ObjectClient " + name_ + ", connecting to " + host_ + ":" + port_ + ", constructed.");
    }

    /**
     * Constructor for a client communicating via a server running in the same JVM.
     *
     * @param server given server to connect with.
     * @param name   name.
     */
    protected ObjectClient(ObjectServer server, String name) {
        // chio_ stays null. send returns through the local server before it is needed, and start
        // returns before any connection is made.
        localServer_ = server;
        port_ = ObjectServer.LOCAL;
        name_ = name;
        log_.debug("ObjectClient " + name_ + ", connecting to local server, constructed.");
    }

    private class Pauser {
        private long pause_;

        private Pauser() {
            pause_ = initialRetryPause_;
        }

        /**
         * wait serves as an interruptible sleep here, and interrupts are swallowed. Each send
         * creates its own Pauser, so every call starts again at the initial pause.
         */
        private void pause() {
            synchronized (this) {
                try {
                    wait(pause_);
                } catch (InterruptedException e) {
                }
            }
            if (pause_ < maxRetryPause_) {
                pause_ = Math.min(maxRetryPause_, (long) (pause_ * retryPauseFactor_));
            }
        }
    }

    /**
     * Sends a request to the server and returns the result.
     *
     * @param o Object to send.
     *
     * @return Answer provided by the server.
     */
    protected final Object send(Serializable o) {
        if (log_.isDebugEnabled()) {
            log_.debug("sending: " + o);
        }
        if (localServer_ != null) {
            // The local path skips the class checks, encryption and retries.
            return localServer_.handleRequest(o);
        }
        if (selector_ == null) {
            log_.error("Unable to send request: client not started.");
            return new ErrorBox(new IllegalStateException("Unable to send request: client not started."));
        }
        if (!selector_.isOpen()) {
            log_.warn("Client selector closed, opening a new one.");
            try {
                selector_ = Selector.open();
            } catch (IOException e) {
                log_.error("Unable to send request: failed to open selector.", e);
                return new ErrorBox(new IllegalStateException("Unable to send request: failed to open selector.", e));
            }
        }
        String ent;
        if ((ent = checkNonTransferableClass(o.getClass())) != null) {
            return new ErrorBox(new QuaraTixBadRequestException("Cannot send instance of " + ent + "."));
        }
        // Sealed once and reused on every retry pass.
        Serializable request;
        if (sealer_ != null) {
            try {
                request = sealer_.seal(o);
            } catch (Exception e) {
                log_.error("Error encrypting object " + o + ".", e);
                return new ErrorBox(new QuaraTixCryptException("Error encrypting object " + o + ".", e));
            }
        } else {
            request = o;
        }
        int retry = -1;
        SocketChannel channel;
        SelectionKey key;
        Pauser pauser = new Pauser();
        while (true) {
            ++retry;
            try {
                channel = connectionManager_.getChannel();
                if (retry > 0) {
                    // Fires on every pass after the first that gets a channel, whatever made the
                    // earlier pass fail.
                    reconnected();
                }
            } catch (QuaraTixConnectingTurnedOffException e) {
                return new ErrorBox(e);
            } catch (QuaraTixConnectionInitiationException | QuaraTixConnectingFailedException e) {
                if (!retryConnecting_) {
                    log_.error("Failed to send request, couldn't get a connection (" + getConnectionInfo() + "), reconnecting not allowed.", e);
                    return new ErrorBox(e);
                }
                // maxRetries_ 0 returns the first failure. N returns a failure on pass N, the
                // N+1th attempt.
                if ((maxRetries_ != null) && (retry == maxRetries_)) {
                    log_.error("Failed to send request, couldn't get a connection (" + getConnectionInfo() + "), no further retries are allowed.", e);
                    return new ErrorBox(e);
                }
                if (addressProvider_ != null) {
                    Pair<String, Integer> alternative;
                    try {
                        alternative = addressProvider_.getAddress(host_, port_);
                    } catch (QuaraTixAddressProvisionException e1) {
                        log_.warn("Failed to retrieve (alternative) server address (" + getConnectionInfo() + ". Retrying...", e1);
                        // The first failure switches address without pausing. Later passes pause
                        // first.
                        if (retry != 0) {
                            pauser.pause();
                        }
                        continue;
                    }
                    if (alternative != null) {
                        // Closes the channels to the old address before new ones are made to the
                        // new one. This waits for other threads' requests.
                        disconnect();
                        setServerAddress(alternative.t_, alternative.u_);
                        log_.warn("Server address changed to " + alternative.t_ + ":" + alternative.u_ + ", retrying to send request (" + getConnectionInfo() + ")\n\tas a consequence of: " + e);
                        if (retry != 0) {
                            pauser.pause();
                        }
                        continue;
                    }
                }
                log_.warn("Failed to connect (" + getConnectionInfo() + "), trying again...");
                pauser.pause();
                continue;
            }
            key = channel.keyFor(selector_);
            // The channel is not registered or its key was cancelled, so another pass is tried
            // without pausing.
            if ((key == null) || !key.isValid() || !channel.isOpen()) {
                continue;
            }
            synchronized (pendingRequests_) {
                // The request must be pending before write interest is set, or write() finds
                // nothing to send.
                pendingRequests_.put(channel, request);
            }
            add(new ChangeRequest(channel, ChangeRequest.Type.CHANGEOPS, SelectionKey.OP_WRITE));
            selector_.wakeup();
            Object r = ResponseHandler.attachedTo(key).get();
            // Put back before the result is handled, so the nested sends in handleMissingClass can
            // use it.
            connectionManager_.putBackChannel(key);
            if (r instanceof ClassCodeMissing) {
                return handleMissingClass((ClassCodeMissing) r, o);
            } else if (r instanceof ErrorBox) {
                ErrorBox box = (ErrorBox) r;
                if (box.policy_ == ErrorBox.Policy.RETRY_SEND_IMMEDIATELY) {
                    continue;
                }
                // Only these errors are retried. Any other ErrorBox reaches the caller unchanged.
                if ((box.t_ instanceof QuaraTixSubjectNotFoundException)
                        || (box.t_ instanceof ClosedChannelException) || (box.policy_ == ErrorBox.Policy.RETRY_SEND_AFTER_PAUSE)) {
                    if (!retryConnecting_) {
                        log_.error("Failed to send request (" + getConnectionInfo() + "), retrying not allowed.", box.t_);
                        return box;
                    }
                    if ((maxRetries_ != null) && (retry == maxRetries_)) {
                        log_.error("Failed to send request (" + getConnectionInfo() + "), no further retries allowed.", box.t_);
                        return box;
                    }
                    if (addressProvider_ != null) {
                        Pair<String, Integer> alternative;
                        try {
                            alternative = addressProvider_.getAddress(host_, port_);
                        } catch (QuaraTixAddressProvisionException e) {
                            log_.warn("Failed to retrieve (alternative) server address (" + getConnectionInfo() + ". Retrying...", e);
                            if (retry != 0) {
                                pauser.pause();
                            }
                            continue;
                        }
                        if (alternative != null) {
                            disconnect();
                            setServerAddress(alternative.t_, alternative.u_);
                            log_.info("Server address changed to " + alternative.t_ + ":" + alternative.u_ + ", retrying to send request (" + getConnectionInfo() + ") \n\tas a consequence of: " + box.t_);
                            if (retry != 0) {
                                pauser.pause();
                            }
                            continue;
                        }
                    }
                    log_.warn("Failed to send request (" + getConnectionInfo() + "), retrying...", box.t_);
                    pauser.pause();
                    continue;
                }
            }
            return r;
        }
    }

    protected void beforeStopping() {
        for (ObjectClientEventListener el : eventListeners_) {
            el.beforeStopping(this);
        }
    }

    /**
     * Notifies the event listeners that the client has stopped.
     */
    protected void afterStopping() {
        for (ObjectClientEventListener el : eventListeners_) {
            el.afterStopping(this);
        }
    }

    /**
     * Called upon a failure in initializing a connection to the {@link #host_} at {@link #port_}.
     *
     * @return an informative object, informing of what the client is supposed to do next. If several event listeners give
     *         different answers, the one with higher ordinality is accepted.
     */
    protected AfterFinishConnectionFailed finishConnectionFailed() {
        AfterFinishConnectionFailed ret = AfterFinishConnectionFailed.RETRY_WITH_LATENCY;
        AfterFinishConnectionFailed x;
        for (ObjectClientEventListener el : eventListeners_) {
            x = el.finishConnectionFailed(this);
            // Depends on the constant order. Reordering AfterFinishConnectionFailed changes which
            // listener answer wins. With no listeners the result is RETRY_WITH_LATENCY.
            if (x.ordinal() > ret.ordinal()) {
                ret = x;
            }
        }
        return ret;
    }

    /**
     * Reconnected to the server after a disconnection.
     */
    protected void reconnected() {
        for (ObjectClientEventListener el : eventListeners_) {
            el.reconnected(this);
        }
    }

    /**
     * Informative instances of this class define what a {@link net.quaratix.base.ObjectClient} is supposed to do upon an
     * unsuccessful {@link SocketChannel#finishConnect()}.
     */
    public enum AfterFinishConnectionFailed {
        /**
         * Retry with a latency.
         */
        RETRY_WITH_LATENCY,

        /**
         * Retry without latency.
         */
        RETRY_IMMEDIATELY,

        /**
         * Quit the client.
         */
        QUIT,

        /**
         * Leave it to the listener.
         */
        DO_AS_YOU_PLEASE
    }

    /**
     * This method is implemented as part of fulfilling the {@link Runnable} interface, <i>not to be called directly</i>.
     */
    @Override
    public final void run() {
        while (true) {
            try {
                // Queued registrations and interest changes take effect before each select. A
                // wakeup from another thread ends a blocking select so that they are picked up.
                while (!stop_) {
                    executeChangeRequests(changeRequests_, selector_);
                    int n = selector_.select(); // This may block which may be undesirable, if so, use selectNow().
                    if (n == 0) {
                        // The pass only served a wakeup.
                        continue;
                    }
                    Iterator<SelectionKey> it = selector_.selectedKeys().iterator();
                    SelectionKey key;
                    while (it.hasNext()) {
                        key = it.next();
                        // The selector never clears its selected-key set itself, so each key must
                        // be removed or it would be reported again.
                        it.remove();
                        if (!key.isValid()) {
                            log_.warn("Selection key invalid.");
                            continue;
                        }
                        // Only one operation is handled per key on each pass, with connect taking
                        // precedence.
                        if (key.isConnectable()) {
                            connectionManager_.finishConnection(key);
                        } else if (key.isWritable()) {
                            write(key);
                        } else if (key.isReadable()) {
                            read(key);
                        }
                    }
                }
            } catch (IOException e) {
                log_.error(e);
                // IOException and CancelledKeyException restart the loop. Only stop_ or a closed
                // selector lead to shutdown.
                continue;
            } catch (CancelledKeyException e) {
                log_.error("Selection key has been cancelled.", e);
                continue;
            } catch (ClosedSelectorException e) {
                log_.error("Selector closed.", e);
            }
            try {
                selector_.close();
            } catch (IOException e) {
                log_.warn("Error closing selector.", e);
            }
            afterStopping();
            log_.debug("Stopped.");
            break;
        }
    }

    /**
     * Starts the connection, after which the client is ready to talk to the server.
     *
     * @throws java.io.IOException If there is a general I/O error.
     */
    public void start() throws IOException {
        // Reset first, so that a restarted client's loop runs again.
        stop_ = false;
        if (localServer_ != null) {
            return;
        }
        if ((selector_ != null) && selector_.isOpen()) {
            log_.warn("Client already started.");
            return;
        }
        // Without a port nothing is started. send then keeps reporting that the client is not
        // started.
        if (port_ == ObjectServer.UNBOUND) {
            log_.error("Cannot start client, no port specified.");
            return;
        }
        selector_ = Selector.open();
        connectionManager_ = new ConnectionManager(this, minConnections_, maxConnections_, maxConnectionIdleTime_, timeout_, idleConnectionCheckPeriod_);
        thread_ = new Thread(this, "ObjectClient(" + name_ + ", connecting to " + host_ + ":" + port_ + ")-IOThread");
        thread_.setDaemon(daemon_);
        // The I/O thread must run to execute the REGISTER requests that initiate queues.
        thread_.start();
        if (initialConnections_ > 0) {
            connectionManager_.initiate(initialConnections_);
        }
        log_.debug("ObjectClient " + name_ + ", connecting to " + host_ + ":" + port_ + ", started.");
    }

    /**
     * Stops the client.
     */
    public void stop() {
        if (!isActive()) {
            return;
        }
        log_.debug("Stopping ObjectClient.");
        // Switched off first so that in-flight sends stop retrying. The manager then refuses new
        // channels.
        retryConnecting_ = false;
        beforeStopping();
        connectionManager_.provideConnections_ = false;
        disconnect();
        // Set only after disconnect. The I/O thread must keep running so outstanding responses
        // arrive and channels are put back, which closeAllChannels waits for.
        stop_ = true;
        selector_.wakeup();
    }

    public final void setInitialConnections(int value) {
        initialConnections_ = value;
    }

    public final void setMinConnections(int value) {
        minConnections_ = value;
    }

    public final void setMaxConnections(int value) {
        maxConnections_ = value;
    }

    public final void setMaxConnectionIdleTime(int value) {
        maxConnectionIdleTime_ = value;
    }

    public final void setIdleConnectionCheckPeriod(int value) {
        idleConnectionCheckPeriod_ = value;
    }

    public final void setTimeout(int value) {
        timeout_ = value;
    }

    /**
     * Maximum number of attempts to re-connect before giving up.
     *
     * @param value Value to set. If <tt>null</tt>, the number of retries is not limited.
     */
    public final void setMaxRetries(Integer value) {
        maxRetries_ = value;
    }

    public final void setInitialRetryPause(long value) {
        // Must be positive. wait(0) has no timeout and nothing notifies the Pauser, so a 0 pause
        // never ends, and a negative one throws.
        initialRetryPause_ = value;
    }

    public final void setRetryPauseFactor(double value) {
        // A factor below 1 shrinks the pause: 250 at 0.5 gives 125, 62, 31 and so on, down to 0.
        retryPauseFactor_ = value;
    }

    public final void setMaxRetryPause(long value) {
        maxRetryPause_ = value;
    }

    public final void setEncryptionKey(String key) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
        sealer_ = key != null ? new Sealer(key) : null;
    }

    /**
     * Set/change the name of this client. The name, if set, helps to recognize this client's logs.
     *
     * @param name Name to set.
     */
    public final void setName(String name) {
        name_ = name;
    }

    /**
     * Sets the address-provider, which is asked for an alternative address of the service if the current address cannot be
     * used to connect.
     *
     * @param addressProvider Address-provider to set.
     */
    public final void setAddressProvider(AddressProvider addressProvider) {
        addressProvider_ = addressProvider;
    }

    /**
     * Names the local folder where classes loaded from a remote server end will be stored.
     * <p/>
     * If not invoked, the directory named "dynext" is used.
     *
     * @param directory Name of the folder.
     */
    public final void saveClassesLoadedFromRemote(File directory) {
        pathForClassesLoadedFromRemote_ = directory;
    }

    /**
     * Specifies whether absence of classes on the client side can be resolved automatically by loading them from the server
     * side. This option is ON by default; if turned off, a response containing a class missing on the client results in an
     * error.
     *
     * @param on ON or OFF.
     */
    public final void allowRemoteClassLoading(boolean on) {
        allowRemoteClassLoading_ = on;
    }

    /**
     * Excludes class contents from transfer from the client/server side even if they are missing on the server/client sides.
     *
     * @param names Class names.
     */
    public final void excludeFromRemoteClassTransfer(String... names) {
        // Static, so it applies to all clients in this VM and replaces earlier exclusions.
        ClassCodeBox.addToExcluded(names);
    }

    /**
     * @return <tt>true</tt> if this client is communicating with a server running locally, <tt>false</tt> otherwise.
     */
    public final boolean isLocal() {
        return localServer_ != null;
    }

    /**
     * @param value If <tt>true</tt>, then the {@link #thread_} of this client will be a daemon thread.
     */
    public final void setDaemon(boolean value) {
        daemon_ = value;
    }

    public final String getServerAddress() {
        return (localServer_ != null) ? "LOCAL" : host_ + ":" + port_;
    }

    public final String getServerHost() {
        return (localServer_ != null) ? "LOCAL" : host_;
    }

    public final int getServerPort() {
        // For a local client this returns ObjectServer.LOCAL.
        return port_;
    }

    /**
     * Sets the remote address (host and port).
     *
     * @param host IP or host name of the remote service.
     * @param port Port of the remote service.
     */
    public final void setServerAddress(String host, int port) {
        // getChannel calls initiate while holding the manager's lock, so those connects never see
        // a half-updated host and port.
        synchronized (connectionManager_ != null ? connectionManager_ : this) {
            host_ = host;
            port_ = port;
        }
    }

    public final String getName() {
        return name_;
    }

    public final void add(ObjectClientEventListener el) {
        eventListeners_.add(el);
    }

    /**
     * Enables or disables re-establishing connections to a remote server after they have been disconnected.
     * <p>
     * Enabling is the default.
     *
     * @param value If <tt>true</tt> then such connections are re-established as soon as an attempt to send a request to a
     *              remote service is received from the client code.
     */
    public final void setRetryConnecting(boolean value) {
        retryConnecting_ = value;
    }

    /**
     * @return <tt>true</tt> if re-connecting is allowed, <tt>false</tt> otherwise (re-establishing a broken connection is
     * allowed by default).
     * @see #setRetryConnecting
     */
    public final boolean isRetryConnecting() {
        return retryConnecting_;
    }

    /**
     * @return <tt>true</tt> if connected, <tt>false</tt> otherwise.
     */
    public final boolean isConnected() {
        // May open a new connection and block until it is established or fails.
        return (!stop_) && (connectionManager_ != null) && connectionManager_.isConnected();
    }

    /**
     * Disconnects from the server.
     */
    public final void disconnect() {
        log_.debug("Disconnecting...");
        connectionManager_.closeAllChannels();
    }

    public final boolean isActive() {
        return (!stop_) && (connectionManager_ != null);
    }
}
