/*
 * Exercises the project, page and correction panels of the work window and the page presentation
 * option through a signed-in client, checking each result both in the controls and in the
 * service's JSON answers. A loopback HTTP server serves one fixed page. The navigator loads that
 * page, a script in its web engine selects part of a word, and a synthetic mouse release hands the
 * selection to the client, which creates the page and starts a correction. The client is fetched
 * once for all tests, and its controllers are read from private fields by name, so they are read
 * again after each new sign-in. Actions that open a blocking dialog are triggered without waiting
 * and then answered.
 */
package de.obvenor.korrida.client.workscene;

import static de.obvenor.korrida.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import de.ixmedor.util.localize.Localizer;
import de.obvenor.javafx.utils.KeyValuePane;
import de.obvenor.javafx.utils.ModObservingControl;
import de.obvenor.korrida.client.CUser;
import de.obvenor.korrida.client.KorridaClient;
import de.obvenor.korrida.common.KorridaServiceIF;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Worker;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Projects, pages, corrections and the page presentation, through the signed-in client. */
class WorkSceneJobsTest {

	/**
	 * Local web server for the test page; it is started before and stopped after all tests of the
	 * class.
	 */
	private static HttpServer site_;
	/**
	 * Full address of the served page, including the port chosen by the system.
	 */
	private static String pageURL_;
	/**
	 * One client shared by all tests; each test signs in a new user on it.
	 */
	private static KorridaClient client_;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL; only
		// the loopback interface is bound.
		site_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site_.createContext("/fox.html", e -> {
			byte[] b = ("<html><head><title>Fox page</title></head><body>"
				+ "<p>The quick brown fox jumps over the lazy dog</p></body></html>").getBytes(StandardCharsets.UTF_8);
			e.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// The content length is the byte count of the UTF-8 body, not the string length.
			e.sendResponseHeaders(200, b.length);
			e.getResponseBody().write(b);
			e.close();
		});
		site_.start();
		// Page records on the service are compared against this exact string.
		pageURL_ = "http://localhost:" + site_.getAddress().getPort() + "/fox.html";
		client_ = client();
	}

	@AfterAll
	static void stop() {
		// stop(0) closes the server without waiting for exchanges still in progress.
		site_.stop(0);
	}

	/**
	 * Generic, so the caller's target type decides the cast of the private field read by name.
	 */
	private static <T> T ctl(String name) throws Exception {
		return field(client_, name);
	}

	private static KorridaServiceIF service() throws Exception {
		return field(client_, "service_");
	}

	private static Button button(Object controller, String name) throws Exception {
		return field(controller, name);
	}

	private static boolean enabled(Object controller, String name) throws Exception {
		Button b = button(controller, name);
		return fx(() -> !b.isDisabled());
	}

	private static void press(Object controller, String name) throws Exception {
		Button b = button(controller, name);
		fxRun(b::fire);
	}

	private static List<String> names(ListView<?> lv) throws Exception {
		// Each list item's toString is parsed as JSON and only its name is kept; an item without a
		// name yields an empty entry.
		return fx(() -> { List<String> li = new ArrayList<>(); lv.getItems().forEach(i -> li.add(new JSONObject(i.toString()).optString("name"))); return li; });
	}

	private static JSONArray projects(CUser u) throws Exception {
		// These helpers query the service directly with the user's ID and login token, so they
		// show what was stored independently of the GUI.
		return new JSONObject(service().getAllProjectsOfUser(u.getID(), u.getLoginToken())).getJSONArray("projects");
	}

	private static JSONArray pages(CUser u, int projectId) throws Exception {
		return new JSONObject(service().getAllPagesOfProject(u.getID(), projectId, u.getLoginToken())).getJSONArray("pages");
	}

	private static JSONArray corrections(CUser u, int projectId, int pageId) throws Exception {
		return new JSONObject(service().getAllCorrectionsOfPage(u.getID(), projectId, pageId, u.getLoginToken())).getJSONArray("corrections");
	}

	private static void newProject(String name) throws Exception {
		ProjectsController pc = ctl("projectsController_");
		// Types the name into the project form and saves it as new; the tests rely on the new
		// project then being the selected one.
		type(field(pc, "kvp_"), "Name", name);
		press(pc, "buSaveAsNew_");
	}

	private static WebEngine engine() throws Exception {
		return field(ctl("navigator_"), "webEngine_");
	}

	private static void waitLoaded(String url) throws Exception {
		WebEngine e = engine();
		// Waits for a finished load of exactly this URL, so a page left over from before does not
		// count.
		waitFor(() -> { try { return fx(() -> e.getLoadWorker().getState() == Worker.State.SUCCEEDED && url.equals(e.getLocation())); } catch (Exception x) { return false; } });
	}

	/** Types an address into the navigator and presses its load button. */
	private static void loadAddress(String url) throws Exception {
		Navigator nav = ctl("navigator_");
		ModObservingControl<?> af = field(nav, "addressField_");
		// The address field wraps a text control; its text is set directly, and then Load is
		// pressed.
		fxRun(() -> ((TextInputControl) af.getObservedControl()).setText(url));
		press(nav, "buLoad_");
		waitLoaded(url);
	}

	/** Selects the inner letters of a word on the shown page and releases the mouse, as the user does. */
	private static void select(String word, boolean opensDialog) throws Exception {
		Navigator nav = ctl("navigator_");
		WebView wv = field(nav, "webView_");
		// The script walks the body's text nodes to the first one containing the word and selects
		// the word without its first and last letters, returning false when the word is absent;
		// for quick the range covers uic, and the client widens it to the whole word.
		assertEquals(Boolean.TRUE, fx(() -> engine().executeScript("(function(w){var it=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT),n;"
			+ "while(n=it.nextNode()){var i=n.data.indexOf(w);if(i>=0){var r=document.createRange();r.setStart(n,i+1);r.setEnd(n,i+w.length-1);"
			+ "var s=window.getSelection();s.removeAllRanges();s.addRange(r);return true;}}return false;})('" + word + "')")));
		// A primary-button release with one click; the client's handler is called with it
		// directly, instead of a real mouse event being sent.
		MouseEvent release = new MouseEvent(MouseEvent.MOUSE_RELEASED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
			false, false, false, false, false, false, false, false, false, true, null);
		Runnable r = () -> wv.getOnMouseReleased().handle(release);
		// When a warning dialog follows, the handler must not be awaited, because the modal box
		// would block until it is answered.
		if (opensDialog)
			later(r);
		else
			fxRun(r);
	}

	private static String script(String js) throws Exception {
		WebEngine e = engine();
		// String.valueOf turns the script's result into text, so counts are compared as "0" or
		// "1".
		return fx(() -> String.valueOf(e.executeScript(js)));
	}

	/** Waits until the shown page is loaded and holds the given number of marked corrections. */
	private static void waitMarks(int n) throws Exception {
		WebEngine e = engine();
		// Counts the elements of class korr on the page, one per marked correction; the count must
		// equal n as an Integer.
		waitFor(() -> { try { return fx(() -> e.getLoadWorker().getState() == Worker.State.SUCCEEDED
			&& Integer.valueOf(n).equals(e.executeScript("document.querySelectorAll('.korr').length"))); } catch (Exception x) { return false; } });
	}

	/** Types into the correction field. */
	private static void edit(String text) throws Exception {
		ModObservingControl<?> ea = field(ctl("correctionsController_"), "editArea_");
		fxRun(() -> ((TextInputControl) ea.getObservedControl()).setText(text));
	}

	/** The texts and styles of the segments the correction list shows in its row of the given index. */
	private static List<String> row(ListView<?> lv, int index) throws Exception {
		// The list is refilled on every poll, because cells are rendered later and may change
		// between polls.
		List<String> li = new ArrayList<>();
		waitFor(() -> { try { return fx(() -> {
			li.clear();
			// Cells are matched by index and empty ones are skipped, since a ListView reuses cells
			// for different rows.
			for (javafx.scene.Node n : lv.lookupAll(".list-cell"))
				if (((ListCell<?>) n).getIndex() == index && ((ListCell<?>) n).getItem() != null)
					for (javafx.scene.Node g : ((HBox) ((ListCell<?>) n).getGraphic()).getChildren()) {
						// a segment is its text, or a box with a background style holding it
						Text t = g instanceof Text ? (Text) g : (Text) ((Parent) g).getChildrenUnmodifiable().get(0);
						// Each entry is text|text style, with |box style appended when the segment
						// is wrapped in a box, for example quick followed by the deletion's
						// foreground style.
						li.add(t.getText() + "|" + t.getStyle() + (g != t ? "|" + g.getStyle() : ""));
					}
			// An empty result means the row is not rendered yet, so the polling continues.
			return !li.isEmpty();
		}); } catch (Exception x) { return false; } });
		return li;
	}

	/** Chooses a page presentation in the user options dialog, opened from the menu. */
	@SuppressWarnings("unchecked")
	private static void choosePagePresentation(String value) throws Exception {
		MenuBar mb = (MenuBar) ((javafx.scene.Scene) ctl("workScene_")).getRoot().getChildrenUnmodifiable().get(0);
		// Here the label must equal the localized text followed by an ellipsis.
		MenuItem mi = fx(() -> { for (Menu m : mb.getMenus()) for (MenuItem i : m.getItems())
			if ((Localizer.localize("MenuItem_UserOptions") + "...").equals(i.getText())) return i; return null; });
		later(mi::fire);
		KeyValuePane[] kvp = new KeyValuePane[1];
		// Waits for any showing dialog whose content is a KeyValuePane, which is taken to be the
		// options form.
		waitFor(() -> { try { return (kvp[0] = fx(() -> { for (Window w : Window.getWindows())
			if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane && ((DialogPane) w.getScene().getRoot()).getContent() instanceof KeyValuePane)
				return (KeyValuePane) ((DialogPane) w.getScene().getRoot()).getContent(); return null; })) != null; } catch (Exception x) { return false; } });
		Map<String, ModObservingControl<?>> controls = field(kvp[0], "controls_");
		// The value is selected directly on the ChoiceBox that the form keeps under the option
		// key, and the dialog is then answered so that the option takes effect.
		fxRun(() -> ((ChoiceBox<String>) controls.get("PagePresentation").getObservedControl()).getSelectionModel().select(value));
		answerDialog();
	}

	@Test
	void projectsAreListedSavedResetAndDeleted() throws Exception {
		CUser u = signInNewUser("projuser", "secret1");
		ProjectsController pc = ctl("projectsController_");
		ListView<?> lv = field(pc, "projectListView_");
		KeyValuePane kvp = field(pc, "kvp_");
		// Created in the order Beta, then Alpha; the list shows them sorted by name, with the
		// newest one selected.
		newProject("Beta");
		newProject("Alpha");
		assertEquals(List.of("Alpha", "Beta"), names(lv));
		assertEquals("Alpha", pc.getSelectedProject().getName());
		assertEquals(2, projects(u).length());

		// a taken name disables saving
		type(kvp, "Name", "Beta");
		// Both save buttons are disabled when the typed name belongs to another project.
		assertFalse(enabled(pc, "buSaveAsNew_"));
		assertFalse(enabled(pc, "buSave_"));
		type(kvp, "Name", "Alpha");

		// edit and save
		fxRun(() -> lv.getSelectionModel().select(1));
		type(kvp, "Note", "first note");
		press(pc, "buSave_");
		assertFalse(enabled(pc, "buSave_"));
		// At this point the service's first listed project is Beta, with the note stored as its
		// comment.
		JSONObject beta = projects(u).getJSONObject(0);
		assertEquals("Beta", beta.getString("name"));
		assertEquals("first note", beta.getString("comment"));

		// signed in again, the last modified project is selected
		signIn("projuser", "secret1");
		// A new sign-in replaces the controllers, so they and the user are read again.
		pc = ctl("projectsController_");
		kvp = field(pc, "kvp_");
		ListView<?> lv2 = field(pc, "projectListView_");
		assertEquals(List.of("Alpha", "Beta"), names(lv2));
		assertEquals("Beta", pc.getSelectedProject().getName());
		u = ctl("user_");

		// reset
		type(kvp, "Name", "Gamma");
		assertTrue(enabled(pc, "buReset_"));
		// Delete is disabled while the form holds unsaved changes.
		assertFalse(enabled(pc, "buDelete_"));
		press(pc, "buReset_");
		assertEquals("Beta", kvp.getValue("Name", String.class));
		assertFalse(enabled(pc, "buReset_"));

		// delete after confirmation only
		Button del = button(pc, "buDelete_");
		later(del::fire);
		// Answering NO leaves both projects on the service; the question names the project.
		assertTrue(answerDialog(ButtonType.NO).contains("Beta"));
		assertEquals(2, projects(u).length());
		later(del::fire);
		answerDialog(ButtonType.YES);
		// The entry leaves the list only after the dialog is answered, so the test polls.
		waitFor(() -> { try { return names(lv2).equals(List.of("Alpha")); } catch (Exception e) { return false; } });
		assertEquals(1, projects(u).length());
		assertEquals("Alpha", projects(u).getJSONObject(0).getString("name"));
	}

	@Test
	void selectingTextCreatesThePageWhichIsSavedResetAndDeleted() throws Exception {
		CUser u = signInNewUser("pageuser", "secret1");
		PagesController pgc = ctl("pagesController_");
		CorrectionsController cc = ctl("correctionsController_");
		ListView<?> lv = field(pgc, "pageListView_");
		KeyValuePane kvp = field(pgc, "kvp_");
		TextArea orig = field(cc, "origArea_");

		// without a project a warning shows and no page is made
		loadAddress(pageURL_);
		// Without a project a warning opens, so the release is not awaited.
		select("quick", true);
		assertTrue(answerDialog().startsWith(Localizer.localize("PageRequiresProject")));
		assertNull(pgc.getSelectedPage());

		newProject("Site");
		int pid = ((ProjectsController) ctl("projectsController_")).getSelectedProject().getID();
		loadAddress(pageURL_);
		select("quick", false);
		// The page record is created on the service from the selection alone, named after the HTML
		// title.
		JSONObject page = pages(u, pid).getJSONObject(0);
		assertEquals(pageURL_, page.getString("url"));
		assertEquals("Fox page", page.getString("title"));
		assertEquals(List.of("Fox page"), names(lv));
		assertEquals(page.getInt("id"), pgc.getSelectedPage().getID());
		assertEquals("quick", fx(orig::getText));   // the selection extended to the whole word starts a correction
		// The page form's Source field shows the page URL.
		assertEquals(pageURL_, kvp.getValue("Source", String.class));

		// edit and save
		type(kvp, "Name", "The fox");
		type(kvp, "Note", "check twice");
		press(pgc, "buSave_");
		page = pages(u, pid).getJSONObject(0);
		assertEquals("The fox", page.getString("name"));
		assertEquals("check twice", page.getString("comment"));
		assertEquals(List.of("The fox"), names(lv));
		assertFalse(enabled(pgc, "buSave_"));

		// reset
		type(kvp, "Name", "Other");
		press(pgc, "buReset_");
		assertEquals("The fox", kvp.getValue("Name", String.class));
		// Delete is enabled again once the form matches the saved page.
		assertTrue(enabled(pgc, "buDelete_"));

		// delete after confirmation
		Button del = button(pgc, "buDelete_");
		later(del::fire);
		// The confirmation names the page, and YES deletes it.
		assertTrue(answerDialog(ButtonType.YES).contains("The fox"));
		waitFor(() -> { try { return names(lv).isEmpty(); } catch (Exception e) { return false; } });
		assertEquals(0, pages(u, pid).length());
	}
	@Test
	void correctionsAreSavedEditedResetDeletedAndLimitedInTheTrial() throws Exception {
		CUser u = signInNewUser("corruser", "secret1");
		newProject("Fox");
		int pid = ((ProjectsController) ctl("projectsController_")).getSelectedProject().getID();
		PagesController pgc = ctl("pagesController_");
		CorrectionsController cc = ctl("correctionsController_");
		ListView<?> lv = field(cc, "correctionListView_");
		TextArea orig = field(cc, "origArea_");
		loadAddress(pageURL_);
		select("quick", false);
		int gid = pgc.getSelectedPage().getID();
		assertEquals("quick", fx(orig::getText));

		// angle brackets are refused
		edit("<b>quack</b>");
		assertFalse(enabled(cc, "buSaveAsNew_"));

		// saved as new: the service computes the air, the list shows it in the default style of corr-styles.json
		edit("quack");
		press(cc, "buSaveAsNew_");
		JSONObject c = corrections(u, pid, gid).getJSONObject(0);
		assertEquals("quick", c.getString("original"));
		assertEquals("quack", c.getString("corrected"));
		// The air lists a deletion of the original followed by an insertion of the correction,
		// using the same kind names as the styles in corr-styles.json.
		assertEquals("[{\"kind\":\"deletion\",\"text\":\"quick\"},{\"kind\":\"insertion\",\"text\":\"quack\"}]", c.getJSONArray("air").toString());
		// The first entry of corr-styles.json is taken as the default style; each segment's text
		// style is that style's foreground-fx value, and no box style part means the segments are
		// plain Text nodes.
		JSONObject style = new JSONArray(java.nio.file.Files.readString(java.nio.file.Path.of("src/main/resources/corr-styles.json"))).getJSONObject(0);
		assertEquals(List.of("quick|" + style.getJSONObject("deletion").getString("foreground-fx"),
			"quack|" + style.getJSONObject("insertion").getString("foreground-fx")), row(lv, 0));

		// edited and saved
		edit("quacks");
		// Once the correction exists, a change enables Save but not Save as new.
		assertFalse(enabled(cc, "buSaveAsNew_"));
		press(cc, "buSave_");
		c = corrections(u, pid, gid).getJSONObject(0);
		assertEquals("quacks", c.getString("corrected"));
		assertEquals("quacks", c.getJSONArray("air").getJSONObject(1).getString("text"));
		// The list row updates later than the service, so the test polls for the new insertion
		// text.
		waitFor(() -> { try { return row(lv, 0).get(1).startsWith("quacks|"); } catch (Exception e) { return false; } });

		// reset
		edit("quacked");
		press(cc, "buReset_");
		// Reset restores the last saved text.
		assertEquals("quacks", fx(() -> ((TextInputControl) ((ModObservingControl<?>) field(cc, "editArea_")).getObservedControl()).getText()));
		assertFalse(enabled(cc, "buReset_"));

		// the trial allows 3 corrections per page: the 4th selection is refused with a message
		waitMarks(1);
		select("brown", false);
		edit("red");
		press(cc, "buSaveAsNew_");
		waitMarks(2);
		select("lazy", false);
		edit("idle");
		press(cc, "buSaveAsNew_");
		waitMarks(3);
		// The fourth selection opens a message, so the release is not awaited.
		select("dog", true);
		assertTrue(answerDialog().startsWith(Localizer.localize("TestVersionNoMoreCorrections")));
		// The refused selection leaves the previous correction, lazy, in the original field.
		assertEquals("lazy", fx(orig::getText));

		// deleted
		press(cc, "buDelete_");
		// Delete here removes the selected correction, lazy, without a confirmation dialog,
		// leaving two corrections on the service, in the list and as marks.
		assertEquals(2, corrections(u, pid, gid).length());
		assertEquals(2, (int) fx(() -> lv.getItems().size()));
		waitMarks(2);
	}

	@Test
	void pageViewFollowsThePagePresentationOption() throws Exception {
		CUser u = signInNewUser("viewuser", "secret1");
		newProject("Show");
		int pid = ((ProjectsController) ctl("projectsController_")).getSelectedProject().getID();
		loadAddress(pageURL_);
		select("brown", false);
		edit("red");
		press(ctl("correctionsController_"), "buSaveAsNew_");
		// The page record holds the address of the service's correction page, which the
		// presentations below load.
		String corrURL = pages(u, pid).getJSONObject(0).getString("correctionURL");

		// the default: the service's correction page, marked, without navigation
		waitLoaded(corrURL + "&navi=false");
		waitMarks(1);
		// Within each .korr element the old text sits in .korrdel and the new text in .korrins.
		assertEquals("brown", script("document.querySelector('.korr .korrdel').textContent"));
		assertEquals("red", script("document.querySelector('.korr .korrins').textContent"));
		assertEquals("0", script("document.querySelectorAll('.korrnavi').length"));

		// With navigation, the plain correction URL loads and one .korrnavi element appears.
		choosePagePresentation("VisualizeWithNavi");
		waitLoaded(corrURL);
		waitMarks(1);
		assertEquals("1", script("document.querySelectorAll('.korrnavi').length"));

		// Source shows the original page from the local server, with no marks.
		choosePagePresentation("Source");
		waitLoaded(pageURL_);
		assertEquals("0", script("document.querySelectorAll('.korr').length"));
	}
}
