/*
 * Part of the stand-in for the Korrida server (the maker's backend, not in this repository):
 * the KorridaServiceIF that the client reaches over QuaraTix, keeping users, projects, pages and
 * corrections in memory. Licence billing is a stand-in too: it answers unpaid unless a test sets it paid.
 */
package korrida.stub;

import de.ixmedor.util.config.Props;
import de.ixmedor.util.io.IO;
import de.ixmedor.util.loader.ResourceLoader;
import de.obvenor.korrida.common.KorridaServiceIF;
import de.obvenor.korrida.common.Licensee;
import de.obvenor.korrida.common.User;
import de.obvenor.korrida.common.exceptions.CorrectionNotFoundException;
import de.obvenor.korrida.common.exceptions.LicenseeDataIncompleteForOrderingException;
import de.obvenor.korrida.common.exceptions.PageNotFoundException;
import de.obvenor.korrida.common.exceptions.ProjectExistsException;
import de.obvenor.korrida.common.exceptions.ProjectNotFoundException;
import de.obvenor.korrida.common.exceptions.UserExistsException;
import de.obvenor.korrida.common.exceptions.UserNotFoundException;
import de.obvenor.korrida.common.exceptions.UserNotLoggedInException;
import de.obvenor.korrida.common.exceptions.WrongLoginTokenException;
import de.obvenor.korrida.common.exceptions.WrongPasswordException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class KorridaServiceStub implements KorridaServiceIF {
	static final int[] PORTION_MONTHS = { 1, 3, 6, 12 };

	/** A user, project, page or correction: its JSON as the client reads it and its children by id. */
	static class Node {
		JSONObject jo_;
		final Node parent_;
		final Map<Integer, Node> children_ = new LinkedHashMap<>();

		Node(JSONObject jo, Node parent) {
			jo_ = jo;
			parent_ = parent;
		}

		int id() {
			return jo_.optInt("id");
		}
	}

	/** Decrypts the "pw" field the way User.setPassword encrypted it. */
	private static class PasswordReader extends User {
		static String decrypt(String pw) throws IOException {
			return new String(crypter_.removeFrom(Base64.getDecoder().decode(pw)));
		}
	}

	private final Map<Integer, Node> users_ = new LinkedHashMap<>();
	private final Map<Integer, String> passwords_ = new HashMap<>();
	final Map<String, Node> projectsByKey_ = new HashMap<>();
	final Map<String, Node> pagesByKey_ = new HashMap<>();
	private int lastID_;
	private final String pageBaseURL_;
	private final String euCountries_;
	private final JSONArray portions_ = new JSONArray();
	volatile boolean paid_;

	KorridaServiceStub(Props settings, int httpPort) throws IOException {
		pageBaseURL_ = "http://localhost:" + httpPort;
		try (InputStream in = ResourceLoader.getResourceAsStream(settings.get("eu-countries", "eu-countries.json"))) {
			if (in == null) throw new IOException("EU country data not found.");
			JSONObject jo = new JSONObject(IO.readText(in, "UTF-8"));
			jo.remove("_comment");
			euCountries_ = jo.toString();
		}
		Props prices = settings.getSubProps("license-euros");
		for (int months : PORTION_MONTHS) {
			portions_.put(new JSONObject().put("months", months).put("euros", prices.get(String.valueOf(months), 0.0)));
		}
	}

	private static String now() {
		return ZonedDateTime.now().toString();
	}

	private static String newKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static JSONObject wrap(String name, Object value) {
		return new JSONObject().put(name, value);
	}

	private static JSONArray list(Node parent) {
		JSONArray ja = new JSONArray();
		for (Node n : parent.children_.values()) ja.put(n.jo_);
		return ja;
	}

	/** Sets the last modified time of a node and all its parents. */
	private static String touch(Node n) {
		String t = now();
		for (; n != null; n = n.parent_) n.jo_.put("lastModifiedTime", t);
		return t;
	}

	/** Creates a node from the client's JSON with a new id and times. */
	private Node create(JSONObject jo, Node parent) {
		jo.put("id", ++lastID_);
		jo.put("creationTime", now());
		Node n = new Node(jo, parent);
		if (parent != null) parent.children_.put(n.id(), n);
		touch(n);
		return n;
	}

	/** Replaces a node's JSON by the client's, keeping the fields the service assigns. */
	private static void update(Node n, JSONObject jo, String... kept) {
		for (String k : kept) {
			if (n.jo_.has(k)) jo.put(k, n.jo_.get(k));
			else jo.remove(k);
		}
		n.jo_ = jo;
		touch(n);
	}

	private Node user(int userId) throws UserNotFoundException {
		Node u = users_.get(userId);
		if (u == null) throw new UserNotFoundException("No user with id " + userId + ".");
		return u;
	}

	private Node loggedIn(int userId, String loginToken) throws UserNotFoundException, UserNotLoggedInException, WrongLoginTokenException {
		Node u = user(userId);
		String token = u.jo_.optString("loginToken");
		if (token.isEmpty()) throw new UserNotLoggedInException("User " + u.jo_.optString("name") + " is not logged in.");
		if (!token.equals(loginToken)) throw new WrongLoginTokenException("Wrong login token for user " + u.jo_.optString("name") + ".");
		return u;
	}

	private static Node project(Node user, int projectId) throws ProjectNotFoundException {
		Node p = user.children_.get(projectId);
		if (p == null) throw new ProjectNotFoundException("No project with id " + projectId + ".");
		return p;
	}

	private static Node page(Node project, int pageId) throws PageNotFoundException {
		Node p = project.children_.get(pageId);
		if (p == null) throw new PageNotFoundException("No page with id " + pageId + ".");
		return p;
	}

	private static Node correction(Node page, int correctionId) throws CorrectionNotFoundException {
		Node c = page.children_.get(correctionId);
		if (c == null) throw new CorrectionNotFoundException("No correction with id " + correctionId + ".");
		return c;
	}

	private static void checkURL(JSONObject page) throws MalformedURLException {
		new URL(page.optString("url"));
	}

	private static JSONObject withAir(JSONObject correction) {
		return correction.put("air", Air.of(correction.optString("original"), correction.optString("corrected")));
	}

	@Override
	public synchronized String registerUser(String userName, String password, String mail, Locale locale) throws IOException, UserExistsException {
		for (Node u : users_.values()) {
			if (u.jo_.optString("name").equals(userName)) throw new UserExistsException("User " + userName + " exists already.");
		}
		JSONObject jo = new JSONObject().put("name", userName).put("mail", mail).put("licence", "testever");
		if (locale != null) jo.put("locale", locale.toString());
		Node u = create(jo, null);
		users_.put(u.id(), u);
		passwords_.put(u.id(), password);
		return wrap("user", jo).toString();
	}

	@Override
	public synchronized boolean isCorrectPassword(int userId, String password) throws UserNotFoundException {
		user(userId);
		return passwords_.get(userId).equals(password);
	}

	@Override
	public synchronized String loginUser(String userName, String password, String deviceId, String clientVersion) throws UserNotFoundException, WrongPasswordException {
		for (Node u : users_.values()) {
			if (u.jo_.optString("name").equals(userName)) {
				if (!passwords_.get(u.id()).equals(password)) throw new WrongPasswordException("Wrong password for user " + userName + ".");
				u.jo_.put("loginToken", newKey());
				JSONObject answer = wrap("user", u.jo_);
				String lic = u.jo_.optString("licence");
				try {
					if (ZonedDateTime.parse(lic).isBefore(ZonedDateTime.now())) {
						u.jo_.put("expiredLicence", lic).put("licence", "testever");
						answer.put("warning", "LicenceExpired:" + lic);
					}
				} catch (DateTimeParseException e) {
					// "testever" or another marker, no end
				}
				return answer.toString();
			}
		}
		throw new UserNotFoundException("No user named " + userName + ".");
	}

	@Override
	public synchronized String logoutUser(int userId, String loginToken) throws UserNotFoundException {
		Node u = user(userId);
		if (u.jo_.optString("loginToken").equals(loginToken)) u.jo_.remove("loginToken");
		return new JSONObject().toString();
	}

	@Override
	public synchronized String saveUser(String userJson, String loginToken) throws IOException, UserNotFoundException, UserNotLoggedInException, WrongLoginTokenException {
		JSONObject jo = new JSONObject(userJson);
		Node u = loggedIn(jo.optInt("id"), loginToken);
		String pw = jo.optString("pw");
		jo.remove("pw");
		update(u, jo, "id", "name", "creationTime", "licence", "expiredLicence", "loginToken");
		if (!pw.isEmpty()) passwords_.put(u.id(), PasswordReader.decrypt(pw));
		return wrap("user", u.jo_).toString();
	}

	@Override
	public String getUser(int userId, String loginToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String removeUser(int userId, String loginToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized String saveNewProject(int userId, String projectJson, String loginToken) throws UserNotFoundException, WrongLoginTokenException, UserNotLoggedInException, ProjectExistsException {
		Node u = loggedIn(userId, loginToken);
		JSONObject jo = new JSONObject(projectJson);
		for (Node p : u.children_.values()) {
			if (p.jo_.optString("name").equals(jo.optString("name"))) throw new ProjectExistsException("Project " + jo.optString("name") + " exists already.");
		}
		String key = newKey();
		jo.put("key", key).put("overviewURL", pageBaseURL_ + "/project?key=" + key);
		projectsByKey_.put(key, create(jo, u));
		return wrap("project", jo).toString();
	}

	@Override
	public synchronized String saveProject(int userId, String projectJson, String loginToken) throws UserNotFoundException, ProjectNotFoundException, WrongLoginTokenException, UserNotLoggedInException {
		JSONObject jo = new JSONObject(projectJson);
		Node p = project(loggedIn(userId, loginToken), jo.optInt("id"));
		update(p, jo, "id", "creationTime", "key", "overviewURL");
		return wrap("project", p.jo_).toString();
	}

	@Override
	public String getProject(int userId, int projectId, String loginToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized String getAllProjectsOfUser(int userId, String loginToken) throws UserNotFoundException, UserNotLoggedInException, WrongLoginTokenException {
		return wrap("projects", list(loggedIn(userId, loginToken))).toString();
	}

	@Override
	public synchronized String removeProject(int userId, int projectId, String loginToken) throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException {
		Node u = loggedIn(userId, loginToken);
		Node p;
		try {
			p = project(u, projectId);
		} catch (ProjectNotFoundException e) {
			throw new IOException(e.getMessage(), e);
		}
		u.children_.remove(projectId);
		projectsByKey_.remove(p.jo_.optString("key"));
		for (Node page : p.children_.values()) pagesByKey_.remove(page.jo_.optString("key"));
		return wrap("time", touch(u)).toString();
	}

	@Override
	public String removeAllProjects(int userId, String loginToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized String saveNewPage(int userId, int projectId, String pageJson, String loginToken) throws UserNotFoundException, ProjectNotFoundException, WrongLoginTokenException, UserNotLoggedInException, MalformedURLException {
		Node p = project(loggedIn(userId, loginToken), projectId);
		JSONObject jo = new JSONObject(pageJson);
		checkURL(jo);
		String key = newKey();
		jo.put("key", key).put("correctionURL", pageBaseURL_ + "/page?key=" + key);
		pagesByKey_.put(key, create(jo, p));
		return wrap("page", jo).toString();
	}

	@Override
	public synchronized String savePage(int userId, int projectId, String pageJson, String loginToken) throws UserNotFoundException, ProjectNotFoundException, PageNotFoundException, WrongLoginTokenException, UserNotLoggedInException, MalformedURLException {
		JSONObject jo = new JSONObject(pageJson);
		Node p = page(project(loggedIn(userId, loginToken), projectId), jo.optInt("id"));
		checkURL(jo);
		update(p, jo, "id", "creationTime", "key", "correctionURL");
		return wrap("page", p.jo_).toString();
	}

	@Override
	public String getPage(int userId, int projectId, int pageId, String loginToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized String getAllPagesOfProject(int userId, int projectId, String loginToken) throws UserNotFoundException, ProjectNotFoundException, UserNotLoggedInException, WrongLoginTokenException {
		return wrap("pages", list(project(loggedIn(userId, loginToken), projectId))).toString();
	}

	@Override
	public synchronized String removePage(int userId, int projectId, int pageId, String loginToken) throws UserNotFoundException, ProjectNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException {
		Node p = project(loggedIn(userId, loginToken), projectId);
		Node page;
		try {
			page = page(p, pageId);
		} catch (PageNotFoundException e) {
			throw new IOException(e.getMessage(), e);
		}
		p.children_.remove(pageId);
		pagesByKey_.remove(page.jo_.optString("key"));
		return wrap("time", touch(p)).toString();
	}

	@Override
	public String removeAllPages(int userId, int projectId, String loginToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized String saveNewCorrection(int userId, int projectId, int pageId, String correctionJson, String loginToken) throws UserNotFoundException, ProjectNotFoundException, PageNotFoundException, WrongLoginTokenException, UserNotLoggedInException {
		Node p = page(project(loggedIn(userId, loginToken), projectId), pageId);
		JSONObject jo = withAir(new JSONObject(correctionJson));
		create(jo, p);
		return wrap("correction", jo).toString();
	}

	@Override
	public synchronized String saveCorrection(int userId, int projectId, int pageId, String correctionJson, String loginToken) throws UserNotFoundException, ProjectNotFoundException, PageNotFoundException, WrongLoginTokenException, UserNotLoggedInException, CorrectionNotFoundException {
		JSONObject jo = withAir(new JSONObject(correctionJson));
		Node c = correction(page(project(loggedIn(userId, loginToken), projectId), pageId), jo.optInt("id"));
		update(c, jo, "id", "creationTime");
		return wrap("correction", c.jo_).toString();
	}

	@Override
	public synchronized String getAllCorrectionsOfPage(int userId, int projectId, int pageId, String loginToken) throws UserNotFoundException, ProjectNotFoundException, PageNotFoundException, UserNotLoggedInException, WrongLoginTokenException {
		return wrap("corrections", list(page(project(loggedIn(userId, loginToken), projectId), pageId))).toString();
	}

	@Override
	public synchronized String removeCorrection(int userId, int projectId, int pageId, int correctionId, String loginToken) throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, ProjectNotFoundException, PageNotFoundException {
		Node p = page(project(loggedIn(userId, loginToken), projectId), pageId);
		try {
			correction(p, correctionId);
		} catch (CorrectionNotFoundException e) {
			throw new IOException(e.getMessage(), e);
		}
		p.children_.remove(correctionId);
		return wrap("time", touch(p)).toString();
	}

	@Override
	public String removeAllCorrections(int userId, int projectId, int pageId, String loginToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getHelpText(String helpTopic) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEUCountryInfo() {
		return euCountries_;
	}

	@Override
	public String getLicensePortionInfo() {
		return portions_.toString();
	}

	@Override
	public synchronized String buyLicense(int userId, int months, String paymentDataJson, Locale locale) throws UserNotFoundException, IOException, LicenseeDataIncompleteForOrderingException {
		Node u = user(userId);
		JSONObject lic = u.jo_.optJSONObject("licensee");
		if (lic == null || !new Licensee(lic).dataAllowLicenseOrdering()) {
			throw new LicenseeDataIncompleteForOrderingException("The licensee data of user " + u.jo_.optString("name") + " do not allow ordering a licence.");
		}
		boolean offered = false;
		for (int m : PORTION_MONTHS) offered |= m == months;
		if (!offered) throw new IOException("No licence portion of " + months + " months is offered.");
		if (!paid_) throw new IOException("No payment was received for the licence of " + months + " months.");
		ZonedDateTime end;
		try {
			end = ZonedDateTime.parse(u.jo_.optString("licence"));
			if (end.isBefore(ZonedDateTime.now())) end = ZonedDateTime.now();
		} catch (DateTimeParseException e) {
			end = ZonedDateTime.now();
		}
		u.jo_.put("licence", end.plusMonths(months).toString());
		new Licensee(lic).setLastLicensePurchaseMonths(months);
		touch(u);
		return wrap("user", u.jo_).toString();
	}

	@Override
	public boolean sellsLicenses() {
		return true;
	}

	/** Runs an action on the data under the service's lock (for the page server). */
	synchronized <T> T read(Supplier<T> action) {
		return action.get();
	}
}
