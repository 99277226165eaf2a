package net.quaratix;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.quaratix.base.AddressProvider;
import net.quaratix.base.ObjectClient;
import net.quaratix.base.ObjectServerAdminInterface;
import net.quaratix.exception.QuaraTixAddressProvisionException;
import net.quaratix.exception.QuaraTixException;
import net.quaratix.internal.ErrorBox;
import net.quaratix.internal.QuaraTixCall;
import net.quaratix.util.Pair;
import net.quaratix.util.security.Password;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The central QuaraTixClient class. This class represents an access point to one or more
 * QuaraTix services (server objects).
 * <br><br>
 */
public final class QuaraTixClient extends ObjectClient implements Serializable {
	private static final long serialVersionUID = 1L;

	private static Log log_ = LogFactory.getLog(QuaraTixClient.class);

	/**
	 * Live clients by name. Every method here locks on the map itself before reading or changing
	 * it. Names are unique, and stop() frees a name again.
	 */
	private static Map<String, QuaraTixClient> instances_ = new HashMap<>();

	private Password password_;
	private Password adminPassword_;
	
	// Indicates if a subject should be handed out as object if it resides on
	// the local server (if applicable) or if it should be accessed via proxy
	// (SIH).
	private boolean handOutSubjects_;
	
	/**
	 * Not serialized; the getters rebuild them lazily on first use after deserialization.
	 */
	private transient QuaraTixServerAdminInterface oCSServerAdminProxy_;
	private transient QuaraTixServerUserInterface oCSServerUserProxy_;
	
	
	
	private QuaraTixClient(String host, int port, String name) {
		// Uses the server's magic number, so client and server work with the same
		// QuaraTixServer.magicNumber_ value.
		super(host, port, QuaraTixServer.magicNumber_, name);
	}
	
	
	private QuaraTixClient(QuaraTixServer server, String name, boolean handOutSubjects) {
		super(server, name);
		handOutSubjects_ = handOutSubjects;
	}
	
	
	// Send request and wait for reply.
	private Object send(QuaraTixCall call) {
		return super.send(call);
	}
	
	
	/**
	 * This choice must mirror QuaraTixServer.isPermitted, which applies the same assignability
	 * test. A call without an interface class gets the user password.
	 */
	private QuaraTixCall attachPassword(QuaraTixCall call) {
		// Use admin password if the admin interface is used, else use the normal password.
		call.password_ = (call.clazz_ != null && ObjectServerAdminInterface.class.isAssignableFrom(call.clazz_)) ? adminPassword_ : password_;
		return call;
	}
	
	
	private Object send(QuaraTixCall.Type type, Class<?> c, String subjectID, String method, Class<?>[] parameterTypes, Object[] parameters) {
		QuaraTixCall call = new QuaraTixCall(type, c, subjectID, method, parameterTypes, parameters);
		call = attachPassword(call);
		return send(call);
	}
	
	
	private static QuaraTixClient _createInstance(String host, int port, String name) throws QuaraTixException {
		if (host == null) host = "localhost";
		// Defaults apply before the name is built, so a null host with port 4711 gives the name
		// "localhost:4711".
		if (name == null) name = host + ":" + port;
		
		QuaraTixClient client;
		
		// Lookup and insert share one lock, so two threads cannot register the same name.
		synchronized(instances_) {
			if (getInstance(name) != null) throw new QuaraTixException("An QuaraTixClient instance named \"" + name + "\" exists already.");
			
			client = new QuaraTixClient(host, port, name);
			instances_.put(name, client);
		}

		return client;
	}
	
	
	public static QuaraTixClient createInstance(String name, AddressProvider addressProvider, boolean start) throws QuaraTixException, IOException {
		Pair<String, Integer> hp;
		try {
			// A failure to provide an address is rethrown as QuaraTixException before anything is
			// registered.
			hp = addressProvider.getAddress();
		} catch(QuaraTixAddressProvisionException e) {
			throw new QuaraTixException("Failed to create QuaraTix client.", e);
		}
		
		QuaraTixClient c = _createInstance(hp.t_, hp.u_, name);

		// Keep the address provider for later reconnects.
		c.setAddressProvider(addressProvider);
		
		if (start) c.start();

		return c;
	}
	
	
	/**
	 * Create a new QuaraTixClient instance.
	 * 
	 * @param host			The host to connect to or null for the local host.
	 * @param port			The port to connect to.
	 * @param name			The name to assign or null to use the default name 
	 * 						which is (host + ":" + port).
	 * 
	 * @exception QuaraTixException if an QuaraTixClient by that name already exists.
	 */
	public static final QuaraTixClient createInstance(String host, int port, String name, boolean start) throws IOException, QuaraTixException {
		QuaraTixClient client = _createInstance(host, port, name);

		if (start) client.start();

		return client;
	}
	
	
	/**
	 * Create and start a new QuaraTixClient instance.
	 * 
	 * @exception QuaraTixException if an QuaraTixClient by that name exists already.
	 */
	public static final QuaraTixClient createInstance(String host, int port, String name) throws IOException, QuaraTixException {
		return createInstance(host, port, name, true);
	}
	
	
	/**
	 * Create an QuaraTixClient instance initialized for local access.
	 * That means no addresses or ports are used, instead the eventual method calls
	 * will be forwarded locally to the server object.
	 * 
	 * @param server		The QuaraTixServer to use when process calls locally.
	 * 						May NOT be null!
	 * @param name			The name to assign or null to use the default name
	 * 						"LOCAL".
	 * @param handOutSubjects	If "true" subject(s) that reside on the local server
	 * 						(if there is one) are handed out directly instead of wrapping
	 * 						up in a proxy.
	 * 
	 * @exception QuaraTixException if an QuaraTixClient by that name already exists.
	 */
	public static final QuaraTixClient createInstance(QuaraTixServer server, String name, boolean handOutSubjects) throws IOException, QuaraTixException {
		// Local clients share the name space with remote ones, so the default "LOCAL" fails if any
		// client already has that name.
		if (name == null) name = "LOCAL";
		
		QuaraTixClient c;
		
		synchronized(instances_) {
			if (getInstance(name) != null) throw new QuaraTixException("An QuaraTixClient instance named \"" + name + "\" exists already.");
			
			c = new QuaraTixClient(server, name, handOutSubjects);
			instances_.put(name, c);
		}

		return c;
	}
	
	
	/**
	 * This method basically iterates over all instances and returns the first
	 * non-local instance that was constructed with the same host/port values.
	 * 
	 * @return null if there's no such QuaraTixClient instance (still) running.
	 */
	public static final QuaraTixClient getInstance(String host, int port) {
		synchronized(instances_) {
			for(QuaraTixClient c : instances_.values()) {
				// host must not be null. Local clients are skipped, and with several matches the
				// one returned depends on HashMap order.
				if (!c.isLocal() && host.equals(c.host_) && port == c.port_) return c;
			}
			
			return null;
		}
	}
	
	
	/**
	 * Very similar to getInstance(String host, int port) but operates without
	 * addresses.
	 * 
	 * @return null if there's no such QuaraTixClient instance (still) running.
	 */
	public static final QuaraTixClient getInstance(String name) {
		synchronized(instances_) {
			return instances_.get(name);
		}
	}
	
	
	/**
	 * This set up can be useful if one has to operate with QuaraTixServer and
	 * QuaraTixClient instances alike and wants to be a bit more flexible.
	 * 
	 * @param	server			The QuaraTixServer against which the method looks
	 * 							up all running QuaraTixClients. No new clients are created.
	 */
	public static final QuaraTixClient getInstance(QuaraTixServer server) {
		synchronized(instances_) {
			for(QuaraTixClient c : instances_.values()) {
				// A local server is matched by identity with the client's local server, a remote
				// one by port alone, without comparing hosts.
				if (server.isLocal()) {
					if (c.localServer_ == server) return c;
				} else {
					if (!c.isLocal() && c.port_ == server.getPort()) return c;
				}
			}
			
			return null;
		}
	}
	
	
	public static final Collection<QuaraTixClient> getInstances() {
		synchronized(instances_) {
			return instances_.values();
		}
	}
	
	
	/**
	 * Serializable so the handler can go along with a serialized proxy; subjectID_ is mutable
	 * because detaching clears it.
	 */
	private static abstract class SIH implements InvocationHandler, Serializable {
		private static final long serialVersionUID = -935887816167878414L;
		
