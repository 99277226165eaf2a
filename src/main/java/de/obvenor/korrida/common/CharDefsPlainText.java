/*
 * Static character tests for tokenizing plain text, where each space, line break or punctuation
 * character forms a token of its own, as isSelfToken reports.
 */
package de.obvenor.korrida.common;

public abstract class CharDefsPlainText {
	private static final  String punctuationChars_ = ",;.:-()[]{}!?'\"+*@€$%§/=";

	static public boolean isPunctuation(char c)     { return punctuationChars_.indexOf(c) > -1; }
	/**
	 * Char 160 is the non-breaking space, treated like an ordinary space.
	 */
	static public boolean isSpace(char c)		   { return c == ' ' || c == '\t' || c == 160; }
	static public boolean isLineBreak(char c)	      { return c == '\n' || c == '\r'; }
	static public boolean isSpaceOrLineBreak(char c) { return c == ' ' || c == '\t' || c == 160 || c == '\n' || c == '\r'; }

	static public boolean isUserCommentMarkerChar(char c) { return c == '^' || c == '^'; }
	/**
	 * Opening and closing markers are the same two-character string, so only position tells a
	 * start from an end.
	 */
	static public boolean isUserCommentStart(String s)    { return "^^".equals(s); }
    static public boolean isUserCommentEnd(String s)      { return "^^".equals(s); }

	static public boolean isSelfToken(char c)        { return isSpace(c) || isLineBreak(c) || isPunctuation(c); }
}
