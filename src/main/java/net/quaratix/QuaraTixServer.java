package net.quaratix;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.quaratix.base.ObjectServer;
import net.quaratix.base.ObjectServerAdminInterface;
import net.quaratix.exception.QuaraTixAuthorizationException;
import net.quaratix.exception.QuaraTixBadRequestException;
import net.quaratix.exception.QuaraTixException;
import net.quaratix.exception.QuaraTixRuntimeException;
import net.quaratix.exception.QuaraTixSubjectNotFoundException;
import net.quaratix.internal.ErrorBox;
import net.quaratix.internal.QuaraTixCall;
import net.quaratix.util.Reflection;
import net.quaratix.util.security.PasswordManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class QuaraTixServer extends ObjectServer implements QuaraTixServerUserInterface, QuaraTixServerAdminInterface {
	private static final Log log_ = LogFactory.getLog(QuaraTixServer.class);
	
	/**
	 * Servers by name; every access in this class locks on the map itself.
	 */
	private static final Map<String, QuaraTixServer> instances_ = new HashMap<>();
	
	/**
	 * A synchronizedMap locks on itself, so the synchronized(class2Subjects_) blocks make
	 * check-then-act steps atomic with its single calls. Every inner map holds at least one
	 * subject; emptied ones are removed.
	 */
	private final Map<Class<?>, Map<String, Object>> class2Subjects_ = Collections.synchronizedMap(new HashMap<Class<?>, Map<String, Object>>());
	
	private final PasswordManager adminPasswordManager_ = new PasswordManager();
	private final PasswordManager userPasswordManager_ = new PasswordManager();
	
	
	/**
	 * At class initialisation each character of txt is XORed in after a left shift by its index,
	 * and bits pushed past 32 are lost. QuaraTixClient uses the same field, so seed and text must
	 * stay identical on both ends.
	 */
	static int magicNumber_ = 2069;
	private static final String txt = "QuaraTix";
	static {
		for(int i=0; i<txt.length(); i++) {
			magicNumber_ <<= i;
			magicNumber_ ^= txt.charAt(i);
		}
	}
	
	
	
	private QuaraTixServer(int port, String name) throws IOException {
		super(port, magicNumber_, name);
		
		try {
			// The server registers itself under ID "this" for each interface it reports, which is
			// what getServerUserProxy and getServerAdminProxy attach to. A failure is only logged.
			addSubject(this, "this");
		} catch(QuaraTixException e) {
			log_.warn("Error adding the QuaraTixServer instance as its own subject.", e);
		}
	}
	
	
	/**
	 * The interface test must match QuaraTixClient.attachPassword, or clients send the other
	 * password.
	 */
	private boolean isPermitted(QuaraTixCall call) {
		if (call.clazz_ != null && ObjectServerAdminInterface.class.isAssignableFrom(call.clazz_)) {
			return adminPasswordManager_.isValid(call.password_, false);
		} else {
			return userPasswordManager_.isValid(call.password_, true);
		}
	}
	
	
	static void stopInstances() {
		synchronized(instances_) {
			// Iterates over a copy because stop() removes each server from instances_; the lock is
			// reentrant, so stop() can take it again.
			for(QuaraTixServer s : new ArrayList<>(instances_.values())) s.stop();
		}
	}
	
	
	private static String onHost() {
		try {
			// Used only in bind error messages; falls back to "" so the message can still be
			// built.
			return " on host " + InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			log_.error("Error reading the local host address", e);
			return "";
		}
	}
	
	
	private Object process(QuaraTixCall call) {
		try {
			// Checked before any lookup, so an unauthorized caller gets the same error whether or
			// not the subject exists.
			if (!isPermitted(call)) {
				log_.error("Attempt at unauthorized access (wrong or missing password).");
				return new ErrorBox(new QuaraTixAuthorizationException("Attempt at unauthorized access (wrong or missing password)."));
			}
			
			Class<?> c = call.clazz_;
			
			if (call.type_ == QuaraTixCall.Type.ATTACH_TO_SUBJECT) {
				// An explicit ID must exist for this interface; without an ID, whichever subject
				// comes first in HashMap order is chosen.
				if (call.subjectID_ != null) {
					if (existsSubject(call.subjectID_, c)) {
						log_.debug("Attaching to requested subject \"" + call.subjectID_ + "\" of class " + Reflection.getClassName(c) + ".");
						return call.subjectID_;
					}
				} else {
					String id = getSubjectID(c);
					
					if (id != null) {
						log_.debug("Attaching to arbitrary subject \"" + id + "\" of class " + Reflection.getClassName(c) + ".");
						return id;
					}
				}
				
				if (call.subjectID_ != null) {
					String msg = "Subject \"" + call.subjectID_ + "\" of " + call.clazz_ + ", requested for attachment, does not exist.";
					log_.error(msg);
					return new ErrorBox(new QuaraTixSubjectNotFoundException(msg));
				} else {
					String msg = "No subject of " + call.clazz_ + " available.";
					log_.error(msg);
					return new ErrorBox(new QuaraTixSubjectNotFoundException(msg));
				}
			} else if (call.type_ == QuaraTixCall.Type.CALL_SUBJECT) {
				if (call.subjectID_ != null) {
					Object subject = getSubject(call.subjectID_, c);
					
					if (subject == null) {
						String msg = "Access failed: Requested subject \"" + call.subjectID_ + "\" of class " + Reflection.getClassName(call.clazz_) + " does not exist.";
						log_.error(msg);
						return new ErrorBox(new QuaraTixSubjectNotFoundException(msg));
					}
					
					// Methods the interface declares are looked up there. Others, such as toString
					// or equals forwarded by the client proxy, fall back to Object.
					Method m = (Reflection.hasMethod(c, call.method_, call.parameterTypes_) ? c : Object.class).getMethod(call.method_, call.parameterTypes_);
					
					// Lets the invocation go through even when the interface is not publicly
					// accessible from here.
					m.setAccessible(true);
					
					return m.invoke(subject, call.parameters_);
				} else {
					return new ErrorBox(new QuaraTixBadRequestException("Unable to call instance method: no subject ID specified."));
				}
			} else {
				log_.error("Unknown request type: " + call.type_ + ".");
				return new ErrorBox(new QuaraTixBadRequestException("Unknown request type: " + call.type_ + "."));
			}
		} catch (InvocationTargetException e) {
			// Unwrapped so the client sees the subject's own exception rather than the reflection
			// wrapper. Errors are returned, not thrown, so they travel back as the reply.
			return new ErrorBox(e.getCause());
		} catch (Throwable e) {
			log_.error("Error processing QuaraTixCall.", e);
			return new ErrorBox(new QuaraTixRuntimeException("Error processing QuaraTixCall.", e));
		}
	}
	
	
	@Override
	protected Object handleRequest(Object request) {
		if (request instanceof QuaraTixCall) {
			return process((QuaraTixCall) request);
		} else {
			return new ErrorBox(new QuaraTixBadRequestException("Unable to handle request object of unknown type " + request.getClass().getName() + "."));
		}
	}

	
	/**
	 * Subjects are dropped before the base class finishes stopping.
	 */
	protected void afterStopping() {
		removeSubjects();
		super.afterStopping();
	}
	
	
	/**
	 * Provide an QuaraTix server on the given port.
	 * 
	 * @param port		The port to bind to or 0 to use any available port.
	 * @param name		The name to assign or null to use the default name
	 * 					which is port (string representation). If port is -1, then
	 * 					the name "LOCAL" is assigned.
	 * @param start		Indicates if the server should be automatically started.
	 * 
	 * Throws QuaraTixException if an QuaraTixServer instance with that name exists already.
	 * 
	 * @throws IOException if the binding does not succeed.
	 */
	public static final QuaraTixServer createInstance(int port, String name, boolean start) throws IOException, QuaraTixException {
		// Port 4711 gives "4711" and LOCAL gives "LOCAL"; port 0 gives "0", not the port actually
		// bound.
		if (name == null) name = port == LOCAL ? "LOCAL" : String.valueOf(port);
		
		if (getInstance(name) != null) throw new QuaraTixException("An QuaraTixServer named \"" + name + "\" exists already.");
		
		QuaraTixServer server;
		synchronized(instances_) {
			try {
				// Construction binds the port; a BindException is reported with the port and the
				// local host address.
				server = new QuaraTixServer(port, name);
			} catch (BindException e) {
				throw new QuaraTixException("Failed to bind QuaraTix service to " + (port == 0 ? "an arbitrary port" : "port " + port) + onHost() + ".", e);
			}
			
			instances_.put(name, server);
		}
		
		if (start) server.start();
		
		return server;
	}
	
	
	/**
	 * Provide an QuaraTix server on the given port. Automatically start the
	 * server.
	 * 
	 * Throws QuaraTixException if an QuaraTixServer instance with that name exists already.
	 */
	public static final QuaraTixServer createInstance(int port, String name) throws IOException, QuaraTixException {
		return createInstance(port, name, true);
	}
	
	
	/**
	 * Provide an QuaraTix server on the given port, auto start the server
	 * and assign the default name.
	 */
	public static final QuaraTixServer createInstance(int port) throws IOException, QuaraTixException {
		return createInstance(port, null, true);
	}
	
	
	public static final QuaraTixServer getInstance(String name) {
		synchronized(instances_) {
			return instances_.get(name);
		}
	}
	
	
	/**
	 * Accesses the first QuaraTixServer instance bound to the given port.
	 */
	public static final QuaraTixServer getInstance(int port) {
		synchronized(instances_) {
			for(QuaraTixServer s : instances_.values()) {
				// With several servers on one port, which one is returned depends on HashMap
				// order.
				if (s.port_ == port) return s;
			}
			
			return null;
		}
	}
	
	
	public static final Collection<QuaraTixServer> getInstances() {
		synchronized(instances_) {
			return instances_.values();
		}
	}
	
	
	public final void addUserPassword(String... pw) {
		// A null array is ignored; each element is passed to the manager as it is.
		if (pw != null) {
			for(String p : pw) {
				userPasswordManager_.addPassword(p);
			}
		}
	}
	
	
	public final boolean removeUserPassword(String pw) {
		return userPasswordManager_.remove(pw);
	}
	
	
	public final void removeUserPasswords() {
		userPasswordManager_.removePasswords();
	}
	
	
	public final void addAdminPassword(String... pw) {
		if (pw != null) {
			for(String p : pw) {
				adminPasswordManager_.addPassword(p);
			}
		}
	}
	
	
	public final boolean removeAdminPassword(String pw) {
		return adminPasswordManager_.remove(pw);
	}
	
	
	public final void removeAdminPasswords() {
		adminPasswordManager_.removePasswords();
	}
	
	
	/**
	 * Add the specified object as a server subject accessible for client applications
	 * by and under the specified interface class. Possible IDs: Any String you like;
	 * "*" is the default ID.
	 * 
	 * Also, multiple subjects can by added for a certain interface, meaning that clients
	 * handling several subjects can get them all to be used by different threads.
	 * 
	 * @param  subject		The subject to use for the specified interface.
	 * @param  id			Some ID for accessing the subject.
	 * @param  interfazes	The interface to use for accessing the subject or null
	 * 						to auto use all implemented interfaces available (except Serializable).
	 * 						Note: If specified, the specified interfaces must be actually
	 * 						implemented by the subject.
	 * 
	 * @exception QuaraTixException	if a subject of type interfaze with the specified ID
	 * 								exists already.
	 * @return		the subject ID
	 */
	public final String addSubject(Object subject, String id, Class<?>... interfazes) throws QuaraTixException {
		// With no interfaces given, every interface Reflection reports except Serializable is
		// used; explicit ones must be among those reported.
		if (interfazes == null || interfazes.length == 0) {
			Set<Class<?>> ifs = Reflection.getInterfaces(subject);
			
			ifs.remove(Serializable.class);
			
			if (ifs.isEmpty()) {
				throw new QuaraTixException("The object of type " + Reflection.getClassName(subject.getClass()) + " does not implement an interface. Could not add subject.");
			}
			
			interfazes = ifs.toArray(new Class<?>[ifs.size()]);
		} else {
			for(Class<?> interfaze : interfazes) {
				if (!(Reflection.getInterfaces(subject)).contains(interfaze)) {
					throw new QuaraTixException("The specified Class " + Reflection.getClassName(interfaze) + " is not an interface of object of type " + Reflection.getClassName(subject.getClass()) + ". Could not add subject.");
				}
			}
		}

		synchronized(class2Subjects_) {
			// The duplicate check and the insert hold the map's lock, so two adds with the same ID
			// and interface cannot both succeed.
			for(Class<?> interfaze : interfazes) {
				// Handle duplicates.
				if (existsSubject(id, interfaze)) throw new QuaraTixException("A subject of type " + Reflection.getClassName(interfaze) + " with ID " + id + " already exists.");
				
				Map<String, Object> map = class2Subjects_.get(interfaze);
				
				if (map == null) class2Subjects_.put(interfaze, map = new HashMap<String, Object>());
				
				map.put(id, subject);
			}
		}
		
		return id;
	}
	
	
	/**
	 * @see addSubject(Object subject, String id, Class interfaze)
	 * 
	 * Add with default ID of "*".
	 */
	public final String addSubject(Object subject, Class<?>... interfazes) throws QuaraTixException {
		return addSubject(subject, "*", interfazes);
	}
	
	
	/**
	 * @see addSubject(Object subject, String id, Class interfaze)
	 * 
	 * Add with default ID of "*" and interface derived from the implemented
	 * interfaces of subject.
	 */
	public final String addSubject(Object subject) throws QuaraTixException {
		return addSubject(subject, "*", (Class<?>[]) null);
	}
	
	
	/**
	 * Replaces an existing subject with the same interface and ID.
	 * If the specified subject does not exist, it will be added.
	 *
	 * Also see the doc of addSubject(Object subject, String id, Class interfaze).
	 */
	public final void replaceSubject(Object replacement, String id, Class<?>... interfazes) throws QuaraTixException {
		if (interfazes == null || interfazes.length == 0) {
			Set<Class<?>> ifs = Reflection.getInterfaces(replacement);
			
			ifs.remove(Serializable.class);
			
			if (ifs.isEmpty()) {
				throw new QuaraTixException("The object of type " + Reflection.getClassName(replacement.getClass()) + " does not implement an interface. Could not add subject.");
			}
			
			interfazes = ifs.toArray(new Class<?>[ifs.size()]);
		} else {
			for(Class<?> interfaze : interfazes) {
				if (!(Reflection.getInterfaces(replacement)).contains(interfaze)) {
					throw new QuaraTixException("The specified Class " + Reflection.getClassName(interfaze) + " is not an interface of object of type " + Reflection.getClassName(replacement.getClass()) + ". Could not add subject.");
				}
			}
		}

		synchronized(class2Subjects_) {
			for(Class<?> interfaze : interfazes) {
				// Unlike addSubject there is no duplicate check; put overwrites a subject with the
				// same ID.
				Map<String, Object> map = class2Subjects_.get(interfaze);
				if (map == null) class2Subjects_.put(interfaze, map = new HashMap<String, Object>());
				map.put(id, replacement);
			}
		}
	}


	/**
	 * This method requires the correct interface as subject cannot be uniquely
	 * identified for a given ID.
	 * 
	 * @return null if there exists no subject for the specified interface.
	 */
	public final Object getSubject(String id, Class<?> interfaze) {
		synchronized(class2Subjects_) {
			Map<String, Object> map = class2Subjects_.get(interfaze);
			
			if (map == null) return null;
			
			// A null ID picks an arbitrary subject; this relies on inner maps never being empty.
			if (id != null) return map.get(id);
			else return map.values().iterator().next();
		}
	}
	
	
	/**
	 * Get any subject of the specified interface.
	 * 
	 * @return null if there exists no subject for the specified interface.
	 */
	public final Object getSubject(Class<?> interfaze) {
		synchronized(class2Subjects_) {
			Map<String, Object> map = class2Subjects_.get(interfaze);
			
			return map != null ? map.values().iterator().next() : null;
		}
	}
	
	
	/**
	 * @return	list of all interfaces for which subjects are available
	 */
	public final List<Class<?>> getSubjectInterfaces() {
		return new LinkedList<>(class2Subjects_.keySet());
	}
	
	
	public final List<String> getSubjectIDs(Class<?> interfaze) {
		// A null interface returns IDs across all interfaces. Returned lists are fresh copies,
		// except the immutable empty list.
		if (interfaze == null) return getSubjectIDs();
		
		synchronized(class2Subjects_) {
			Map<String, Object> map = class2Subjects_.get(interfaze);
			
			if (map == null || map.isEmpty()) return Collections.emptyList();
			
			List<String> li = new ArrayList<>(map.size());
			li.addAll(map.keySet());
			
			return li;
		}
	}
	
	
	/**
	 * @return						null or the first found ID for the specified
	 * 								interface.
	 */
	public final String getSubjectID(Class<?> interfaze) {
		synchronized(class2Subjects_) {
			Map<String, Object> map = class2Subjects_.get(interfaze);
			return map != null && !map.isEmpty() ? map.keySet().iterator().next() : null;
		}
	}
	
	
	public final List<String> getSubjectIDs() {
		// An ID registered under several interfaces appears once per interface; the server's own
		// "this" shows up once for each of its interfaces.
		List<String> li = new ArrayList<>();
		
		synchronized(class2Subjects_) {
			for(Map.Entry<Class<?>, Map<String, Object>> me : class2Subjects_.entrySet()) {
				li.addAll(me.getValue().keySet());
			}
		}
		
		return li.isEmpty() ? Collections.<String>emptyList() : li;
	}
	
	
	public final boolean existsSubject(String id, Class<?> interfaze) {
		return getSubject(id, interfaze) != null;
	}
	
	
	public final boolean existsSubject(Class<?> interfaze) {
		// True when the key exists; since emptied inner maps are removed, that means at least one
		// subject.
		return class2Subjects_.containsKey(interfaze);
	}
	
	
	/**
	 * Remove the subject with the given id for the given interface.
	 * 
	 * @param id			May be null to remove all subjects of that interface.	
	 * 
	 * @return	true if a subject was actually removed, otherwise false. 
	 */
	public final boolean removeSubject(String id, Class<?> interfaze) {
		synchronized(class2Subjects_) {
			Map<String, Object> map = class2Subjects_.get(interfaze);
			
			if (map == null || map.size() == 0) return false;
			
			// Returns true whenever the interface had subjects, even if id was not among them.
			if (id != null) map.remove(id);
			else map.clear();
			
			// Dropping the emptied map keeps the non-empty rule that getSubject and existsSubject
			// rely on.
			if (map.size() == 0) class2Subjects_.remove(interfaze);
			
			return true;
		}
	}
	
	
	/**
	 * Remove all subjects for the given interface.
	 * 
	 * @return	true if the removal succeeded, false if there
	 * 			is no such subject.
	 */
	public final boolean removeSubjects(Class<?> interfaze) {
		return class2Subjects_.remove(interfaze) != null;
	}
	
	
	/**
	 * Delete all subjects for all interfaces. 
	 * 
	 * @return	true if the removal succeeded, false if
	 * 			no subjects exist.
	 */
	public final boolean removeSubjects() {
		if (class2Subjects_.size() == 0) return false;
		
		class2Subjects_.clear();
		
		return true;
	}
	
	
	/**
	 * @return true always
	 */
	public final boolean ping() {
		// Reaching this proves the connection works and the password was accepted.
		return true;
	}
	
	
	/**
	 * In contrast to the suspend model of other QuaraTix components, the QuaraTixServer
	 * must be recreated after dispose (i.e. stop).
	 */
	public final void start() throws IOException {
		// stop() removes the name from instances_, so a stopped server cannot be restarted and
		// must be created again.
		synchronized(instances_) {
			if (!instances_.containsKey(name_)) throw new IllegalStateException("Cannot start client, client has been destroyed.");
		}
		
		super.start();
	}

	
	public final void stop() {
		// Deregistered only after super.stop(); the name is then free for a new server.
		super.stop();
		
		synchronized(instances_) {
			instances_.remove(name_);
		}
	}


	public String toString() {
		return "QuaraTixServer \"" + name_ + "\" (" + (port_ == LOCAL ? "local" : "port=" + port_) + ")";
	}
}