		QuaraTixClient client_;
		String subjectID_;
		
		SIH(QuaraTixClient client, String subjectID) {
			client_ = client;
			subjectID_ = subjectID;
		}
		
		// as declared by InvocationHandler
		@Override
		public abstract Object invoke(Object proxy, Method method, Object[] args) throws Throwable;
	}
	
	
	/**
	 * With that, an instance of the specified interface class(es) can be retrieved
	 * for the specified subjectID, which refers to an object server-side.
	 * 
	 * @param  subjectID			The ID of the subject for which to obtain a proxy.
	 * 
	 * @exception QuaraTixException	if the subject could not be found.
	 */
	public final <T> T getProxyFor(Class<T> interfaze, String subjectID) throws QuaraTixException {
		// The subject object itself is returned, not a proxy, so calls on it do not pass through
		// the server's password check. A null ID returns any subject of the interface.
		if (localServer_ != null && handOutSubjects_) {
			T subject = (T) ((QuaraTixServer) localServer_).getSubject(subjectID, interfaze);
			if (subject == null) throw new QuaraTixException("Subject \"" + subjectID + "\" of " + interfaze + ", requested for attachment, does not exist.");
			return subject;
		} else {
			// The proxy also implements QuaraTixProxy; both interfaces must be visible from
			// interfaze's class loader, which newProxyInstance uses.
			Class<?>[] _interfaces = new Class<?>[]{interfaze, QuaraTixProxy.class};
			
			Object erg;
			
			// Request attach: send desired subject ID and let server find and
			// return available subject, may be null to let server choose.
			erg = send(QuaraTixCall.Type.ATTACH_TO_SUBJECT, interfaze, subjectID, null, null, null);
			
			// On success erg is the subject ID the server confirmed or picked. An error's cause is
			// wrapped with an empty message.
			if (erg instanceof ErrorBox) throw new QuaraTixException("", ((ErrorBox) erg).t_);
			
			InvocationHandler h = new SIH(this, (String) erg) {
				public static final long serialVersionUID = 1L;

				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					Object erg;
		
					// These ocs* calls are answered locally without a round trip to the server.
					if (method.getName().equals("ocsGetSubjectID")) return subjectID_;
					if (method.getName().equals("ocsGetSubjectAddress")) return client_.getServerAddress();
					if (method.getName().equals("ocsGetClient")) return client_;
					// After detaching, later calls carry a null subject ID, and the server answers
					// with a bad-request error.
					if (method.getName().equals("ocsDetachFromSubject") || method.getName().equals("finalize")) {
						subjectID_ = null;
						return null;
					}

					QuaraTixCall call = new QuaraTixCall(
							QuaraTixCall.Type.CALL_SUBJECT,
							interfaze,
							subjectID_,
							method.getName(),
							method.getParameterTypes(),
							args
					);
					
					// The password is attached per call, so changing it after the proxy was
					// created affects later calls.
					call = client_.attachPassword(call);
					
					erg = client_.send(call);
		
					// The server unwraps invocation exceptions, so the subject's own exception
					// reaches the caller as it was thrown.
					if (erg instanceof ErrorBox) throw ((ErrorBox) erg).t_;
					else return erg;
				};
			};
			
			return (T) Proxy.newProxyInstance(
					_interfaces[0].getClassLoader(),
					_interfaces,
					h);
		}
	}
	
	
	/**
	 * Like getProxyFor(Class interfaze, String subjectID) but without id --
	 * that means a subject for the specified interface is chosen automatically.
	 * 
	 * @exception QuaraTixException	if the subject could not be found.
	 */
	public final <T> T getProxyFor(Class<T> interfaze) throws QuaraTixException {
		return getProxyFor(interfaze, null);
	}
	
	
	/**
	 * Set the password for calls to user interface (belonging to QuaraTixServerUserInterface)
	 * methods. Set password for both admin and normal interfaces to have both with access.
	 * 
	 * @param	Any unecrypted passwort.
	 */
	public final void setUserPassword(String pw) {
		// Null is ignored, so a password once set cannot be cleared through this method.
		if (pw != null) password_ = new Password(pw);
	}
	
	
	/**
	 * Set the password for calls to admin interface (belonging to QuaraTixServerAdminInterface)
	 * methods. Set password for both admin and normal interfaces to have both with access.
	 * 
	 * @param	Any unecrypted passwort.
	 */
	public final void setAdminPassword(String pw) {
		if (pw != null) adminPassword_ = new Password(pw);
	}
	
	
	/**
	 * Provide access to the administrator methods. See QuaraTixServerAdminInterface
	 * for details.
	 */
	public final QuaraTixServerAdminInterface getServerAdminProxy() throws QuaraTixException {
		// Created once; later calls reuse the proxy attached to whichever subject the server chose
		// on the first call.
		if (oCSServerAdminProxy_ == null) oCSServerAdminProxy_ = getProxyFor(QuaraTixServerAdminInterface.class);
		return oCSServerAdminProxy_;
	}
	
	
	/**
	 * Provide access to the normal user methods. See QuaraTixServerUserInterface
	 * for details.
	 */
	public final QuaraTixServerUserInterface getServerUserProxy() throws QuaraTixException {
		if (oCSServerUserProxy_ == null) oCSServerUserProxy_ = getProxyFor(QuaraTixServerUserInterface.class);
		return oCSServerUserProxy_;
	}

	
	/**
	 * Tell the server to terminate itself and all its subjects.
	 */
	public final void stopServerAndSelf() throws QuaraTixException {
		// Avoid trying to reconnect.
		setRetryConnecting(false);
		
		// Reconnecting is already off, so the server going away triggers no retries. A failure to
		// stop the server is only logged, and this client still stops.
		try {
			QuaraTixServerAdminInterface oCSServer = getServerAdminProxy();
			oCSServer.stop();
		} catch(QuaraTixException e) {
			log_.error("Error stopping the remote server.", e);
		}
		
		this.stop();
	}
	
	
	/**
	 * In contrast to the suspend model of other QuaraTix components, the QuaraTixClient
	 * must be recreated after dispose (i.e. stop).
	 */
	public final void start() throws IOException {
		// stop() removes the name from the registry, so a stopped client cannot be restarted and
		// must be created again.
		synchronized(instances_) {
			if (!instances_.containsKey(name_)) throw new IllegalStateException("Cannot start client, client has been destroyed.");
		}
		
		super.start();
	}
	
	
	public final void stop() {
		// Deregistered only after super.stop(); from then on the name is free for a new instance.
		super.stop();

		synchronized(instances_) {
			instances_.remove(name_);
		}
	}
	
	
	public final String toString() {
		return "QuaraTixClient \"" + name_ + "\", connected to " + (localServer_ != null ? localServer_.toString() : ("QuaraTixServer at host=" + host_ + " port=" + port_));
	}
}
