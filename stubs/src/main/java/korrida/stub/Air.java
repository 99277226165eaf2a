/*
 * Part of the stand-in for the Korrida server (the maker's backend, not in this repository):
 * computes a correction's "air", the {"kind","text"} segments that the client's CorrStyle shows,
 * from its original and corrected text by a diff over tokens as CharDefsPlainText splits them.
 */
package korrida.stub;

import de.obvenor.korrida.common.CharDefsPlainText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Air {
	private static final int MARK = 2; // length of a user comment marker ("^^")

	private static class Token {
		final String text_;
		final boolean comment_;

		Token(String text, boolean comment) {
			text_ = text;
			comment_ = comment;
		}

		boolean matches(Token other) {
			return !comment_ && !other.comment_ && text_.equals(other.text_);
		}
	}

	/** Splits text into tokens: each self token character alone, the characters between them together. */
	static List<String> split(String s) {
		List<String> li = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (CharDefsPlainText.isSelfToken(s.charAt(i))) {
				if (start < i) li.add(s.substring(start, i));
				li.add(s.substring(i, i + 1));
				start = i + 1;
			}
		}
		if (start < s.length()) li.add(s.substring(start));
		return li;
	}

	private static int findMarker(String s, int from, boolean start) {
		for (int i = from; i + MARK <= s.length(); i++) {
			String m = s.substring(i, i + MARK);
			if (start ? CharDefsPlainText.isUserCommentStart(m) : CharDefsPlainText.isUserCommentEnd(m)) return i;
		}
		return -1;
	}

	/** Tokens of the corrected text; text between comment markers (up to the end if unclosed) becomes one comment token. */
	private static List<Token> correctedTokens(String s) {
		List<Token> li = new ArrayList<>();
		int from = 0, open;
		while ((open = findMarker(s, from, true)) >= 0) {
			int close = findMarker(s, open + MARK, false);
			if (close < 0) close = s.length();
			for (String t : split(s.substring(from, open))) li.add(new Token(t, false));
			li.add(new Token(s.substring(open + MARK, close), true));
			from = Math.min(close + MARK, s.length());
		}
		for (String t : split(s.substring(from))) li.add(new Token(t, false));
		return li;
	}

	private static void add(JSONArray air, String kind, String text) {
		JSONObject last = air.optJSONObject(air.length() - 1);
		if (last != null && last.optString("kind").equals(kind) && !kind.equals("comment")) {
			last.put("text", last.optString("text") + text);
		} else {
			air.put(new JSONObject().put("kind", kind).put("text", text));
		}
	}

	/** @return the segments: unchanged text of kind "", removed "deletion", added "insertion", user comments "comment". */
	public static JSONArray of(String original, String corrected) {
		List<Token> a = new ArrayList<>();
		for (String t : split(original)) a.add(new Token(t, false));
		List<Token> b = correctedTokens(corrected);
		// lcs[i][j]: length of the longest common token sequence of a from i and b from j
		int[][] lcs = new int[a.size() + 1][b.size() + 1];
		for (int i = a.size() - 1; i >= 0; i--) {
			for (int j = b.size() - 1; j >= 0; j--) {
				lcs[i][j] = a.get(i).matches(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}
		JSONArray air = new JSONArray();
		int i = 0, j = 0;
		while (i < a.size() || j < b.size()) {
			if (i < a.size() && j < b.size() && a.get(i).matches(b.get(j))) {
				add(air, "", a.get(i++).text_);
				j++;
			} else if (j == b.size() || (i < a.size() && lcs[i + 1][j] >= lcs[i][j + 1])) {
				add(air, "deletion", a.get(i++).text_);
			} else {
				Token t = b.get(j++);
				add(air, t.comment_ ? "comment" : "insertion", t.text_);
			}
		}
		return air;
	}
}
