/*
 * Serves remote requests as objects over non-blocking sockets. One I/O thread runs a selector loop
 * that accepts connections, reads one object per request and hands it to a pool of workers; a
 * worker's result is written back later by the same I/O thread. Workers never touch selection keys
 * directly: they store the response in pendingResponses_, queue an interest change in
 * changeRequests_ and wake the selector, and the loop applies queued changes before each select.
 * Clients are screened by dotted IP patterns. Requests may arrive sealed, and missing classes
 * trigger a byte code exchange with the client. Call order is constructor, optional configuration,
 * start, then stop, which drains outstanding work before closing every channel.
 */
package net.quaratix.base;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;

import net.quaratix.exception.QuaraTixAuthorizationException;
import net.quaratix.exception.QuaraTixBadRequestException;
import net.quaratix.exception.QuaraTixClassProvisionException;
import net.quaratix.exception.QuaraTixCryptException;
import net.quaratix.exception.QuaraTixRuntimeException;
import net.quaratix.internal.ErrorBox;
import net.quaratix.util.Reflection;
import net.quaratix.util.concurrent.Company;
import net.quaratix.util.concurrent.Task;
import net.quaratix.util.concurrent.Worker;
import net.quaratix.util.io.ObjectChannelIO;
import net.quaratix.util.loader.ByteCodeClassLoader;
import net.quaratix.util.security.Sealer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *         This class implements a multi threaded remote server! If allowed,
 *         it can load missing classes locally and on the fly by retrieving
 *         their byte code from the client.
 * 
 */
public abstract class ObjectServer implements Runnable, ObjectServerAdminInterface, ObjectServerUserInterface {
  private static final Log log_ = LogFactory.getLog(ObjectServer.class);

  static {
    log_.debug("Class ObjectServer loaded.");
  }

  /**
   * Stays null for a LOCAL server; otherwise opened and bound in the constructor, then switched to
   * non-blocking and registered in start.
   */
  private ServerSocketChannel serverSocketChannel_;

  /**
   * Created only in start, so stop and addToPendingResponses must not run before the server has
   * been started.
   */
  private Selector selector_;

  /**
   * A LOCAL server opens no socket and has no channel I/O, and start returns without launching a
   * thread.
   */
  public static final int LOCAL = -1;
  public static final int UNBOUND = -2;

  /**
   * Holds the port actually bound; with a requested port of 0 the system picks one and
   * getLocalPort reports it.
   */
  protected int port_ = UNBOUND;

  protected String name_ = "ObjectServer";

  /**
   * Reads and writes request and response objects on client channels; null for a LOCAL server.
   */
  private ObjectChannelIO chio_;
  /**
   * Workers are employed in start and receive one ClientTask per request read.
   */
  private final Company company_ = new Company();

  /**
   * Volatile because stop sets it on a caller thread while the I/O thread polls it on each loop
   * turn.
   */
  private volatile boolean stop_;

  /**
   * Each entry is a pattern split at dots, e.g. "193.*" becomes ["193","*"]; both lists are
   * guarded by the lock on allowedClientIPs_.
   */
  private final List<String[]> forbiddenClientIPs_ = new ArrayList<String[]>(0);

  private final List<String[]> allowedClientIPs_ = new ArrayList<String[]>(0);

  private Thread thread_;

  private boolean daemon_ = true;

  private int numberOfWorkers_ = Runtime.getRuntime().availableProcessors() * 8;

  private Sealer sealer_;

  private boolean encryptAccordingToClient_ = true;

  /**
   * At most one response waits per client key; a second put before the write replaces the first.
   */
  private final Map<SelectionKey, Object> pendingResponses_ = new HashMap<SelectionKey, Object>();

  /**
   * Interest changes queued by any thread; only the I/O thread applies them, in
   * executeChangeRequests, and then clears the list.
   */
  private final List<ChangeRequest> changeRequests_ = new LinkedList<ChangeRequest>();

  /**
   * Class names whose byte code has already been requested from a client; when the same names go
   * missing again, read sends an error instead of requesting them once more.
   */
  private final Set<String> requestedClasses_ = new HashSet<String>();

  private boolean allowRemoteClassLoading_ = true;

