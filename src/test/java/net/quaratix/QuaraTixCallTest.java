/*
 * Runs a QuaraTix server and client in one JVM over loopback and checks remote calls through the
 * client's proxies. The server publishes a Greeter implementation. Before each test a fresh server
 * takes a free port and a client connects to it, and both are stopped afterwards. The tests cover
 * return values, freeing the port on stop, a checked exception reaching the caller, and user
 * versus admin passwords. They also cover an address set before the client starts and stopping all
 * server instances.
 */
package net.quaratix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.quaratix.base.ObjectServerAdminInterface;
import net.quaratix.exception.QuaraTixException;
import net.quaratix.exception.QuaraTixRuntimeException;

class QuaraTixCallTest {

	public interface Greeter {
		String greet(String name);
		String open(String file) throws FileNotFoundException;
	}

	public static class GreeterImpl implements Greeter {
		/**
		 * Counts calls to open, so a test can see how often the implementation really ran.
		 */
		final AtomicInteger opens_ = new AtomicInteger();

		public String greet(String name) {
			return "Hello " + name;
		}

		public String open(String file) throws FileNotFoundException {
			opens_.incrementAndGet();
			throw new FileNotFoundException(file);
		}
	}

	private QuaraTixServer server_;
	private QuaraTixClient client_;
	private final GreeterImpl greeter_ = new GreeterImpl();

	@BeforeEach
	void connect() throws Exception {
		// Port 0 lets the server take a free port, read back with getPort. The name test-server is
		// later looked up through getInstance.
		server_ = QuaraTixServer.createInstance(0, "test-server");
		server_.addSubject(greeter_);
		client_ = QuaraTixClient.createInstance("localhost", server_.getPort(), "test-client");
	}

	@AfterEach
	void disconnect() {
		// Some tests have already stopped client and server, so stop must tolerate a second call
		// here.
		client_.stop();
		server_.stop();
	}

	@Test
	void callOverLoopbackReturnsValueAndStopFreesThePort() throws Exception {
		assertEquals("Hello World", client_.getProxyFor(Greeter.class).greet("World"));
		client_.stop();
		server_.stop();
		// Binding a new ServerSocket on the same port succeeds only once the server has released
		// it. The loop retries every 100 ms and rethrows the bind failure after 10 seconds.
		long until = System.currentTimeMillis() + 10000;
		while (true) {
			try (ServerSocket s = new ServerSocket(server_.getPort())) {
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > until) throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	void checkedExceptionReachesCallerOnce() throws Exception {
		Greeter g = client_.getProxyFor(Greeter.class);
		FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> g.open("missing.txt"));
		assertEquals("missing.txt", e.getMessage());
		// A count of one shows the failed call was not repeated before its exception reached the
		// caller.
		assertEquals(1, greeter_.opens_.get());
	}

	@Test
	void userPasswordReachesNoAdminMethod() throws Exception {
		server_.addUserPassword("user");
		server_.addAdminPassword("admin");
		client_.setUserPassword("user");
		assertEquals("Hello World", client_.getProxyFor(Greeter.class).greet("World"));
		QuaraTixServerUserInterface user = client_.getServerUserProxy();
		// Calls an admin interface method through the user proxy's invocation handler, so the
		// refusal cannot come from the proxy's Java type.
		assertThrows(QuaraTixRuntimeException.class, () -> Proxy.getInvocationHandler(user).invoke(user, QuaraTixServerAdminInterface.class.getMethod("ping"), null));
		// With only the user password set, asking for a proxy of ObjectServerAdminInterface fails
		// with the checked QuaraTixException.
		assertThrows(QuaraTixException.class, () -> client_.getProxyFor(ObjectServerAdminInterface.class));
		client_.setAdminPassword("admin");
		assertTrue(client_.getServerAdminProxy().ping());
	}

	@Test
	void serverAddressSetBeforeStartIsUsed() throws Exception {
		// The trailing false leaves the client unstarted, so port 1 is only a placeholder until
		// setServerAddress replaces it before start.
		QuaraTixClient late = QuaraTixClient.createInstance("localhost", 1, "late-client", false);
		try {
			late.setServerAddress("localhost", server_.getPort());
			late.start();
			assertEquals("Hello late", late.getProxyFor(Greeter.class).greet("late"));
		} finally {
			late.stop();
		}
	}

	@Test
	void stopInstancesStopsEveryServer() throws Exception {
		// The second server is not held by the test; stopInstances must reach it, and getInstance
		// must then find neither name.
		QuaraTixServer.createInstance(0, "other-server");
		QuaraTixServer.stopInstances();
		assertNull(QuaraTixServer.getInstance("test-server"));
		assertNull(QuaraTixServer.getInstance("other-server"));
	}
}
