/*
 * Checks that texts delivered by the service override the client's own bundled texts once a user
 * has signed in. The client is given copies of its own localizables bundles, each with two extra
 * keys appended, as the served bundles. Before sign-in the extra key is unknown; after sign-in it
 * resolves, and the work window's first menu shows the served title instead of the client's own.
 */
package de.obvenor.korrida.client;

import static de.obvenor.korrida.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixmedor.util.localize.Localizer;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javafx.scene.Scene;
import javafx.scene.control.MenuBar;

import org.junit.jupiter.api.Test;

/** Once connected, the client takes its texts from the service's bundles before its own. */
class ServiceTextsTest {

	@Test
	void textsFromTheServiceComeBeforeTheClientsOwn() throws Exception {
		Path bundles = Files.createTempDirectory("served-bundles");
		try (DirectoryStream<Path> own = Files.newDirectoryStream(Path.of("src/main/resources"), "localizables*.properties")) {
			for (Path p : own)
				Files.writeString(Files.copy(p, bundles.resolve(p.getFileName())), "\nMenu_File=Served file\nServedOnly=Only the service has me\n", StandardOpenOption.APPEND);
		}
		KorridaClient c = client(bundles.toFile());
		// The served bundles are not in use before sign-in, so the key that only they hold is
		// still unknown here.
		assertFalse(Localizer.containsKey("ServedOnly"));
		String own = Localizer.localize("Menu_File");

		signInNewUser("Reader1", "secret1");
		assertEquals("Only the service has me", Localizer.localize("ServedOnly"));
		Scene ws = field(c, "workScene_");
		String file = fx(() -> ((MenuBar) ws.getRoot().getChildrenUnmodifiable().get(0)).getMenus().get(0).getText());
		assertEquals("Served file", file);
		assertNotEquals(own, file);
	}
}