  /**
   * Relative path, so it resolves against the process working directory.
   */
  private File pathForClassesLoadedFromRemote_ = new File("dynext");

  private final List<ObjectServerEventListener> eventListeners_ = new LinkedList<ObjectServerEventListener>();

  protected ObjectServer(int port, int magicNumber, String name) throws IOException {
    name_ = name;
    if (port == LOCAL) {
      port_ = LOCAL;
    }
    else {
      serverSocketChannel_ = ServerSocketChannel.open();
      ServerSocket socket = serverSocketChannel_.socket();
      socket.bind(new InetSocketAddress(port));
      // Reads back the real port, which matters when port 0 asked for any free port.
      port_ = socket.getLocalPort();
      log_.info("Service \"" + name + "\" bound to port " + port_ + " on host " + getHostAddress() + ".");
      // The loader resolves classes through ByteCodeClassLoader, so classes installed from remote
      // byte code become visible to later reads.
      chio_ = new ObjectChannelIO(ByteCodeClassLoader.instance(Thread.currentThread().getContextClassLoader()),
          4096, magicNumber);
    }
  }

  /**
   * Each worker casts its task to ClientTask and runs handleRequest on its own thread, so
   * handleRequest runs concurrently for different clients.
   */
  private Worker getWorker(int nr) {
    return new Worker("Worker" + nr) {
      @Override
      protected void handle(Task task) {
        // Process the client's request.
        ObjectServer.this.handleRequest(((ClientTask) task).request_, ((ClientTask) task).key_);
      }

    };
  }

  /**
   * Carries one decoded request together with the key its response must be written to.
   */
  private class ClientTask extends Task {
    SelectionKey key_;
    Object request_;

    ClientTask(SelectionKey key, Object request) {
      key_ = key;
      request_ = request;
    }

    @Override
    protected void done() {
      // Wakes a blocked select so the I/O thread applies the OP_WRITE change that handleRequest
      // has just queued.
      selector_.wakeup();
    }
  }

  private boolean isAllowed(Socket client) {
    synchronized (allowedClientIPs_) {
      // With no patterns at all every client is admitted.
      if (forbiddenClientIPs_.size() == 0 && allowedClientIPs_.size() == 0) {
        return true;
      }
      // get the client's IP seperated into its different parts.
      String ip = client.getInetAddress().getHostAddress();
      // Splits only dotted IPv4 text; each token is compared with the pattern token at the same
      // position.
      String[] ipToks = ip.split("\\.");

      // find the patterns that might allow/forbid the access and figure out
      // which one is most complete (= most speficic).
      int forbidding = getBestIPPatternMatch(forbiddenClientIPs_, ipToks);
      int allowing = getBestIPPatternMatch(allowedClientIPs_, ipToks);
      // Scores are -1 for no match and 0 to 15 otherwise, so a higher score means a more specific
      // pattern.
      if (forbidding > allowing) {
        return false;
      }
      else if (allowing > forbidding) {
        return true;
      }
      else {
        // both match equally well: forbidding wins.
        if (forbidding > -1) {
          // Equal scores above -1 mean both lists matched equally well, and the forbid list wins
          // the tie.
          return false;
        }
        // no match: allowed only if there is a list of forbidden patterns
        return forbiddenClientIPs_.size() > 0;
      }
    }
  }

  private static void closeChannel(SelectionKey key) {
    // Cancelling before closing removes the key from the selector on its next select.
    key.cancel();
    try {
      key.channel().close();
    }
    catch (IOException e) {
      log_.warn("Error closing channel (" + remoteEnd(key) + ").", e);
    }
  }

  private void closeClientChannels() {
    // Iterates every registered key, including the server socket's own key, during shutdown.
    Set<SelectionKey> keys = selector_.keys();
    for (SelectionKey key : keys) {
      key.cancel();
      try {
        key.channel().close();
      }
      catch (IOException e) {
        log_.warn("Error closing channel", e);
      }
    }
  }

