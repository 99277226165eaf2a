/*
 * Drives the signed-in work window's menu to open the user options, user account, licence
 * purchase, help and about dialogs, and checks both what they show and what the service keeps
 * afterwards. The helpers find a menu item by the start of its localized label and fire it without
 * blocking. They then poll the open windows for the newest DialogPane not already known, so
 * message boxes stacked over a dialog can be read and closed one after another. Option and account
 * changes are verified by signing in again. The purchase test switches the stub's paid flag and
 * resets it in a finally block, and the options test restores the locale and zone it changed.
 */
package de.obvenor.korrida.client;

import static de.obvenor.korrida.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixmedor.util.localize.Localizer;
import de.obvenor.javafx.utils.HTMLWindow;
import de.obvenor.javafx.utils.KeyValuePane;
import de.obvenor.korrida.client.corrstyle.CorrStyleManager;
import de.obvenor.korrida.client.workscene.BuyerType;
import de.obvenor.korrida.common.KorridaServiceIF;
import de.obvenor.korrida.common.LicensePortion;
import de.obvenor.korrida.common.exceptions.WrongPasswordException;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import korrida.stub.KorridaServerStub;

import org.junit.jupiter.api.Test;

/** User options, user account, licence, help and about, through the work window's menu. */
class UserDialogsJobTest {
	/** The work window's menu bar. */
	private static MenuBar menuBar() throws Exception {
		Scene ws = field(client(), "workScene_");
		// Assumes the work scene's root is a VBox whose first child is the menu bar; a different
		// layout of that scene breaks every helper here.
		return (MenuBar) ((VBox) ws.getRoot()).getChildren().get(0);
	}

	/** Fires the menu item of the given key without waiting (it may open a modal dialog). */
	private static void fire(String key) throws Exception {
		MenuItem mi = fx(() -> {
			for (Menu m : menuBar().getMenus())
				for (MenuItem i : m.getItems())
					if (i.getText().startsWith(Localizer.localize("MenuItem_" + key)))
						return i;
			// A null result makes the assertion below fail with the key as its message.
			return null;
		});
		assertNotNull(mi, key);
		later(mi::fire);
	}

