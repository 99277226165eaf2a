/*
 * Tests Localizer: its static preparation when the class is loaded anew, switching to a remote
 * bundle source, the fallback from country to language to base bundle, and locale change handlers.
 * Remote sources take effect asynchronously, so useRemote polls until the source object changes.
 * Tests that load a fresh copy of the class reach it only by reflection, because that copy is a
 * different class from the one imported here.
 */
package de.ixmedor.util.localize;

import static org.junit.jupiter.api.Assertions.*;

import com.joconner.i18n.Utf8ResourceBundleControl;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalizerTest {

	/** Adds a remote source the way the client does and waits until the Localizer uses it. */
	private static void useRemote(Path dir) throws Exception {
		// The source seen before is the baseline: the loop ends once getResourceBundleSource
		// returns another object, or after at most 1000 × 10 ms, about 10 seconds.
		ResourceBundleSource before = Localizer.getResourceBundleSource();
		Localizer.addRemoteSource(new ResourceBundleRemoteSource(new ResourceBundleDirectorySource(dir.toFile(), new Utf8ResourceBundleControl(false)), true));
		for (int i = 0; i < 1000 && Localizer.getResourceBundleSource() == before; i++)
			Thread.sleep(10);
	}

	/** Loads the Localizer class anew, so its first call comes while its preparation is still running. */
	private static Class<?> freshLocalizer() throws Exception {
		// Rebuilding the class path as URLs under a loader whose parent is the platform loader
		// makes Localizer be defined again instead of delegated to the application loader, so its
		// static initialization runs anew.
		String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[cp.length];
		for (int i = 0; i < cp.length; i++)
			urls[i] = new File(cp[i]).toURI().toURL();
		return new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()).loadClass(Localizer.class.getName());
	}

	@Test
	void formatRightAfterLoadingWaitsForThePreparation() throws Exception {
		Class<?> c = freshLocalizer();
		// format(double) is called right after loading, so it has to wait for the preparation
		// instead of using a half-set locale.
		Object s = c.getMethod("format", double.class).invoke(null, 2.5);
		// The expected text comes from the locale the fresh class reports, so the check holds
		// whatever the JVM's default locale is.
		assertEquals(NumberFormat.getInstance((Locale) c.getMethod("getLocale").invoke(null)).format(2.5), s);
	}

	@Test
	void localeSetRightAfterLoadingStays() throws Exception {
		Class<?> c = freshLocalizer();
		// Setting the locale right after loading must not be overwritten once the preparation
		// finishes.
		c.getMethod("setLocale", Locale.class).invoke(null, new Locale("de", "AT"));
		assertEquals(new Locale("de", "AT"), c.getMethod("getLocale").invoke(null));
	}

	@Test
	void remoteTextsFollowTheLocaleAndFallBack(@TempDir Path texts, @TempDir Path none) throws Exception {
		// The three bundles form the chain base, de, de_AT: TstBase sits only in the base bundle,
		// and TstLines only in de, with an escaped \n that properties parsing turns into a
		// newline.
		Files.writeString(texts.resolve("localizables.properties"), "TstHello=Hi\nTstBase=Grundtext\n");
		Files.writeString(texts.resolve("localizables_de.properties"), "TstHello=Hallo\nTstLines=eins\\nzwei\n");
		Files.writeString(texts.resolve("localizables_de_AT.properties"), "TstHello=Grüß Gott\n");
		Locale before = Localizer.getLocale();
		List<Locale> changes = new ArrayList<>();
		// The handler records the locale current at each change, so the list shows the order of
		// the changes.
		Localizer.addLocaleChangeHandler(() -> changes.add(Localizer.getLocale()));
		useRemote(texts);
		try {
			Localizer.setLocale("de", "AT");
			assertEquals("Grüß Gott", Localizer.localize("TstHello"));
			assertEquals("Grundtext", Localizer.localize("TstBase"));  // inherited from the base bundle
			assertEquals("eins\nzwei", Localizer.localize("TstLines"));
			// A missing key comes back as the key itself, or as the given default on the next
			// line.
			assertEquals("TstMissing", Localizer.localize("TstMissing"));
			assertEquals("-", Localizer.localize("TstMissing", "-"));
			assertTrue(Localizer.containsKey("TstHello"));
			assertFalse(Localizer.containsKey("TstMissing"));
			// 12.5 becomes "12,50" under de_AT: comma as decimal separator and two fraction
			// digits.
			assertEquals("12,50", Localizer.formatAsMoney(12.5));

			// no bundle for the country: the language's bundle is used
			Localizer.setLocale(new Locale("de", "CH"));
			assertEquals("Hallo", Localizer.localize("TstHello"));
			assertEquals("Grüß Gott", Localizer.localize("TstHello", new Locale("de", "AT")));
			Localizer.setLocale(new Locale("de", "CH"));
			// Setting de_CH a second time adds nothing to the list, so only a change to a
			// different locale reaches the handlers.
			assertEquals(List.of(new Locale("de", "AT"), new Locale("de", "CH")), changes);
		}
		finally {
			useRemote(none);  // an empty remote source leaves the class path bundles in charge again
			Localizer.setLocale(before);
		}
	}
}
