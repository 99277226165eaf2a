/*
 * Splits a string lazily into tokens at separator characters, while guard characters hide
 * separators: a toggle guard hides them until the same character appears again, and a one-shot
 * guard hides only the next character. nextEnd finds the next unguarded separator and nextToken
 * advances the shared positions p_ and q_ past it. toArray and toList count, reset and then read
 * every token, so they start from the beginning whatever was consumed before.
 */
package de.ixmedor.util.stringing;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class StringTokenizer2 implements Enumeration<String> {
	
	private final String s_;
	private final int len_;
	
	private final String separators_;
	private final boolean contractSeparators_;
	
	private final String toggleGuards_;
	private final String oneShotGuards_;
	
	private int p_, q_;
	
	private char guard_ = '\0';
	private boolean more_;
	
	/**
	 * Returns the index of the next separator at or after from that lies outside any guard, or -1;
	 * with toggle guard '"' and separator ',', scanning a"x,y",b from 0 returns 6.
	 */
	private int nextEnd(int from) {
		
		guard_ = '\0';
		for (int i = from; i < len_; ++i) {
			char c = s_.charAt(i);
			
			if(guard_!='\0') {
				// A one-shot guard is cleared by whatever character follows it, so that character
				// is skipped even when it is a separator.
				if(c==guard_ || oneShotGuards_.indexOf(guard_) > -1) {
					guard_ = '\0';
				}
				continue;
			}
			
			if(toggleGuards_.indexOf(c) > -1 || oneShotGuards_.indexOf(c) > -1) {
				guard_ = c;
				continue;
			}

			if(separators_.indexOf(c) > -1) {
				return i;
			}
		}
		
		return -1;
	}

	private boolean isASeparator(char c) {
		return separators_.indexOf(c) > -1;
	}
	
	public StringTokenizer2(
			String s,
			String separators, 
			boolean contractSeparators,
			String toggleGuards, 
			String oneShotGuards) {
		
		s_ = s;
		len_ = s_.length();
		// Empty input has no tokens at all, whereas any non-empty input yields at least one.
		more_ = len_ > 0;
		
		separators_ = separators;
		contractSeparators_ = contractSeparators;
		
		toggleGuards_ = toggleGuards;
		oneShotGuards_ = oneShotGuards;
	}
	
	public StringTokenizer2(String s, String separators, boolean contractSeparators) {
		this(s, separators, contractSeparators, "", "");
	}
	
	public StringTokenizer2(String s, String separators) {
		this(s, separators, false, "", "");
	}
	
	public String getSeparators() { 
		return separators_; 
	}
	
	public int countTokens() {
		if(len_ == 0) {
			return 0;
		}
		
		// Counts unguarded separators plus one, treating a run as one when contracting; a trailing
		// separator adds an empty last token, matching nextToken.
		int n = 1;
		int pos = -1;
		while((pos = nextEnd(pos+1)) >= 0) {
			
			if(contractSeparators_) {
				while(pos < len_-1 && isASeparator(s_.charAt(pos+1))) {
					++pos;
				}
			}
			
			++n;
		}
		
		return n;
	}
	
	@Override
	public boolean hasMoreElements() {
		return more_;
	}
	
	public boolean hasMoreTokens() {
		return more_;
	}
	
	@Override
	public String nextElement() {
		return nextToken();
	}
	
	public String nextToken() {
		
		if(!more_) {
			return null;
		}
		
		// Reached only after a separator at the very end: the empty token behind it is returned
		// and ends the sequence.
		if(p_==len_) {
			more_ = false;
			return "";
		}
		
		q_ = nextEnd(p_);
		
		if(q_ < 0) {
			more_ = false;
			return s_.substring(p_);
		}
		
		String ret = s_.substring(p_, q_);
		
		// With contraction, q_ moves to the last separator of the run, so "a,,b" yields "a" and
		// "b" instead of "a", "", "b".
		if(contractSeparators_) {
			while(q_ < len_-1 && isASeparator(s_.charAt(q_+1))) {
				++q_;
			}
		}
		
		p_ = q_+1;
		
		return ret;
	}
	
	public String nextToken(boolean trim, boolean trimToggleGuards) {
		String t = nextToken();
		if(t==null) {
			return null;
		}
		if(trim) {
			t = t.trim();
		}
		if(trimToggleGuards) {
			t = Stringing.trimOnce(t, toggleGuards_);
		}
		
		return t;
	}
	
	public String[] toArray(boolean trim, boolean trimToggleGuards) {
		
		int n = countTokens();
		if(n==0) {
			return new String[0];
		}
		
		String[] a = new String[n];
		int i = 0;
		// countTokens leaves the position untouched, so reset is needed to read every token from
		// the start into an array of exactly that size.
		reset();
		while(hasMoreTokens()) {
			a[i++] = nextToken(trim, trimToggleGuards);
		}
		
		return a;
	}
	
	public String[] toArray() {
		return toArray(false, false);
	}
	
	public List<String> toList() {
		return Arrays.asList(toArray(false, false));
	}
	
	public List<String> toList(boolean trim, boolean trimToggleGuards) {
		return Arrays.asList(toArray(trim, trimToggleGuards));
	}
	
	public static String[] toArray(
			String s,
			String separators, 
			boolean contractSeparators,
			String toggleGuards, 
			String oneShotGuards,
			boolean trim,
			boolean trimToggleGuards) {
		
		return new StringTokenizer2(s, separators, contractSeparators, toggleGuards, oneShotGuards)
			.toArray(trim, trimToggleGuards);
	}
	
	public static String[] toArray(
			String s,
			String separators, 
			boolean trim,
			boolean trimToggleGuards) {
		
		return new StringTokenizer2(s, separators, false, "", "")
			.toArray(trim, trimToggleGuards);
	}
	
	public static String[] toArray(String s, String separators) {
		return new StringTokenizer2(s, separators, false, "", "").toArray();
	}
	
	
	public static List<String> toList(
			String s,
			String separators, 
			boolean contractSeparators, 
			String toggleGuards, 
			String oneShotGuards,
			boolean trim,
			boolean trimToggleGuards) {
		
		return new StringTokenizer2(s, separators, contractSeparators, toggleGuards, oneShotGuards)
			.toList(trim, trimToggleGuards);
	}

	public static List<String> toList(
			String s,
			String separators,
			boolean trim,
			boolean trimToggleGuards) {
		
		return new StringTokenizer2(s, separators, false, "", "")
			.toList(trim, trimToggleGuards);
	}
	
	public static List<String> toList(String s, String separators) {
		return new StringTokenizer2(s, separators, false, "", "").toList();
	}

	
	public void reset() {
		q_ = 0;
		p_ = 0;
		more_ = len_ > 0;
	}
}
