/*
 * Classifies characters for splitting HTML text into words; unlike the plain-text rules, '<' also
 * ends a word and the non-breaking space (160) is not a space.
 */
package de.obvenor.korrida.common;

public abstract class CharDefsHTML {
	private static final  String punctuationChars_ = ",;.:-()[]{}!?'\"+*@€$%§/=";

	static public boolean isPunctuation(char c)              { return punctuationChars_.indexOf(c) > -1; }
	static public boolean isSpaceOrLineBreak(char c)         { return c == ' ' || c == '\t' || c == '\n' || c == '\r'; }
	static public boolean endsOrdinaryWord(char c)           { return isSpaceOrLineBreak(c) || c == '<' || isPunctuation(c); }
}
