/*
 * Expands a pattern into every string it describes and passes each to a Handler: text in [ ] may
 * be dropped or kept, and ( ) holds alternatives split at top-level |. The recursive go collects
 * literal text and forks at each bracket or parenthesis, handing a string over once the pattern's
 * end is reached.
 */
package de.ixmedor.util.stringing;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * A simple expander of string patterns, featuring optional parts, grouping
 * and alternatives.
 */
public class SimpleStringPatternExpander {
	
	private static final Log log_ = LogFactory.getLog(SimpleStringPatternExpander.class);
	
	/**
	 * Returns the index of the matching off character, skipping whole nested pairs of either kind
	 * by recursion, or base.length() if there is none; a stray otherOff is logged and skipped.
	 */
	private static int getPosOfClosing(
					String base, int start, 
					char on, char off, 
					char otherOn, char otherOff ) {
		
		for (int i = start; i < base.length(); ++i) {
			char c = base.charAt(i);
			if(c==off) {
				return i;
			}
			
			else if(c==on) {
				i = getPosOfClosing(base, i+1, on, off, otherOn, otherOff);
			}
			
			else if(c==otherOn) {
				i = getPosOfClosing(base, i+1, otherOn, otherOff, on, off);
			}
			
			else if(c==otherOff) {
				log_.warn("Malformed lexical pattern in \""+
					base+"\": \""+otherOff+"\" inside \""+on+"..."+off+"\" (ignored)");
			}
		}
		
		return base.length();
	}
	
	private static int getPosOfClosingBracket(String base, int pos) {
		return getPosOfClosing(base, pos, '[', ']', '(', ')');
	}
	
	private static int getPosOfClosingParenthesis(String base, int pos) {
		return getPosOfClosing(base, pos, '(', ')', '[', ']');
	}
	
	/**
	 * Pipes nested inside brackets or parentheses are not split points; the list always gets at
	 * least one entry, so empty input gives one empty alternative.
	 */
	private static List<String> splitAtPipes(String s) {
		
		int brackets = 0;
		int parentheses = 0;
		
		List<String> li = new LinkedList<>();
		int p = 0;
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if(c=='|') {
				if(brackets==0 && parentheses==0) {
					li.add(s.substring(p, i));
					p = i+1;
				}
			}
			else if(c=='[') {
				++brackets;
			}
			else if(c==']') {
				--brackets;
			}
			else if(c=='(') {
				++parentheses;
			}
			else if(c==')') {
				--parentheses;
			}
		}
		
		li.add(s.substring(p, s.length()));
		
		return li;
	}
	
	private static void go( String prefix, 
		String base, int start,
		Handler h) {
		
		StringBuilder b = new StringBuilder();	
		for (int i = start; i < base.length(); ++i) {
			char c = base.charAt(i);
			
			if(c=='[') {
				// The variant without the optional part is emitted first, by restarting after its
				// closing bracket; the loop then continues into the bracket contents, whose ']' is
				// skipped below, so "a[b]c" yields "ac" then "abc".
				go(prefix+b, base, getPosOfClosingBracket(base, i+1)+1, h);
				continue;
			}
			
			if(c=='(') {
				int q = getPosOfClosingParenthesis(base, i+1);
				List<String> li = splitAtPipes(base.substring(i+1, q));
				for(String a: li) {
					// Each alternative is joined to the rest of the pattern and expanded from
					// scratch, so "x(a|b)y" gives "xay" then "xby"; an unclosed parenthesis leaves
					// no rest to append.
					go( prefix+b, 
						q==base.length() ? a : a+base.substring(q+1), 
						0, 
						h );
				}
				return;
			}
			
			if(c==']' || c==')') {
				continue;
			}
			
			b.append(c);
		}
		
		h.handle(prefix+b.toString());
	}
	
	public static void expand(String s, Handler h) {
		go("", s, 0, h);
	}
	
	public static List<String> expand(String s) {
		List<String> li = new LinkedList<>();
		
		SimpleStringPatternExpander.expand(
			s,
			f->li.add(f));
		
		return li;
	}
	
	public static interface Handler {
		void handle(String expanded);
	}
}
