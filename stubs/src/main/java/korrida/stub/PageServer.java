/*
 * Part of the stand-in for the Korrida server (the maker's backend, not in this repository):
 * the HTTP endpoint serving the pages that a page's correctionURL and a project's overviewURL name.
 */
package korrida.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.ixmedor.util.io.IO;
import de.obvenor.korrida.common.CharsToHTMLEntities;
import de.obvenor.korrida.common.exceptions.MissingPageKeyException;
import de.obvenor.korrida.common.exceptions.MissingProjectKeyException;
import de.obvenor.korrida.common.exceptions.WrongPageKeyException;
import de.obvenor.korrida.common.exceptions.WrongProjectKeyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageServer {
	private static final String STYLE = "<style>"
			+ ".korrdel{color:#c00000;text-decoration:line-through}"
			+ ".korrins{color:#008000;text-decoration:underline}"
			+ ".korrcomm{color:#0000c0;font-style:italic}"
			+ ".korrcomm:before{content:'['}.korrcomm:after{content:']'}"
			+ ".korrnavi{font:13px sans-serif;background:#f4f4f4;border-bottom:1px solid #ccc;padding:4px}"
			+ ".korrnavi a{margin-right:1em;color:inherit;text-decoration:none}"
			+ "</style>";
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([-\\w]+)");

	private KorridaServiceStub service_;
	private final HttpServer server_;

	PageServer(int port) throws IOException {
		server_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server_.createContext("/page", e -> answer(e, this::correctionPage));
		server_.createContext("/project", e -> answer(e, this::overviewPage));
		server_.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "korrida-stub-http");
			t.setDaemon(true);
			return t;
		}));
	}

	void start(KorridaServiceStub service) {
		service_ = service;
		server_.start();
	}

	int getPort() {
		return server_.getAddress().getPort();
	}

	void stop() {
		server_.stop(0);
	}

	private interface Maker {
		String make(Map<String, String> query) throws Exception;
	}

	private static void answer(HttpExchange e, Maker maker) throws IOException {
		Map<String, String> query = new HashMap<>();
		String q = e.getRequestURI().getRawQuery();
		if (q != null) {
			for (String kv : q.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String html;
		int status = 200;
		try {
			html = maker.make(query);
		} catch (Exception x) {
			status = x instanceof IOException ? 502 : 404;
			html = "<html><head><title>Error</title></head><body><h1>" + escape(x.getClass().getSimpleName()) + "</h1><p>"
					+ escape(String.valueOf(x.getMessage())) + "</p></body></html>";
		}
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		e.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String escape(String s) {
		return CharsToHTMLEntities.replace("<>&\"", s);
	}

	/** The segments of a correction's air as HTML, each marked kind in a span of the class CorrStyle names. */
	private static String marked(JSONArray air) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < air.length(); i++) {
			JSONObject seg = air.getJSONObject(i);
			String text = escape(seg.optString("text"));
			switch (seg.optString("kind")) {
			case "deletion": b.append("<span class=\"korrdel\">").append(text).append("</span>"); break;
			case "insertion": b.append("<span class=\"korrins\">").append(text).append("</span>"); break;
			case "comment": b.append("<span class=\"korrcomm\">").append(text).append("</span>"); break;
			default: b.append(text);
			}
		}
		return b.toString();
	}

	/** A pattern finding the original text in the page's HTML text, whitespace matching any whitespace. */
	private static Pattern originalPattern(String original) {
		StringBuilder b = new StringBuilder();
		boolean blank = false;
		for (String t : Air.split(original.trim())) {
			if (!t.isBlank()) b.append(Pattern.quote(escape(t)));
			else if (!blank) b.append("\\s+");
			blank = t.isBlank();
		}
		return Pattern.compile(b.toString());
	}

	private static String fetch(String url) throws IOException {
		URLConnection c = new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(20000);
		Charset cs = StandardCharsets.UTF_8;
		Matcher m = CHARSET.matcher(String.valueOf(c.getContentType()));
		if (m.find() && Charset.isSupported(m.group(1))) cs = Charset.forName(m.group(1));
		try (InputStream in = c.getInputStream()) {
			return new String(IO.readBytes(in), cs);
		}
	}

	/** Inserts text after the opening tag of an element, or at the start if there is none. */
	private static String insertAfterTag(String html, String tag, String text) {
		Matcher m = Pattern.compile("<" + tag + "(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE).matcher(html);
		int at = m.find() ? m.end() : 0;
		return html.substring(0, at) + text + html.substring(at);
	}

	private String correctionPage(Map<String, String> query) throws Exception {
		String key = query.get("key");
		if (key == null || key.isEmpty()) throw new MissingPageKeyException("The page key is missing.");
		List<JSONObject> corrections = new ArrayList<>();
		JSONObject page = service_.read(() -> {
			KorridaServiceStub.Node n = service_.pagesByKey_.get(key);
			if (n == null) return null;
			for (KorridaServiceStub.Node c : n.children_.values()) corrections.add(new JSONObject(c.jo_.toString()));
			return new JSONObject(n.jo_.toString());
		});
		if (page == null) throw new WrongPageKeyException("No page has the key " + key + ".");
		String url = page.optString("url");
		String html = fetch(url);
		// replace the originals in the text between tags
		StringBuilder b = new StringBuilder();
		Matcher tags = TAG.matcher(html);
		int from = 0;
		while (from < html.length()) {
			int to = tags.find(from) ? tags.start() : html.length();
			String text = html.substring(from, to);
			for (JSONObject c : corrections) {
				text = originalPattern(c.optString("original")).matcher(text).replaceAll(Matcher.quoteReplacement(
						"<span class=\"korr\" id=\"korr" + c.optInt("id") + "\">" + marked(c.getJSONArray("air")) + "</span>"));
			}
			b.append(text);
			if (to < html.length()) b.append(tags.group());
			from = to < html.length() ? tags.end() : to;
		}
		html = insertAfterTag(b.toString(), "head", "<base href=\"" + escape(url) + "\">" + STYLE);
		if (!"false".equals(query.get("navi"))) {
			StringBuilder navi = new StringBuilder("<div class=\"korrnavi\">");
			for (JSONObject c : corrections) {
				navi.append("<a href=\"#\" onclick=\"document.getElementById('korr").append(c.optInt("id"))
					.append("').scrollIntoView();return false\">").append(marked(c.getJSONArray("air"))).append("</a>");
			}
			html = insertAfterTag(html, "body", navi.append("</div>").toString());
		}
		return html;
	}

	private String overviewPage(Map<String, String> query) throws Exception {
		String key = query.get("key");
		if (key == null || key.isEmpty()) throw new MissingProjectKeyException("The project key is missing.");
		String html = service_.read(() -> {
			KorridaServiceStub.Node p = service_.projectsByKey_.get(key);
			if (p == null) return null;
			String name = escape(p.jo_.optString("name"));
			StringBuilder b = new StringBuilder("<html><head><title>" + name + "</title>" + STYLE + "</head><body><h1>" + name + "</h1><ul>");
			for (KorridaServiceStub.Node page : p.children_.values()) {
				String title = page.jo_.optString("name", page.jo_.optString("url"));
				b.append("<li><a href=\"").append(escape(page.jo_.optString("correctionURL"))).append("\">").append(escape(title))
					.append("</a> (").append(page.children_.size()).append(")</li>");
			}
			return b.append("</ul></body></html>").toString();
		});
		if (html == null) throw new WrongProjectKeyException("No project has the key " + key + ".");
		return html;
	}
}