	/** Waits for the newest showing dialog other than the given ones. */
	private static DialogPane dialog(DialogPane... not) throws Exception {
		// A one-element array lets the polling lambda hand the found pane back out.
		DialogPane[] dp = new DialogPane[1];
		waitFor(() -> {
			try {
				return (dp[0] = fx(() -> {
					DialogPane found = null;
					// The loop keeps the last match, so with several dialogs open the one latest
					// in the window list wins; excluding known panes lets a caller skip a dialog
					// it already holds and reach the message box shown over it.
					for (Window w : Window.getWindows())
						if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane d && !Arrays.asList(not).contains(d))
							found = d;
					return found;
				})) != null;
			} catch (Exception e) {
				// A failure while looking counts as not yet found, so the polling goes on.
				return false;
			}
		});
		return dp[0];
	}

	/** The dialog's title and texts. */
	private static String texts(DialogPane dp) throws Exception {
		return fx(() -> {
			// The window title comes first, so callers can check the title with startsWith or by
			// reading the first line.
			List<String> texts = new ArrayList<>(List.of(((Stage) dp.getScene().getWindow()).getTitle()));
			collectTexts(dp, texts);
			return String.join("\n", texts);
		});
	}

	private static Window window(DialogPane dp) throws Exception {
		return fx(() -> dp.getScene().getWindow());
	}

	/** Presses a button of the dialog without waiting (the first one when null). */
	private static void press(DialogPane dp, ButtonType bt) throws Exception {
		// With null the pane's first button type is used, for example the single OK of a message
		// box.
		Button b = fx(() -> (Button) dp.lookupButton(bt != null ? bt : dp.getButtonTypes().get(0)));
		later(b::fire);
	}

	/** Texts of the newest dialog other than the given one, which is then closed with the given button. */
	private static String answer(DialogPane over, ButtonType bt) throws Exception {
		DialogPane a = dialog(over);
		// The window is taken before the button is pressed, so that its closing can be awaited
		// afterwards.
		Window w = window(a);
		String t = texts(a);
		press(a, bt);
		// Waiting for the close keeps the next dialog() call from finding this same box again.
		waitFor(() -> !w.isShowing());
		return t;
	}

	@Test
	void userOptionsReLocalizeAndAreSaved() throws Exception {
		signInNewUser("optuser", "secret1");
		Locale loc0 = fx(Localizer::getLocale);
		ZoneId zone0 = fx(Localizer::getZone);
		try {
			// Picks a correction style other than the default, so that the saved value shows a
			// real change.
			String style = CorrStyleManager.getDefaultStyle().getName().equals("Marker") ? "Classic" : "Marker";
			fire("UserOptions");
			DialogPane dp = dialog();
			KeyValuePane kvp = (KeyValuePane) dp.getContent();
			Window w = window(dp);
			// Pairs of field key and value; both the user's own and the customer's locale and zone
			// are changed, each given as separate language/country and region/place parts.
			type(kvp, "LocaleLanguage", "Deutsch", "LocaleCountry", Locale.GERMANY, "ZoneRegion", "Asia", "ZonePlace", "Tokyo",
				"PagePresentation", "Source", "StandardPageSize", "1800", "CustomerLocaleLanguage", "English", "CustomerLocaleCountry", Locale.UK,
				"CustomerZoneRegion", "America", "CustomerZonePlace", "New_York", "CorrectionStyle", style, "CommentHolder", "KX");
			press(dp, ButtonType.OK);
			waitFor(() -> !w.isShowing());
			// the GUI speaks German now
			assertEquals("Einstellungen", fx(() -> menuBar().getMenus().get(1).getText()));

			// the service holds the options: they come back at the next sign-in
			CUser u = signIn("optuser", "secret1");
			assertEquals(Locale.GERMANY, u.getLocale());
			assertEquals(ZoneId.of("Asia/Tokyo"), u.getZone());
			assertEquals("Source", u.getPagePresentation());
			assertEquals(1800, u.getStandardPageSize());
			assertEquals(Locale.UK, u.getCustomerLocale());
			assertEquals(ZoneId.of("America/New_York"), u.getCustomerZone());
			assertEquals(style, u.getCorrectionStyle());
			assertEquals("KX", u.getCommentHolder());
			// The locale is still German after the new sign-in, because it comes from the stored
			// options.
			assertEquals(Locale.GERMANY, fx(Localizer::getLocale));

			// an emptied page size is saved as unset and reads as the standard one
			fire("UserOptions");
			DialogPane dp2 = dialog();
			Window w2 = window(dp2);
			// Only the page size is cleared; every other option keeps the value saved above.
			type((KeyValuePane) dp2.getContent(), "StandardPageSize", "");
			press(dp2, ButtonType.OK);
			waitFor(() -> !w2.isShowing());
			// Read from the client's current user rather than from a new sign-in, so this checks
			// the value applied in place.
			assertEquals(1500, fx(() -> ((CUser) field(client(), "user_")).getStandardPageSize()));
		} finally {
			// Localizer holds locale and zone in static state, so they are restored for the tests
			// that follow even when an assertion has failed.
			fxRun(() -> {
				Localizer.setLocale(loc0);
				Localizer.setZone(zone0);
			});
		}
	}

	@Test
	void userAccountChangesDataAndPassword() throws Exception {
		CUser u = signInNewUser("acctuser", "secret1");
		fire("UserAccount");
		DialogPane dp = dialog();
		KeyValuePane kvp = (KeyValuePane) dp.getContent();
		Window w = window(dp);
		// The current password is filled in wrongly on purpose, while the new password and the
		// data changes are set at the same time.
		type(kvp, "FirstName", "Anna", "City", "Bonn", "Password", "wrong99", "NewPassword", "newpass9");
		// a wrong current password is refused and the dialog stays open
		press(dp, ButtonType.OK);
		// answer(dp, null) reads the error box shown over the account dialog and closes it with
		// its first button.
		assertTrue(answer(dp, null).contains(Localizer.localize("PasswordIsWrong")));
		assertTrue(w.isShowing());

		// Only the current password is corrected; the other values typed earlier are still in the
		// open dialog.
		type(kvp, "Password", "secret1");
		press(dp, ButtonType.OK);
		waitFor(() -> !w.isShowing());

		KorridaServiceIF service = field(client(), "service_");
		// The change may reach the service only after the dialog has closed, so the check polls,
		// and any exception counts as not yet.
		waitFor(() -> { try { return service.isCorrectPassword(u.getID(), "newpass9"); } catch (Exception e) { return false; } });
		// The old password is now refused by the service itself.
		assertThrows(WrongPasswordException.class, () -> service.loginUser("acctuser", "secret1", "en", KorridaClient.getVersion()));
		CUser again = signIn("acctuser", "newpass9");
		assertEquals("Anna", again.getFirstName());
		assertEquals("Bonn", again.getCity());
	}

	@Test
	void licenseIsPricedAndBuyingIsRefusedUnpaid() throws Exception {
		signInNewUser("licuser", "secret1");
		assertTrue(fx(() -> menuBar().getMenus().stream().anyMatch(m -> m.getText().equals(Localizer.localize("Menu_License")))));
		fire("BuyLicense");
		DialogPane dp = dialog();
		Window w = window(dp);
		// The grid holds two KeyValuePanes, buyer first and licence second, and two buttons, save
		// first and buy second; the lookups below depend on this child order.
		List<Node> parts = ((GridPane) dp.getContent()).getChildren();
		KeyValuePane buyer = (KeyValuePane) parts.stream().filter(KeyValuePane.class::isInstance).findFirst().get();
		KeyValuePane license = (KeyValuePane) parts.stream().filter(KeyValuePane.class::isInstance).skip(1).findFirst().get();
		Button save = (Button) parts.stream().filter(Button.class::isInstance).findFirst().get();
		Button buy = (Button) parts.stream().filter(Button.class::isInstance).skip(1).findFirst().get();
		@SuppressWarnings("unchecked")
		ChoiceBox<LicensePortion> portions = (ChoiceBox<LicensePortion>) license.getChildren().stream().filter(ChoiceBox.class::isInstance).findFirst().get();
		// portions of the service after the "choose" entry
		assertEquals(List.of(0, 1, 3, 6, 12), fx(() -> portions.getItems().stream().map(p -> p.months_).toList()));

		// a private buyer gives no company and sees the price with VAT included
		type(buyer, "FirstName", "Lena", "LastName", "Kurz", "Street", "Hauptstr.", "House", "1", "ZipCode", "10115", "City", "Berlin",
			"Country", "Germany", "EMailAddress", "lena@example.org");
		// The expected end date is computed both before and after the choice, so a minute turning
		// over in between still matches one of them.
		String end1 = Localizer.formatZonedDateTime(ZonedDateTime.now().plusMonths(3));
		// Index 2 is the three-month portion, because index 0 is the entry with 0 months.
		type(license, "LicensePortion", portions.getItems().get(2));
		// A private buyer sees one gross price; 32.01 is the same sum that the enterprise case
		// below splits into net and VAT.
		assertTrue(fx(() -> license.getValue("LicensePrice", String.class)).startsWith(Localizer.formatAsMoney(32.01) + " Euro"));
		String end = fx(() -> license.getValue("LicenseEnds", String.class));
		assertTrue(end.equals(end1) || end.equals(Localizer.formatZonedDateTime(ZonedDateTime.now().plusMonths(3))), end);
		// unsaved buyer data keep Buy disabled
		assertTrue(buy.isDisabled());
		// Saving the buyer data is what enables Buy, and this may happen later, so the test waits
		// for it.
		later(save::fire);
		waitFor(() -> !buy.isDisabled());

		// billing answers unpaid: the user sees the error and keeps the trial licence
		later(buy::fire);
		// The first box asks for confirmation and is answered YES; the second, shown over the same
		// dialog, carries the billing error.
		answer(dp, ButtonType.YES);
		String error = answer(dp, null);
		assertTrue(error.startsWith(Localizer.localize("ErrorSavingLicenseeData")), error);
		assertTrue(error.contains(Localizer.localize("IOException")), error);
		// The user object held by the client still reports the trial licence.
		assertTrue(fx(() -> ((CUser) field(client(), "user_")).hasTestLicence()));
		assertTrue(w.isShowing());

		// a change of the country alone is saved before buying
		type(buyer, "Country", "Austria");
		// Editing the buyer makes Save available again and disables Buy until the data are saved.
		assertFalse(save.isDisabled());
		assertTrue(buy.isDisabled());
		later(save::fire);
		waitFor(() -> !buy.isDisabled());

		// an enterprise needs a company to buy
		type(buyer, "BuyingAs", BuyerType.ENTERPRISE, "Country", "Germany", "VATNo", "DE123456789");
		// An enterprise with a VAT number but no company keeps Buy disabled.
		assertTrue(buy.isDisabled());
		// Once the company is filled in, the price text switches to net plus VAT: 26.90 × 19 % =
		// 5.111, formatted as 5.11, and 26.90 + 5.11 = 32.01, the gross price the private buyer
		// saw.
		type(buyer, "Company", "Muster GmbH");
		// a German enterprise (a country of the service's EU list) sees net, VAT and gross
		assertEquals(MessageFormat.format(Localizer.localize("NetPlusVATMakesGross"), Localizer.formatAsMoney(26.90), 19, Localizer.formatAsMoney(5.11), Localizer.formatAsMoney(32.01)),
			fx(() -> license.getValue("LicensePrice", String.class)));
		later(save::fire);
		waitFor(() -> !buy.isDisabled());

		// once paid, the licence runs three months from now
		KorridaServerStub.setPaid(true);
		// The finally block resets the stub's paid flag, which later tests would otherwise still
		// see as paid.
		try {
			later(buy::fire);
			answer(dp, ButtonType.YES);
			assertTrue(answer(dp, null).startsWith(Localizer.localize("LicensePurchaseConfirmationInfoTitle")));
			CUser bought = field(client(), "user_");
			// The stored licence is an ISO zoned date-time; the five-minute tolerance allows for
			// the time between purchase and check.
			assertTrue(Math.abs(Duration.between(ZonedDateTime.now().plusMonths(3), ZonedDateTime.parse(bought.getLicence())).toMinutes()) < 5, bought.getLicence());
			// After a successful purchase the licence dialog closes by itself.
			waitFor(() -> !w.isShowing());
		} finally {
			KorridaServerStub.setPaid(false);
		}
	}

	@Test
	void helpWindowAndAboutBoxShow() throws Exception {
		signInNewUser("aboutuser", "secret1");
		fire("Help");
		DialogPane help = dialog();
		assertInstanceOf(WebView.class, help.getContent());
		assertEquals(Localizer.localize("DialogTitle_Help"), texts(help).lines().findFirst().get());
		// The client's help window reports showing, which ties the dialog found here to that
		// window.
		assertTrue(fx(() -> ((HTMLWindow) field(client(), "helpWindow_")).isShowing()));
		Window w = window(help);
		press(help, ButtonType.CLOSE);
		waitFor(() -> !w.isShowing());

		fire("About");
		// No dialog is excluded, because the about box is the only one open.
		String about = answer(null, null);
		assertTrue(about.startsWith(Localizer.localize("AboutBoxTitle")), about);
		assertTrue(about.contains(MessageFormat.format(Localizer.localize("VersionWithNumber"), KorridaClient.getVersion())), about);
		// For this user the unlimited-test line is directly followed by the licensee line naming
		// the login.
		assertTrue(about.contains(Localizer.localize("TestVersionValidUnlimited") + "\n" + Localizer.localize("Licensee") + ": aboutuser"), about);
	}
}
