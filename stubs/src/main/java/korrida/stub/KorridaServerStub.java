/*
 * Stand-in for the Korrida server (the maker's backend, not in this repository): a QuaraTixServer
 * offering the KorridaServiceIF and the localization bundles (ResourceBundleSource) that the client
 * connects to, and the HTTP endpoint for the correction and overview pages. Data is kept in memory only.
 *
 * Run: mvn -B -q compile exec:java -Dexec.mainClass=korrida.stub.KorridaServerStub
 * Settings: korrida-server-stub.json (file in the working folder, else the resource).
 */
package korrida.stub;

import com.joconner.i18n.Utf8ResourceBundleControl;

import de.ixmedor.util.config.Props;
import de.ixmedor.util.localize.ResourceBundleDirectorySource;

import java.io.File;
import java.io.IOException;

import net.quaratix.QuaraTixServer;
import net.quaratix.exception.QuaraTixException;

public class KorridaServerStub {
	private static QuaraTixServer quaratix_;
	private static PageServer pages_;
	private static KorridaServiceStub service_;

	private static Props settings() throws IOException {
		return Props.builder().loadFileOrResource("korrida-server-stub.json").build();
	}

	private static synchronized void start(int quaratixPort, int httpPort, File bundleFolder, boolean daemon) throws IOException, QuaraTixException {
		if (quaratix_ != null) throw new IllegalStateException("The Korrida server stand-in runs already.");
		if (!bundleFolder.isDirectory()) System.err.println("Warning: bundle folder " + bundleFolder.getAbsolutePath() + " does not exist.");
		// the page URLs name the HTTP port, so it is bound first
		PageServer pages = new PageServer(httpPort);
		KorridaServiceStub service = new KorridaServiceStub(settings(), pages.getPort());
		pages.start(service);
		pages_ = pages;
		service_ = service;
		try {
			quaratix_ = QuaraTixServer.createInstance(quaratixPort, null, false);
			quaratix_.setDaemon(daemon);
			quaratix_.addSubject(service);
			quaratix_.addSubject(new ResourceBundleDirectorySource(bundleFolder, new Utf8ResourceBundleControl(false)));
			quaratix_.start();
		} catch (IOException | QuaraTixException | RuntimeException e) {
			stop();
			throw e;
		}
	}

	/**
	 * Starts the stand-in in this JVM (for tests); port 0 takes a free port.
	 *
	 * @param quaratixPort  port of the QuaraTix service
	 * @param httpPort      port of the correction and overview pages
	 * @param bundleFolder  folder holding the localizables bundles
	 */
	public static void start(int quaratixPort, int httpPort, File bundleFolder) throws IOException, QuaraTixException {
		start(quaratixPort, httpPort, bundleFolder, true);
	}

	/** Stops a started stand-in; its data are gone. */
	public static synchronized void stop() {
		if (quaratix_ != null) quaratix_.stop();
		if (pages_ != null) pages_.stop();
		quaratix_ = null;
		pages_ = null;
		service_ = null;
	}

	public static synchronized int getQuaraTixPort() {
		return quaratix_.getPort();
	}

	public static synchronized int getHttpPort() {
		return pages_.getPort();
	}

	/** For tests only: lets licence purchases count as paid (billing answers unpaid otherwise). */
	public static synchronized void setPaid(boolean paid) {
		service_.paid_ = paid;
	}

	public static void main(String[] args) throws IOException, QuaraTixException {
		Props p = settings();
		start(p.get("quaratix-port", 8082), p.get("http-port", 8083), new File(p.get("bundle-folder", "src/main/resources")), false);
		System.out.println("Korrida server stand-in: QuaraTix on port " + getQuaraTixPort() + ", pages on http://localhost:" + getHttpPort()
				+ "/, bundles from " + new File(p.get("bundle-folder", "src/main/resources")).getAbsolutePath() + ". Stop with Ctrl-C.");
	}
}
