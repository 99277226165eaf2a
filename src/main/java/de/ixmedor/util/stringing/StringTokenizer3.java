/*
 * Splits the whole input eagerly in the constructor into a token list, which the Enumeration
 * methods then walk with a cursor. Delimiters count only outside guards; pairwiseGuards is read
 * two characters at a time, an equal pair making a quote-like toggle guard and a differing pair a
 * nestable opener and closer. Escape characters make the next character literal. Each token may be
 * trimmed, passed through Stringing.trimQuotesOnce and dropped when empty.
 */
package de.ixmedor.util.stringing;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;

public class StringTokenizer3 implements Enumeration<String> {
	
	List<String> tokens_ = new ArrayList<>(5);
	int pos_;
	
	
	public StringTokenizer3(
			String base,
			String delimiters,
			String pairwiseGuards,
			String escapeChars,
			boolean trim,
			boolean unquote, 
			boolean ignoreEmptyTokens) {
		
		if(pairwiseGuards==null) {
			pairwiseGuards = "";
		}
		else if(pairwiseGuards.length() % 2 != 0) {
			throw new IllegalArgumentException(
					"Parameter specifying on-off guards needs pairs of chars"+
					" that turn guarding on and off.");
		}
		
		if(escapeChars==null) {
			escapeChars = "";
		}
		
		String nestableOn = "";
		String nestableOff = "";
		
		String toggleGuards = "";
		
		for (int i = 0; i < pairwiseGuards.length(); i+=2) {
			
			if(pairwiseGuards.charAt(i) == pairwiseGuards.charAt(i+1)) {
				toggleGuards += ""+pairwiseGuards.charAt(i);
			}
			else {
				nestableOn += ""+pairwiseGuards.charAt(i);
				nestableOff += ""+pairwiseGuards.charAt(i+1);
			}
		}
		
		// The top of the stack is the character that ends the innermost open guard; while the
		// stack is non-empty, delimiters are ignored, and nestable is false inside a toggle guard,
		// so openers there are not tracked. With delimiter ',' and guards "()''", "a,(b,'c)'),d"
		// yields a, (b,'c)'), d before trimming and unquoting.
		Stack<Character> stack = new Stack<>();
		
		boolean nestable = true;
		boolean esc = false;
		
		StringBuilder b = new StringBuilder();
		
		for (int i = 0; i < base.length(); i++) {
			
			char c = base.charAt(i);
			
			// The escape character and the escaped character both fall through to be appended, so
			// they stay in the token; only their effect on guards and delimiters is suppressed.
			if(esc) {
				esc = false;
			}
			else if(escapeChars.indexOf(c) > -1) {
				esc = true;
			}
			
			else if(!stack.isEmpty()) {
				
				if(c == stack.peek()) {
					stack.pop();
					nestable = true;
					
				} else if(nestable) {
					
					if(nestableOn.indexOf(c) > -1) {
						stack.push(nestableOff.charAt(nestableOn.indexOf(c)));
					}
					
					else if(toggleGuards.indexOf(c)>-1) {
						stack.push(c);
						nestable = false;
					}
				}
			}
			
			else if(nestableOn.indexOf(c) > -1) {
				stack.push(nestableOff.charAt(nestableOn.indexOf(c)));
			}
			
			else if(toggleGuards.indexOf(c)>-1) {
				stack.push(c);
				nestable = false;
			}
			
			else if(delimiters.indexOf(c)>-1) {
				
				String t = trim ? b.toString().trim()
						: b.toString();
						
				if(unquote) {
					t = Stringing.trimQuotesOnce(t);
				}
				
				if( !t.isEmpty() || !ignoreEmptyTokens) {
					tokens_.add(t);
				}
				
				b.setLength(0);
				
				continue; // without appending this delimiter to the builder
			}
			
			b.append(c);
		}
		
		// last token
		String t = trim ? b.toString().trim()
				: b.toString();
				
		if(unquote) {
			t = Stringing.trimQuotesOnce(t);
		}
		
		if( !t.isEmpty() || !ignoreEmptyTokens) {
			tokens_.add(t);
		}
	}
	
	public StringTokenizer3(
			String base,
			String delimiters,
			String pairwiseGuards,
			String escapeChars,
			boolean trim) {
		
		this(	base, 
				delimiters, 
				pairwiseGuards, 
				escapeChars, 
				trim, 
				true, 
				true);
	}
	
	public StringTokenizer3(String base, String delimiters) {
		// Defaults to no guards and no escapes, with trimming, unquoting and dropping of empty
		// tokens all switched on.
		this(	base, 
				delimiters, 
				null, 
				null, 
				true, 
				true, 
				true);
	}
	
	@Override
	public boolean hasMoreElements() {
		return pos_ < tokens_.size();
	}
	
	@Override
	public String nextElement() {
		return pos_ < tokens_.size() ? tokens_.get(pos_++) : null;
	}
	
	
	public boolean hasMoreTokens() {
		return pos_ < tokens_.size();
	}

	public String nextToken() {
		return pos_ < tokens_.size() ? tokens_.get(pos_++) : null;
	}
	
	
	/** 
	 * Returns the total number of tokens. 
	 * 		Doesn't consider progress so far.
	 */
	public int countTokens() {
		return tokens_.size();
	}
	
	/** Returns the internal list of tokens directly */
	public List<String> getTokens() {
		// The list itself is returned, so changes to it alter what the cursor methods and
		// countTokens see.
		return tokens_;
	}
	
	/** Returns the array of tokens */
	public String[] getTokenArray() {
		return tokens_.toArray(new String[tokens_.size()]);
	}
}