  /**
   * Scores each pattern by position: token 1 is worth 8, token 2 worth 4, token 3 worth 2, token 4
   * worth 1, so an earlier matching token outweighs all later ones together. A "*" token adds
   * nothing but keeps the pattern alive, so "*" alone scores 0 and still counts as a match.
   */
  private int getBestIPPatternMatch(List<String[]> patterns, String[] ipToks) {
    if (patterns == null || patterns.isEmpty()) {
      return -1;
    }

    int max = -1;
    nextPattern:
    for (String[] pattern : patterns) {
      // spez sums the weights of the exact matches and pos holds the weight of the current
      // position.
      int spez = 0;
      int pos = 8;
      for (int i = 0; i < pattern.length; i++) {
        if (pattern[i].equals(ipToks[i])) {
          spez += pos;
        }
        else {
          if (!pattern[i].equals("*")) {
            // A token that is neither equal nor "*" disqualifies the whole pattern.
            continue nextPattern; // ---
          }
        }
        // The weight halves after every position, whether it matched exactly or by wildcard.
        pos = pos >> 1;
      }
      if (spez > max) {
        max = spez;
        // 15 is 8+4+2+1, a full exact match of four tokens, which no other pattern can beat.
        if (max == 0xf) {
          break; // ---
        }
      }
    }
    return max;
  }

  /**
   * Casts to SocketChannel, so it is only used with client keys.
   */
  private static String remoteEnd(SelectionKey key) {
    Socket socket = ((SocketChannel) key.channel()).socket();
    return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
  }

  private void accept(SelectionKey key) {
    SocketChannel channel = null;
    try {
      // Accept the connection
      channel = serverSocketChannel_.accept();

      // On a non-blocking server channel accept returns null when no connection is pending.
      if (channel == null) {
        return;
      }
    }
    catch (Exception e) {
      log_.error("Error accepting connection of client", e);
      // The accept key is cancelled only if the server channel itself is closed; otherwise later
      // connections are still accepted.
      if (!serverSocketChannel_.isOpen()) key.cancel();
      return;
    }

    try {
      Socket socket = channel.socket();
      // A rejected client is closed at once, before registration, and gets no reply.
      if (!isAllowed(socket)) {
        handleClientIPNotPermitted(socket, key, true);
        return;
      }

      // Must come before register; a blocking channel cannot be registered with a selector.
      channel.configureBlocking(false);

      // Disables Nagle batching so small request and response objects are sent without delay.
      socket.setTcpNoDelay(true);
      socket.setKeepAlive(true);

      // Register the new SocketChannel with our Selector, indicating
      // we'd like to be notified when there's data waiting to be read
      channel.register(selector_, SelectionKey.OP_READ);
      if (log_.isDebugEnabled()) {
        StringBuilder b = new StringBuilder();
        b.append("Accepted connection from client at ");
        b.append(socket.getRemoteSocketAddress());
        log_.debug(b.toString());
      }
    }
    catch (Exception e) {
      log_.error("Error registering connection of client", e);
      try {
        // channel is non-null here because the null case returned earlier.
        channel.close();
      }
      catch (IOException e1) {
      }
    }
  }

  /**
   * Runs on the I/O thread and decodes one request per readiness event. Each path either hands the
   * request to a worker, queues a response, or closes the channel, so read interest is restored
   * only by write or not at all.
   */
  private void read(SelectionKey key) {
    // Cancel read interest for this client for now, it will
    // be re-set after the response has been written.
    key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);

