/*
 * Drives the real client through ClientHarness: start and login window, sign-in without the
 * service, registration, sign-in with saved defaults, logout and exit. The tests share one client
 * and its windows, so state carries over in the order set by @Order: test 4 types only a wrong
 * password and relies on register having filled the sign-in pane with the new name. The collect,
 * menuItem and showsWorkScene helpers read the window's texts, pick items of the first menu and
 * tell whether the work scene is showing.
 */
package de.obvenor.korrida.client;

import static de.obvenor.korrida.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixmedor.util.localize.Localizer;
import de.obvenor.javafx.utils.KeyValuePane;
import de.obvenor.korrida.client.loginscene.LoginController;
import de.obvenor.korrida.common.KorridaServiceIF;
import de.obvenor.korrida.common.exceptions.UserNotLoggedInException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

import korrida.stub.KorridaServerStub;

import net.quaratix.QuaraTixClient;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The client's start, register, sign in, log out and exit (exit last: it ends JavaFX). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginJobsTest {

	/**
	 * Unlike ClientHarness.collectTexts this takes the prompt text of input fields and the titles
	 * of tabs, and each check runs on its own, so a node can add more than one text.
	 */
	private static void collect(Node n, List<String> texts) {
		if (n instanceof Labeled) texts.add(((Labeled) n).getText());
		if (n instanceof Text) texts.add(((Text) n).getText());
		if (n instanceof TextInputControl) texts.add(((TextInputControl) n).getPromptText());
		if (n instanceof TabPane) for (Tab t : ((TabPane) n).getTabs()) texts.add(t.getText());
		if (n instanceof Parent) for (Node c : ((Parent) n).getChildrenUnmodifiable()) collect(c, texts);
	}

	private static Runnable menuItem(KorridaClient c, int item) throws Exception {
		Scene ws = field(c, "workScene_");
		// The menu bar is taken to be the first child of the work scene's root, and the first menu
		// to hold Log out at index 0 and Exit at index 1.
		MenuBar mb = (MenuBar) ws.getRoot().getChildrenUnmodifiable().get(0);
		MenuItem mi = mb.getMenus().get(0).getItems().get(item);   // File: Log out, Exit
		// Returns the item's fire action so the caller can run it on the JavaFX thread through
		// fxRun.
		return mi::fire;
	}

	private static boolean showsWorkScene(KorridaClient c) {
		// A field that cannot be read counts as the work scene not showing, so waitFor simply
		// keeps polling.
		try { return stage().getScene() == field(c, "workScene_"); } catch (ReflectiveOperationException e) { return false; }
	}

	@Test @Order(1)
	void startShowsLocalizedLoginWindowAndEnablesButtonsOnValidFields() throws Exception {
		KorridaClient c = client();
		// The lazy group takes the text of the first <version> element in pom.xml.
		Matcher m = Pattern.compile("<version>(.*?)</version>").matcher(Files.readString(Path.of("pom.xml")));
		assertTrue(m.find());
		String version = m.group(1);
		assertEquals(version, KorridaClient.getVersion());
		assertEquals("Korrida " + version, fx(() -> stage().getTitle()));

		LoginController lc = field(c, "loginController_");
		Parent root = fx(() -> stage().getScene().getRoot());
		List<String> texts = new ArrayList<>();
		fxRun(() -> collect(root, texts));
		// Slogan and version line are one text, separated by an empty line.
		assertTrue(texts.contains(Localizer.localize("KorridaSlogan") + "\n\n" + MessageFormat.format(Localizer.localize("VersionWithNumber"), version)), texts.toString());
		TabPane tabs = field(lc, "_workTabs");
		assertEquals(List.of(Localizer.localize("Button_Sign_in"), Localizer.localize("Button_Register")), fx(() -> tabs.getTabs().stream().map(Tab::getText).toList()));
		// The pattern catches untranslated keys: anything with an underscore such as
		// "Button_Register", or camel case such as "KorridaSlogan", while a word like "Name"
		// passes.
		for (String t : texts)
			assertFalse(t != null && t.matches("\\w*_\\w*|[A-Z][a-z]+[A-Z]\\w*"), "raw key: " + t);
		// A width above zero shows that the image in the first child of the root has actually
		// loaded.
		assertTrue(fx(() -> ((ImageView) root.getChildrenUnmodifiable().get(0)).getImage().getWidth() > 0));

		KeyValuePane sp = field(lc, "_signInPane"), rp = field(lc, "_registerPane");
		Button sb = field(lc, "_signInButton"), rb = field(lc, "_registerButton");
		// Both buttons stay disabled until their panes are valid; the sign-in pane needs a name
		// and a password.
		assertTrue(sb.isDisabled() && rb.isDisabled());
		type(sp, "Name", "somebody");
		assertTrue(sb.isDisabled());
		type(sp, "Password", "x");
		assertFalse(sb.isDisabled());

		type(rp, "Name", "ab");
		type(rp, "Password", "secret1");
		type(rp, "PasswordRepeat", "secret1");
		type(rp, "EMailAddress", "ab@example.org");
		// The traced rules: a name of 3 to 20 letters or digits, so "ab", "a_bc" and a name of 21
		// fail, equal passwords, a valid e-mail address, and a password longer than 5, since
		// "secret1" with 7 passes and "short" does not.
		assertTrue(rb.isDisabled(), "name of 2");
		type(rp, "Name", "abc");
		assertFalse(rb.isDisabled(), "name of 3");
		type(rp, "Name", "a_bc");
		assertTrue(rb.isDisabled(), "not a letter or digit");
		type(rp, "Name", "a2345678901234567890");
		assertFalse(rb.isDisabled(), "name of 20");
		type(rp, "Name", "a23456789012345678901");
		assertTrue(rb.isDisabled(), "name of 21");
		type(rp, "Name", "abc");
		type(rp, "PasswordRepeat", "secret2");
		assertTrue(rb.isDisabled(), "repeat differs");
		type(rp, "PasswordRepeat", "secret1");
		assertFalse(rb.isDisabled());
		type(rp, "EMailAddress", "ab@");
		assertTrue(rb.isDisabled(), "e-mail");
		type(rp, "EMailAddress", "ab@example.org");
		type(rp, "Password", "short");
		type(rp, "PasswordRepeat", "short");
		assertTrue(rb.isDisabled(), "password of 5");
	}

	@Test @Order(2)
	void signInWithoutServiceShowsLocalizedFailure() throws Exception {
		KorridaClient c = client();
		int port = KorridaServerStub.getQuaraTixPort();
		// The port is kept so the service can come back on it, because the client's settings point
		// at that port.
		KorridaServerStub.stop();
		LoginController lc = field(c, "loginController_");
		type(field(lc, "_signInPane"), "Name", "somebody");
		type(field(lc, "_signInPane"), "Password", "secret1");
		// Firing runs later on the JavaFX thread because the action shows a modal dialog and does
		// not return until it closes; answerDialog closes it from the test thread.
		later(((Button) field(lc, "_signInButton"))::fire);
		String answer = answerDialog();
		// the service comes back on its port before the next sign-in
		KorridaServerStub.start(port, 0, new File("src/main/resources"));
		assertTrue(answer.startsWith(Localizer.localize("FailedEstablishConnectionToServiceTitle")), answer);
		assertTrue(answer.contains(Localizer.localize("FailedEstablishConnectionToServiceText")), answer);
	}

	/** Registers through the register tab as the user does; returns the dialog's title and texts. */
	private static String register(LoginController lc, String name, String pw) throws Exception {
		KeyValuePane rp = field(lc, "_registerPane");
		type(rp, "Name", name);
		type(rp, "Password", pw);
		type(rp, "PasswordRepeat", pw);
		type(rp, "EMailAddress", name + "@example.org");
		Button rb = field(lc, "_registerButton");
		later(rb::fire);
		return answerDialog();
	}

	@Test @Order(3)
	void registerFillsSignInAndRefusesATakenName() throws Exception {
		LoginController lc = field(client(), "loginController_");
		// answerDialog puts the dialog's title first, so the title is checked with startsWith and
		// the text with contains.
		String answer = register(lc, "Newbie1", "secret1");
		assertTrue(answer.startsWith(Localizer.localize("UserRegisteredTitle")), answer);
		assertTrue(answer.contains(MessageFormat.format(Localizer.localize("UserRegisteredText"), "Newbie1", "Newbie1@example.org")), answer);

		TabPane tabs = field(lc, "_workTabs");
		Button sb = field(lc, "_signInButton");
		// read on the JavaFX thread: the register action goes on once its dialog has closed
		assertEquals(List.of(0, "Newbie1", "secret1", false), fx(() -> List.of(tabs.getSelectionModel().getSelectedIndex(), lc.getLoginUserName(), lc.getLoginPassword(), sb.isDisabled())));

		Button rb = field(lc, "_registerButton");
		// The register pane still holds Newbie1, so firing again asks for a name that is now
		// taken.
		later(rb::fire);
		answer = answerDialog();
		assertTrue(answer.contains(MessageFormat.format(Localizer.localize("UserExistsAlreadyChooseOther"), "Newbie1")), answer);
	}

	@Test @Order(4)
	void signInSavesMissingDefaultsAndShowsProjects() throws Exception {
		KorridaClient c = client();
		LoginController lc = field(c, "loginController_");
		// Registering also fills the sign-in pane with Signer1 and secret1, which the steps below
		// build on.
		register(lc, "Signer1", "secret1");
		KorridaServiceIF s = field(c, "service_");
		// Signing in directly through the service shows which settings a new user lacks before the
		// client's sign-in has saved any.
		JSONObject u = new JSONObject(s.loginUser("Signer1", "secret1", "en", KorridaClient.getVersion())).getJSONObject("user");
		for (String k : new String[] {"zone", "customerLocale", "customerZone", "commentHolder", "pagePresentation"})
			assertFalse(u.has(k), k);
		s.saveNewProject(u.getInt("id"), new JSONObject().put("name", "Alpha").toString(), u.getString("loginToken"));
		// Logging out here ends that session, so the client's own sign-in below starts fresh and
		// finds exactly one project.
		s.logoutUser(u.getInt("id"), u.getString("loginToken"));

		KeyValuePane sp = field(lc, "_signInPane");
		Button sb = field(lc, "_signInButton");
		// Only the password is changed; the name Signer1 is still there from registration.
		type(sp, "Password", "wrong12");
		later(sb::fire);
		String answer = answerDialog();
		assertTrue(answer.startsWith(Localizer.localize("ErrorLoggingIn")), answer);
		assertTrue(answer.contains(MessageFormat.format(Localizer.localize("WrongPasswordException"), "Signer1")), answer);
		// The password stays wrong, but an unknown name is reported as UserNotFoundException
		// instead of a wrong password.
		type(sp, "Name", "Nobody1");
		later(sb::fire);
		answer = answerDialog();
		assertTrue(answer.contains(MessageFormat.format(Localizer.localize("UserNotFoundException"), "Nobody1")), answer);
		assertFalse(showsWorkScene(c));

		type(sp, "Name", "Signer1");
		type(sp, "Password", "secret1");
		later(sb::fire);
		waitFor(() -> showsWorkScene(c));
		// The list is read on the JavaFX thread because the work scene fills it there.
		Object projects = fx(() -> ((ListView<?>) field(field(c, "projectsController_"), "projectListView_")).getItems().stream().map(p -> ((CProject) p).getName()).toList());
		assertEquals(List.of("Alpha"), projects);

		// what the service now holds (signing in anew ends the client's session)
		u = new JSONObject(s.loginUser("Signer1", "secret1", "en", KorridaClient.getVersion())).getJSONObject("user");
		// The defaults the client saved on sign-in equal its current locale and zone, the preset
		// comment holder text and "VisualizeSansNavi".
		assertEquals(Localizer.getLocale().toString(), u.getString("locale"));
		assertEquals(Localizer.getZone().toString(), u.getString("zone"));
		assertEquals(Localizer.getLocale().toString(), u.getString("customerLocale"));
		assertEquals(Localizer.getZone().toString(), u.getString("customerZone"));
		assertEquals(Localizer.localize("CommentHolderPresetValue"), u.getString("commentHolder"));
		assertEquals("VisualizeSansNavi", u.getString("pagePresentation"));
	}

	@Test @Order(12)
	void logOutReturnsToLoginWindowAndEndsTheSession() throws Exception {
		KorridaClient c = client();
		// signInNewUser logs out a user still signed in from earlier tests before registering.
		CUser u = signInNewUser("Leaver1", "secret1");
		KorridaServiceIF s = field(c, "service_");
		fxRun(menuItem(c, 0));
		assertSame(field(c, "loginScene_"), stage().getScene());
		// The old token is refused, so logging out ended the session on the service and not just
		// in the window.
		assertThrows(UserNotLoggedInException.class, () -> s.getAllProjectsOfUser(u.getID(), u.getLoginToken()));
	}

	@Test @Order(13)
	void exitLogsOutAndStopsTheClient() throws Exception {
		KorridaClient c = client();
		CUser u = signInNewUser("Exiter1", "secret1");
		fxRun(menuItem(c, 1));
		// Exit is done once no thread named "JavaFX Application Thread" is left.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("JavaFX Application Thread")));
		// The client's QuaraTixClient instance is gone after exit, so a separate instance named
		// "check" is made to ask the service.
		assertNull(QuaraTixClient.getInstance("OCSelot4Korrida"));
		QuaraTixClient check = QuaraTixClient.createInstance("localhost", KorridaServerStub.getQuaraTixPort(), "check", true);
		try {
			KorridaServiceIF s = check.getProxyFor(KorridaServiceIF.class);
			assertThrows(UserNotLoggedInException.class, () -> s.getAllProjectsOfUser(u.getID(), u.getLoginToken()));
		} finally {
			// Stopped in finally so the extra connection does not outlive a failed assertion.
			check.stop();
		}
	}
}