    try {
      // Read the object
      Object request = chio_.read((SocketChannel) key.channel());
      if (log_.isTraceEnabled()) {
        log_.trace("Read object " + request);
      }
      else {
        log_.debug("Read object.");
      }

      Socket socket = ((SocketChannel) key.channel()).socket();
      // Checked again per request because the patterns can change after accept; this time the
      // client receives an error reply instead of being disconnected.
      if (!isAllowed(socket)) {
        handleClientIPNotPermitted(socket, key, false);
      }
      else {
        // Queued for a worker; the response arrives through addToPendingResponses.
        company_.assign(new ClientTask(key, request));
      }
    }
    catch (ClosedChannelException e) {
      log_.debug("Channel closed by remote client (" + remoteEnd(key) + ").");
      closeChannel(key);
    }
    catch (IOException e) {
      log_.warn("Error reading request, closing client channel (" + remoteEnd(key) + ").", e);
      // The remote forcibly closed the connection, cancel
      // the selection key and close the channel.
      closeChannel(key);
    }
    catch (ClassNotFoundException e) {
      // the request refers to classes not known locally
      String name = e.getMessage();
      // With remote class loading off, the client gets an error response instead of a byte code
      // request.
      if (!allowRemoteClassLoading_) {
        String msg = "Unable to handle request, missing type " + name + "." ;
        log_.error(msg, e);
        addToPendingResponses(new ErrorBox(new IllegalStateException(msg, e)), key);
      }
      else if (requestedClasses(chio_.getNamesOfNotFoundClasses())) {
        String msg = "Unable to create object of class " + name + " (byte code retrieval failed)" ;
        log_.error(msg, e);
        addToPendingResponses(new ErrorBox(new QuaraTixClassProvisionException(msg, e)), key);
      }
      else {
        log_.info("Couldn't create object of class " + name + " read from channel, requesting code");
        // Records the names first so a second failure for the same classes takes the branch above.
        requestedClasses_.addAll(chio_.getNamesOfNotFoundClasses());
        // Asks the client for the byte code; the client's ClassCodeBox reply is installed in
        // handleRequest.
        addToPendingResponses(new ClassCodeMissing(ClassCodeMissing.Side.SERVER, chio_.getNamesOfNotFoundClasses()), key);
      }
    }
    catch (NoClassDefFoundError e) {
      // this might actually be a ClassNotFoundException in disguise :-(
      Throwable t = e.getCause();
      if (t instanceof ClassNotFoundException) {
        String name = ((ClassNotFoundException)t).getMessage();
        // Adds the cause's class name to the list so the same three-way decision as for
        // ClassNotFoundException applies.
        chio_.getNamesOfNotFoundClasses().add(name);
        if (!allowRemoteClassLoading_) {
          String msg = "Unable to handle request, missing type " + name + "." ;
          log_.error(msg, e);
          addToPendingResponses(new ErrorBox(new IllegalStateException(msg, e)), key);
        }
        else if (requestedClasses(chio_.getNamesOfNotFoundClasses())) {
          String msg = "Unable to create object of class " + name + " (byte code retrieval failed)" ;
          log_.error(msg, t);
          addToPendingResponses(new ErrorBox(new QuaraTixClassProvisionException(msg, t)), key);
        }
        else {
          log_.info("Unable to create object of class " + name + " read from channel (" + remoteEnd(key) + "), requesting code");
          requestedClasses_.addAll(chio_.getNamesOfNotFoundClasses());
          addToPendingResponses(new ClassCodeMissing(ClassCodeMissing.Side.SERVER, chio_.getNamesOfNotFoundClasses()), key);
        }
      }
      else {
        // A NoClassDefFoundError with any other cause gets an error response, and the channel
        // stays open.
        log_.error("Error reading object from channel (" + remoteEnd(key) + ")", e);
        addToPendingResponses(new ErrorBox(new QuaraTixRuntimeException("Error reading object from channel (" + remoteEnd(key) + ")", e)), key);
      }
    }
    catch (SecurityException e) {
      // Decoding failures below close the channel and send no reply.
      log_.warn("Error reading from channel (probably accessed by Non-QuaraTix client (" + remoteEnd(key) + ")).", e);
      closeChannel(key);
    }
    catch (BufferUnderflowException e) {
      log_.error("Error reading from channel (" + remoteEnd(key) + ")).", e);
      closeChannel(key);
    }
    catch (Exception e) {
      log_.error("Error reading from channel (" + remoteEnd(key) + ").", e);
      closeChannel(key);
    }
  }

  private void write(SelectionKey key) {
    // Cleared first so a writable channel does not keep the select loop firing while nothing is
    // queued.
    key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);

    Object o;

    synchronized (pendingResponses_) {
      if (!pendingResponses_.containsKey(key)) {
        // No response for this key yet; OP_WRITE has already been cleared.
        return ; // --------------------------------------------------------->>
      }
      // Remove client and message, client will only be re-scheduled for writing, when the work is done.
      o = pendingResponses_.remove(key);
    }

    try {
      chio_.write(o, (SocketChannel) key.channel());
      if (log_.isTraceEnabled()) {
        log_.trace("Wrote object " + o);
      }
      else {
        log_.debug("Wrote object.");
      }
      // Re-arms reading for the next request, except while stopping, where the key keeps no
      // interest at all.
      key.interestOps(stop_? 0: SelectionKey.OP_READ);
    }
    catch (ClosedChannelException e) {
      log_.debug("Channel closed by remote client (" + remoteEnd(key) + ").", e);
      closeChannel(key);
    }
    catch (NotSerializableException e) {
      // sorry, can't send! (note, this may happen AFTER the user's object's
      // method has been successfully called!)
      log_.error("Cannot send non-serializable object (" + e.getMessage() + ")", e);
      // Queues an error box, which re-arms OP_WRITE, so the client still gets a reply after a
      // failed serialization.
      addToPendingResponses(new ErrorBox(new QuaraTixRuntimeException("Attempt to serialize non-serializable object", e)), key);
    }
    catch (IOException e) {
      log_.warn("Error writing response, closing channel (" + remoteEnd(key) + ").", e);
      // The remote forcibly closed the connection, cancel
      // the selection key and close the channel.
      closeChannel(key);
    }
    catch (Exception e) {
      log_.warn("Error writing response, closing channel (" + remoteEnd(key) + ").", e);
      closeChannel(key);
    }
  }

  /**
   * Runs on a worker thread. Sealed request with a sealer: unseal. Sealed request without one:
   * error. Plain request while a sealer exists and encryptAccordingToClient is off: error.
   * Otherwise the request is used as is. A failed decryption leaves call null and the error box
   * becomes the response.
   */
  private void handleRequest(Object request, SelectionKey client) {
    Object response = null;
    boolean enc = false;
    // decrypt if necessary
    Object call = null;
    // in case one got removed while this task was being processed.
    Sealer sealer = sealer_;
    if (request instanceof SealedObject) {
      enc = true;
      if (sealer != null) {
        try {
          call = sealer.unseal((SealedObject) request);
        } catch (Exception e) {
          response = new ErrorBox(new QuaraTixCryptException("Error decrypting sealed object.", e));
        }
      }
      else {
        response = new ErrorBox(new IllegalStateException("Unable to decrypt request: Sealer not defined."));
      }
    }
    else if (sealer != null && !encryptAccordingToClient_) {
      response = new ErrorBox(new QuaraTixBadRequestException("Server expects encrypted (sealed) data only."));
    }
    else {
      call = request;
    }

    if (call != null) {
      // The client is asking for byte code of classes held here; ClassCodeBox gathers it or throws
      // when a class cannot be found.
      if (call instanceof ClassCodeMissing) {
        // client requested byte code we have
        ClassCodeMissing cm = (ClassCodeMissing) call;
        try {
          response = new ClassCodeBox(cm);
        } catch (ClassNotFoundException e) {
          response = new ErrorBox(new QuaraTixClassProvisionException("Unable to provide byte code for missing " + cm.contents(true), e));
        }
      }
      else if (call instanceof ClassCodeBox && allowRemoteClassLoading_) {
        ClassCodeBox cb = (ClassCodeBox) call;
        try {
          cb.install(ByteCodeClassLoader.instance(), pathForClassesLoadedFromRemote_);
          log_.info("Dynamically loaded " + cb.contents(true));
          response = "Loaded class(es) from remote.";
        }
        catch (ClassNotFoundException e) {
          response = new ErrorBox(new QuaraTixClassProvisionException("Failed to load class from remote.", e));
        }
      }
      else {
        // Anything else is passed to the subclass's abstract handler.
        response = handleRequest(call);
      }
      if (response != null) {
        // The check covers only the response's own class and its direct contents as inspected by
        // Reflection.
        String nt = checkNonTransferableClass(response.getClass());
        if (nt != null) {
          // byte code cannot be redefined for anonymous classes or local classes
          // (also dynamic proxies?)
          // for non-static inner classes the inner class cannot be created by the interface
          // and passing the enclosing instance into the inner class is DANGEROUS (from distributed object's point of view).
          // so: return an error box if sending into one of these classes is detected.
          response = new ErrorBox(new QuaraTixClassProvisionException("Cannot send instance of " + nt + "(" + response.getClass() + ")."));
        }
        // The response is sealed only when the request was sealed; since call is non-null here,
        // sealer was non-null when unsealing succeeded.
        if (enc) {
          try {
            response = sealer.seal((Serializable) response);
          } catch (Exception e) {
            response = new ErrorBox(new QuaraTixCryptException("Error encrypting response object", e));
          }
        }
      }
    }
    // Also reached with a null call, in which case response is the error box built above.
    addToPendingResponses(response, client);
  }

  /**
   * Returns a label for the first non-transferable kind found, in the order checked, or null when
   * the class may be sent.
   */
  private String checkNonTransferableClass(Class<?> c) {
    if (Reflection.isNonStaticInnerClass(c)) {
      return "non-static inner class";
    }
    else if (c.isLocalClass()) {
      return "local class";
    }
    else if (c.isAnonymousClass()) {
      return "anonymous class";
    }
    else if (Reflection.containsInstanceOfNonStaticInnerClass(c)) {
      return "class with non-static inner class";
    }
    return null;
  }

  /**
   * On accept the connection is closed silently; on a later request the client gets an
   * authorization error and the channel stays open.
   */
  private void handleClientIPNotPermitted(Socket socket, SelectionKey key, boolean onAccept) {
    String ip = socket.getInetAddress().getHostAddress();
    if (onAccept) {
      log_.warn("Attempt at access of client from unallowed IP " + ip + ", closing connection.");
      try {
        socket.getChannel().close();
      }
      catch (IOException e) {
        log_.warn("Error closing channel.", e);
      }
    }
    else {
      // an error response is sent to the client
      String msg = "Access from not unallowed IP " + ip;
      log_.warn(msg);
      addToPendingResponses(new ErrorBox(new QuaraTixAuthorizationException(msg)), key);
    }
  }

  /**
   * Callable from the I/O thread and from workers. The response is stored before the change is
   * queued, so when write runs it finds the response. CHANGEOPS replaces all interest ops with
   * OP_WRITE, keeping reads off until the write completes.
   */
  private void addToPendingResponses(Object response, SelectionKey key) {
    synchronized (pendingResponses_) {
      pendingResponses_.put(key, response);
    }

    synchronized (changeRequests_) {
      changeRequests_.add(new ChangeRequest(key.channel(), ChangeRequest.Type.CHANGEOPS, SelectionKey.OP_WRITE));
    }
    // Wakes the selector so the queued change is applied without waiting for another event.
    selector_.wakeup();
  }

  /**
   * Used while stopping so no new requests are read while queued work drains.
   */
  private void cancelReadInterests() {
    for (SelectionKey key : selector_.keys()) {
      // keys of channels closed by their clients stay in the set until the next select
      if (key.isValid()) {
        key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
      }
    }
  }

  /**
   * Stopping may finish only when no response is waiting and the worker pool has neither running
   * nor queued tasks.
   */
  private boolean allRequestsAreProcessed() {
    synchronized (pendingResponses_) {
      if (!pendingResponses_.isEmpty()) {
        return false; // -------------------------------------------------->>
      }
    }

    synchronized (company_) {
      if (company_.numberOfOngoingTasks() > 0 || company_.numberOfQueuedTasks() > 0) {
        return false; // -------------------------------------------------->>
      }
    }
    return true;
  }

  /**
   * True when every name was requested before; an empty list also yields true.
   */
  private boolean requestedClasses(List<String> names) {
    for (String name: names) {
      if (!requestedClasses_.contains(name)) {
        return false; // -------------------------------------------------->>
      }
    }
    return true;
  }

  /**
   * The I/O thread loop: apply queued interest changes, check for stop, then select and dispatch
   * each ready key. The outer loop restarts the inner loop after selector or I/O errors; a normal
   * break leads to shutdown.
   */
  public void run() {
    int n;
    for (;;) {
      try {
        while (true) {
          executeChangeRequests(changeRequests_, selector_);

          if (stop_) {
            // Read interest is dropped on every loop turn while stopping, including for keys
            // re-armed since the last turn.
            cancelReadInterests();
            if (allRequestsAreProcessed()) {
              break;
            }
          }

          // Wait for an event one of the registered channels
          n = selector_.select();
          // Zero ready keys, e.g. after a wakeup; the loop returns to apply the queued changes.
          if (n == 0) {
            continue;
          }
          Iterator<SelectionKey> it = selector_.selectedKeys().iterator();
          SelectionKey key;
          while (it.hasNext()) {
            key = it.next();
            // Removed from the selected set so the same readiness is not handled twice.
            it.remove();

            if (!key.isValid()) {
              log_.warn("Invalid selection key.");
            }
            else if (key.isAcceptable()) {
              // a new client is asking to join us
              accept(key);
            }
            else if (key.isReadable()) {
              read(key);
            }
            else if (key.isWritable()) {
              write(key);
            }
          }
        }
      }
      catch (ClosedSelectorException e) {
        log_.warn("", e);
        continue;
      }
      catch (IOException e) {
        log_.error("", e);
        continue;
      }

      // wait a second to entirely finish clients
      try {
        // A grace period before channels are closed under clients that have just received their
        // last response.
        Thread.sleep(1000);
      }
      catch (InterruptedException e) { }
      closeClientChannels();
      log_.debug("Closed client (incoming) sockets.");
      try {
        serverSocketChannel_.close();
        log_.debug("Closed the server socket.");
        selector_.close();
        log_.debug("Closed the selector.");
      }
      catch (IOException e) {
      }
      log_.debug("Server stopped.");
      // Cleared so isDaemon falls back to the configured flag and start no longer reports the
      // server as running.
      thread_ = null;
      company_.quit();
      // Listeners run on the I/O thread after all channels are closed and the workers have quit.
      afterStopping();
      return;
    }
  }

  /**
   * Applies every queued change to the key its channel has in this selector. CHANGEOPS sets the
   * ops outright, CANCELOPS clears only the given bits.
   */
  private void executeChangeRequests(List<ChangeRequest> requests, Selector selector) throws ClosedChannelException, CancelledKeyException {
    synchronized (requests) {
      // Process any pending changes
      Iterator<ChangeRequest> changes = requests.iterator();

      try {
        while (changes.hasNext()) {
          ChangeRequest change = changes.next();
          SelectionKey key = change.channel_.keyFor(selector);
          // A channel never registered with this selector, e.g. one already closed and
          // deregistered, has no key.
          if (key == null) {
            continue;
          }
          try {
            if (change.type_ == ChangeRequest.Type.CHANGEOPS) {
              key.interestOps(change.ops_);
            }
            else if (change.type_ == ChangeRequest.Type.CANCELOPS) {
              key.interestOps(key.interestOps() & ~change.ops_);
            }
          }
          catch (CancelledKeyException e) {
            // The key may have been cancelled because the stream was closed in
            // one thread while another thread asked for an interest change.
            // In this case we just have to close the stream and go on with the next request.
            closeChannel(key);
          }
        }
      }
      finally {
        // Cleared even if an exception escapes, so a failing change is not applied again on the
        // next turn.
        requests.clear();
      }
    }
  }

  /**
   * Implemented by subclasses and called concurrently from worker threads; the returned object
   * becomes the response after the transferability check and optional sealing.
   */
  protected abstract Object handleRequest(Object request);

  /**
   * Called by stop on the caller's thread before the server begins draining.
   */
  protected void beforeStopping() {
    for (ObjectServerEventListener e : eventListeners_) {
      e.beforeStopping();
    }
  }

  protected void afterStopping() {
    for (ObjectServerEventListener e : eventListeners_) {
      e.afterStopping();
    }
  }

  /****************************************************************************/

  public final void setDaemon(boolean value) {
    daemon_ = value;
  }

  public final boolean isDaemon() {
    // While the I/O thread exists its actual flag is reported, otherwise the value that start will
    // use.
    return thread_ != null ? thread_.isDaemon() : daemon_;
  }

  public final void setWorkerThreads(int n) {
    // Takes effect only if called before start, which is where workers are employed.
    numberOfWorkers_ = n > 0 ? n : 8;
  }

  public final void setPriority(int priority) {
    // Needs a started server, since thread_ exists only between start and the end of run.
    thread_.setPriority(priority);
  }

  public final int getPriority() {
    return thread_.getPriority();
  }

  public final String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      log_.error("Error reading the localhost name", e);
      return null;
    }
  }

  public final String getHostAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      log_.error("Error reading the localhost address", e);
      return null;
    }
  }

  public final int getPort() {
    return port_;
  }

  public final String getName() {
    return name_;
  }

  public final String getProcessID() {
    // Returns the runtime MXBean's name for this JVM.
    return ManagementFactory.getRuntimeMXBean().getName();
  }

  public final boolean isLocal() {
    return port_ == LOCAL;
  }

  public final void setEncryptionKey(String key) throws InvalidKeyException, InvalidAlgorithmParameterException,
                                                        NoSuchAlgorithmException, NoSuchPaddingException {
    // A null key removes the sealer, after which sealed requests are answered with an error.
    sealer_ = key != null ? new Sealer(key) : null;
  }

  public final void encryptAccordingToClient(boolean value) {
    encryptAccordingToClient_ = value;
  }

  /**
   * Trailing dots are stripped before splitting, so "192.168.2." becomes ["192","168","2"] and
   * matches any client whose first three tokens are equal, scoring 14. Null or no patterns clear
   * the allow list.
   */
  public final void allowClientIP(String... patterns) {
    synchronized (allowedClientIPs_) {
      if (patterns == null || patterns.length == 0) {
        allowedClientIPs_.clear();
      }
      else {
        for (String p : patterns) {
          while (p.endsWith(".")) {
            p = p.substring(0, p.length() - 1);
          }
          allowedClientIPs_.add(p.split("\\."));
        }
      }
    }
  }

  public final void forbidClientIP(String... patterns) {
    // Locks allowedClientIPs_, the same lock isAllowed uses for both lists.
    synchronized (allowedClientIPs_) {
      if (patterns == null || patterns.length == 0) {
        forbiddenClientIPs_.clear();
      }
      else {
        for (String p : patterns) {
          while (p.endsWith(".")) {
            p = p.substring(0, p.length() - 1);
          }
          forbiddenClientIPs_.add(p.split("\\."));
        }
      }
    }
  }

  public final void saveClassesLoadedFromRemote(File directory) {
    // The directory is passed to ClassCodeBox.install for each byte code box a client sends.
    pathForClassesLoadedFromRemote_ = directory;
  }

  public final void allowRemoteClassLoading(boolean on) {
    allowRemoteClassLoading_ = on;
  }

  public final void excludeFromRemoteClassTransfer(String... names) {
    // Names are added to a static list in ClassCodeBox, so they apply to every server in the JVM.
    ClassCodeBox.addToExcluded(names);
  }

  public final void add(ObjectServerEventListener eli) {
    eventListeners_.add(eli);
  }

  /*
   * Stops the server. Requests that are currently being processed are
   * finished before the server shuts down.
   */
  public void stop() {
    // Acts only once and only while the I/O thread exists.
    if (!stop_ && thread_ != null) {
      log_.debug("Server received stop request.");
      beforeStopping();
      synchronized (changeRequests_) {
        // stops receiving new connections...
        changeRequests_.add(new ChangeRequest(serverSocketChannel_, ChangeRequest.Type.CHANGEOPS, 0));
      }
      // Set after the change is queued, so the loop applies the change in the same turn in which
      // it sees the flag.
      stop_ = true;
      selector_.wakeup();
    }
  }

  public void start() throws IOException {
    stop_ = false;
    if (port_ == UNBOUND) {
      log_.error("Server socket not bound, cannot start.");
      return;
    }
    // Also covers LOCAL (-1): a local server has no socket and starts no thread.
    if (port_ < 1) {
      return; // --------------------------------------------------------------- >>
    }
    if (thread_ != null) {
      log_.warn("Server already started.");
      return; // --------------------------------------------------------------- >>
    }

    try {
      selector_ = Selector.open();
      // Make the server socket channel non-blocking
      serverSocketChannel_.configureBlocking(false);

      // Register the server socket channel, indicating an interest in
      // accepting new connections
      serverSocketChannel_.register(selector_, SelectionKey.OP_ACCEPT);
    }
    catch (IOException e) {
      log_.error("Error starting server.", e);
      return;
    }

    // Workers are numbered from 1 in their names.
    for (int i = 1; i <= numberOfWorkers_; ++i) {
      company_.employ(getWorker(i));
    }

    thread_ = new Thread(this, "ObjectServer(" + name_ + ")-IOThread");
    // The daemon flag has to be set before the thread starts.
    thread_.setDaemon(daemon_);
    thread_.start();
  }
}
