package de.ixmedor.util.stringing;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Contains methods to compose and decompose strings, especially arrays of strings, thus emulating aspects of a
 * string manipulation framework.
 */
public class Stringing {
	
	   /*
	    * Array splitting and separation emulation
	    * ****************************************
	    */
	
		/**
		 * Given an array of strings, where each single string may itself contain several tokens separated by
		 * <code>delimiters</code>, the tokens are separated into an array of strings.
		 * 
		 * @param input  Input array of strings each possibly composed of several tokens, separated by the delimiters
		 * @param delimiters Delimiter characters (if more then one, in a contraction format <code>"[xyz]"</code>)
		 * @param trim Whether tokens shall be trimmed at both ends 
		 * @param removeEmptyElements Whether empty tokens (<code>length() == 0</code>) are removed from the list
		 *  that is returned
		 * @return {@link String}[] Array of separated tokens or <code>null</code> when
		 *  <code>input==null</code>.
		 * @throws PatternSyntaxException
		 * @see Pattern
		 */
		public static String[] splitAndSeparate (String[] input, String delimiters,
			boolean trim, boolean removeEmptyElements)
		{
			String[] toks;
			if (input == null) return null;
			// Returns the given array instance itself, without trimming or removing empties.
			if (input.length == 0 || delimiters == null || delimiters.isEmpty()) return input;
	    // Delimiters become a regex character class, e.g. ",;" gives "[,;]". Chars such as '^' or
	    // '\' keep their regex meaning inside it.
	    if (delimiters.charAt(0) != '[') delimiters = "[" + delimiters;
	    if (delimiters.charAt(delimiters.length() - 1) != ']') delimiters = delimiters + "]";
			List<String> li = new LinkedList<String>();
				for (String s : input) {
					if (s == null) {
						// A null element stays null unless empties are removed.
						if (! removeEmptyElements) li.add(null);
						continue;
					}
					// String.split drops trailing empty strings, so "a,b," gives only "a" and "b"
					// even when empties are kept.
					toks = s.split(delimiters);
					for (String t : toks) {
						if (trim) t = t.trim();
						if (t.length() > 0 || ! removeEmptyElements) li.add(t);
					}
				}
			return li.toArray(new String[li.size()]);
		}

		/**
		 * Given an array of strings, where each single string may itself be composed of several tokens separated by one of
		 * <code>delimiters</code>, the tokens are split by a {@link StringTokenizer3} and added into an array of strings.
		 *
		 * @param input  Input array of strings each possibly composed of several tokens, separated by the delimiters
		 * @param delimiters Delimiter characters
		 * @param pairwiseGuards Pairwise guard characters passed to the tokenizer
		 * @param escapeChars Escape characters passed to the tokenizer
		 * @param trim Whether tokens shall be trimmed at both ends
		 * @param unquote Whether tokens shall be unquoted
		 * @param removeEmptyElements Whether empty tokens are removed from the list
		 *  that is returned
		 * @return {@link String}[] Array of separated tokens or <code>null</code> when
		 *  <code>input==null</code>.
		 */
		public static String[] splitAndSeparate (
			String[] input,
			String delimiters,
			String pairwiseGuards,
			String escapeChars,
			boolean trim,
			boolean unquote,
			boolean removeEmptyElements)
		{
			StringTokenizer3 toks;
			if (input == null) return null;
			// Returns the given array instance itself, without any tokenizing.
			if (input.length == 0 || delimiters == null || delimiters.isEmpty()) return input;
			List<String> li = new LinkedList<String>();
				for (String s : input) {
					if (s == null) {
						if (! removeEmptyElements) li.add(s);
						continue;
					}
					// Uses one tokenizer per element; it receives the trim, unquote and removal
					// flags.
					toks = new StringTokenizer3
						(s, delimiters, pairwiseGuards, escapeChars,
							trim,
							unquote,
							removeEmptyElements);
					while (toks.hasMoreTokens()) li.add(toks.nextToken());
				}

				return li.toArray(new String[li.size()]);

		}


		/*
	   * Array formatting emulation
	   * **************************
	   */

	  /**
	   * Returns the String composed from this array of objects
	   * using the delimiter string <code>delim</code> inbetween
	   * the elements.
	   * 
	   * @param arr input object array
	   * @param delim delimiter string
	   * @return String composed by toString() on each element separated by <code>delim</code>
	   */
	  public static String arrayToString (Object[] arr, String delim)
		{
			if (arr == null) return null;
			if (arr.length == 0) return "";
			// A single non-null element is returned through its own toString.
			if (arr.length == 1 && arr[0] != null) return arr[0].toString();
	    StringBuilder b = null;
			for (Object o : arr) {
				if (b == null) b = new StringBuilder();
				else b.append(delim);
				// Null elements write nothing, but their delimiters stay, e.g. {null, "b"} with
				// "," gives ",b".
				if (o != null) b.append(o.toString());
			}
			return b.toString();
	  }

	  /**
	   * Returns the String composed from this array of strings
	   * using the delimiter string <code>delim</code> inbetween
	   * the elements.
	   * 
	   * @param arr input string array
	   * @param delim delimiter string
	   * @return concatenated string or <code>null</code> if <code>arr==null || arr.length==0</code>
	   *
	   */
	  public static String arrayToString (String[] arr, String delim)
	  {
	    // Unlike the Object[] version, an empty array gives null. Null elements after the first
	    // are written as the text "null".
	    if (arr == null || arr.length == 0) return null;
	    StringBuilder b = new StringBuilder(arr[0]);
	    for (int i=1; i< arr.length; i++) b.append(delim).append(arr[i]);
	    return b.toString();
	  }

	  /**
	   * Returns the String composed from this array of bytes
	   * using the delimiter string <code>delim</code> inbetween
	   * the elements.
	   * 
	   * @param arr input byte array
	   * @param delim delimiter string
	   * @return concatenated string or <code>null</code> if <code>arr==null || arr.length==0</code>
	   *
	   */
	  public static String arrayToString (byte[] arr, String delim)
	  {
	    if (arr == null || arr.length == 0) return null;
	    // Bytes are written as signed decimals, e.g. -1, not as chars or hex.
	    StringBuilder b = new StringBuilder().append(arr[0]);
	    for (int i=1; i< arr.length; i++) b.append(delim).append(arr[i]);
	    return b.toString();
	  }

	  /**
	   * Returns the String composed from this array of characters
	   * using the delimiter string <code>delim</code> inbetween
	   * the elements.
	   * 
	   * @param arr input character array
	   * @param delim delimiter string
	   * @return concatenated string or <code>null</code> if <code>arr==null || arr.length==0</code>
	   *
	   */
	  public static String arrayToString (char[] arr, String delim)
	  {
	    if (arr == null || arr.length == 0) return null;
	    // append(char) writes the char itself, e.g. {'a','b'} with "," gives "a,b".
	    StringBuilder b = new StringBuilder().append(arr[0]);
	    for (int i=1; i< arr.length; i++) b.append(delim).append(arr[i]);
	    return b.toString();
	  }

	  /**
	   * Returns the String composed from the range subarray of this array of strings
	   * using the delimiter string <code>delim</code> inbetween
	   * the elements for the subarray of the input array <code>arr</code>:<br>
	   *   <code>arr[</code><i>begin</i><code>],...,arr[</code><i>end</i><code>-1]</code>
	   * 
	   * @param arr input string array
	   * @param begin start index in array (inclusive)
	   * @param end end index in array (exclusive)
	   * @param delim delimiter string
	   * @return concatenated string or <code>null</code> if <code>arr==null<br>
	   *         || begin &lt; 0 || end &gt; arr.length || end &lt;= begin</code>
	   *
	   */
	  public static String arrayToString (String[] arr, int begin, int end, String delim)
	  {
	    // end is exclusive, e.g. {a,b,c} with begin 1, end 3 and "-" gives "b-c".
	    if (arr == null || begin < 0 || end > arr.length || end <= begin) return null;
	    StringBuilder b = new StringBuilder(arr[begin]);
	    for (int i=begin+1; i < end; i++) b.append(delim).append(arr[i]);
	    return b.toString();
	  }

	  /**
	   * Returns the String composed from the range subarray of this array of strings
	   * using the delimiter string <code>delim</code> inbetween
	   * the elements for the subarray of the input array <code>arr</code>:<br>
	   *   <code>arr[</code><i>begin</i><code>],...,arr[</code><i>arr.length-1</i><code>]</code>
	   * 
	   * @param arr input string array
	   * @param begin start index in array (inclusive)
	   * @param delim delimiter string
	   * @return concatenated string or <code>null</code> if <code>arr==null<br>
	   *         || begin &lt; 0 || begin &gt;= arr.length</code>
	   *
	   */
	  public static String arrayToString (String[] arr, int begin, String delim)
	  {
	    if (arr == null || begin < 0 || begin >= arr.length) return null;
	    StringBuilder b = new StringBuilder(arr[begin]);
	    for (int i=begin+1; i < arr.length; i++) b.append(delim).append(arr[i]);
	    return b.toString();
	  }

		/**
		 * Returns the String composed from this list of Objects
		 * using the delimiter string <code>delim</code> inbetween
		 * the elements.
		 * 
		 * @param li input object list
		 * @param delim delimiter string
		 * @return String composed by toString() on each element separated by <code>delim</code>
		 */
		public static String listToString (List<?> li, String delim)
		{
			if (li == null) return null;
			if (li.isEmpty()) return "";
			// Same rules as the Object[] version: an empty list gives "" and null elements write
			// nothing.
			if (li.size() == 1 && li.get(0) != null) return li.get(0).toString();
	    StringBuilder b = null;
			for (Object o : li) {
				if (b == null) b = new StringBuilder();
				else b.append(delim);
				if (o != null) b.append(o.toString());
			}
			return b.toString();
		}

		/**
		 * Returns an array of int's reconstructed from a comma- or semicolon-delimited
		 * string containing just the numbers as formated by {@link #toString(int[])}.
		 * @param s
		 * @return int[]
		 */
		public static int[] toIntArray(String s) {
			// split drops trailing empties, so "1,2," gives [1,2]. Spaces are not stripped, so "1,
			// 2" throws NumberFormatException.
			String[] numbers = s.split("[,;]");
			int[] array = new int[numbers.length];
			int i = 0;
			for (String n : numbers) array[i++] = Integer.parseInt(n);
			return array;
		}

		/**
		 * Translates an array of integers into a comma-separated list. 
		 * @param array
		 * @return String
		 */
		public static String toString(int[] array) {
			StringBuilder b = null;
			for (int i : array) {
				if (b == null) b = new StringBuilder();
				else b.append(",");
				b.append(i);
			}
			// An empty array gives "".
			return b == null ? "" : b.toString();
		}

		/**
		 * Returns an array of long's reconstructed from a comma- or semicolon-delimited
		 * string containing just the numbers as formated by {@link #toString(long[])}.
		 * @param s
		 * @return long[]
		 */
		public static long[] toLongArray(String s) {
			String[] numbers = s.split("[,;]");
			long[] array = new long[numbers.length];
			int i = 0;
			for (String n : numbers) array[i++] = Long.parseLong(n);
			return array;
		}

    /**
     * Converts an array of strings, each containing a single number, into a long array.
     * @param numbers
     * @return long[]
     */
    public static long[] toLongArray(String[] numbers) {
      long[] array = new long[numbers.length];
      int i = 0;
      for (String n : numbers) array[i++] = Long.parseLong(n);
      return array;
    }

    /**
     * Returns an string composed of the numbers of a long array.
     * @param array
     * @return string representation
     */
		public static String toString(long[] array) {
			// A null array gives null, and an empty array gives "".
			if (array == null) return null;
			if (array.length == 0) return "";
			StringBuilder b = new StringBuilder();
			for (long l : array) {
				// Testing the length works because every long appends at least one char.
				if (b.length() > 0) b.append(",");
				b.append(l);
			}
			return b.toString();
		}

		/**
		 * Returns an array of byte's reconstructed from a comma- or semicolon-delimited
		 * string containing just the numbers as formated by {@link #toString(byte[])}.
		 * @param s
		 * @return byte[]
		 */
		public static byte[] toByteArray(String s) {
			String[] numbers = s.split("[,;]");
			byte[] array = new byte[numbers.length];
			int i = 0;
			// parseByte accepts only -128 to 127, the range toString(byte[]) writes.
			for (String n : numbers) array[i++] = Byte.parseByte(n);
			return array;
		}

		/**
		 * Translates an array of bytes into the string of numbers separated by ",".
		 * @param array
		 * @return String
		 */
		public static String toString(byte[] array) {
			StringBuilder b = null;
			for (byte i : array) {
				if (b == null) b = new StringBuilder();
				else b.append(",");
				b.append(i);
			}
			return b == null ? "" : b.toString();
		}

		/**
		 * Translates an array of doubles into a comma-separated list. 
		 * @param array
		 * @return String
		 */
		public static String toString(double[] array) {
			StringBuilder b = null;
			for (double i : array) {
				if (b == null) b = new StringBuilder();
				else b.append(",");
				// append(double) writes Double.toString forms such as 1.0 or 1.0E10, which
				// parseDouble reads back.
				b.append(i);
			}
			return b == null ? "" : b.toString();
		}

		/**
		 * Returns an array of doubles reconstructed from a comma- or semicolon-delimited
		 * string containing just the numbers as formated by {@link #toString(double[])}.
		 * @param s
		 * @return double[]
		 */
		public static double[] toDoubleArray(String s) {
			String[] numbers = s.split("[,;]");
			double[] array = new double[numbers.length];
			int i = 0;
			// As with ints, a trailing separator is ignored and spaces cause
			// NumberFormatException.
			for (String n : numbers) array[i++] = Double.parseDouble(n);
			return array;
		}

		/*
	   * ListOfStrings formatting emulation
	   * **********************************
	   */
	
		/**
		 * Returns the String composed from this list of Strings
		 * using the delimiter string <code>delim</code> inbetween
		 * the elements.
		 *
		 * @param li input string list
		 * @param delim delimiter string
		 * @return String composed of the elements separated by <code>delim</code>
		 */
		public static String stringListToString (List<String> li, String delim)
		{
			if (li == null) return null;
			if (li.isEmpty()) return "";
			// A single non-null element is returned as the same instance.
			if (li.size() == 1 && li.get(0) != null) return li.get(0);
	    StringBuilder b = null;
			for (String s : li) {
				if (b == null) b = new StringBuilder();
				else b.append(delim);
				if (s != null) b.append(s);
			}
			return b.toString();
		}

		
		/*
	   * Set operations emulation
	   * ************************
	   */
	

		public static Set<String> toSetOfStrings(String[] ss) {
			// An empty input gives an immutable empty set; otherwise the result is a new mutable
			// HashSet.
			if (ss.length == 0) return Collections.emptySet();
			Set<String> set = new HashSet<String>();
			for (String s : ss) set.add(s);
			return set;
		}

		public static String[] combine(String[] a, String[] b) {
			// By using a set, we ensure uniqueness.
			Set<String> set = new HashSet<String>();
			// The order of the union follows the HashSet, not the inputs.
			for (String e : a) set.add(e);
			for (String e : b) set.add(e);
			// Copy back to an array.
			String[] union = new String[set.size()];
			int i=0;
			for (String e : set) union[i++] = e;
			return union;
		}

		
		/*
	   * Special character conversions
	   * *****************************
	   */

	  /**
	   * Replaces in a string a number of common escaped sequences
	   * such as newline, tab, double/single quotes.
	   * Thus, a new string is generated that rather contains the single whitespace or quote
	   * characters, omitting the leading backslashes.
	   * 
	   * @param s a string to translate 
	   * @return a string where the escape sequences have been expanded
	   */
	  private static String resolveEscapeSequences(String s) {
	    // Each pattern matches a literal backslash followed by the letter or quote.
	    s = s.replaceAll("\\\\n", "\n");
	    s = s.replaceAll("\\\\t", "\t");
	    s = s.replaceAll("\\\\r", "\r");
	    s = s.replaceAll("\\\\\"", "\"");
	    s = s.replaceAll("\\\\'", "'");
	    return s;
	  }

	  /**
	   * Replaces in a string plain text such as newline
	   * by translating to the corresponding HTML formatting tags
	   * so that the contents of <code>s</code> is formatted as wanted
	   * when displayed in a web interface.
	   * 
	   * @param s a string to translate
	   * @return a string that is proper HTML formated plain text
	   */
	  private static String formattingForHTML(String s) {
	    // Only newlines and tabs are translated.
	    s = s.replaceAll("\n", "<br>");
	    s = s.replaceAll("\t", "&nbsp; &nbsp;");
	    return s;
	  }

	  /*
	   * String utilities
	   * ****************
	   */

		/** 
	   * Splits the string <code>s</code> into substrings according to the delimiter character <code>delim</code>.<br>
	   * Substitutes String.split() by omitting regular expressions.
	   * 
	   * @param s a string
	   * @param delim a delimiter
	   * @return substrings according to delimiter
	   * @see String#split(String)
	   */
	  public static String[] split(String s,char delim) {
			// The first pass counts delimiters plus one; the second pass fills exactly that many
			// slots.
			int p, i, count=1, from=0;
			while ((p=s.indexOf(delim,from))!=-1) {
			  count++;
				p++;
				from=p;
			}
	  	String[] tokens=new String[count];
	  	from=0;
	  	i=0;
			while ((p=s.indexOf(delim,from))!=-1) {
				if (p==from) tokens[i++]="";
				else tokens[i++]=s.substring(from,p);
				p++;
				from=p;
			}
			// Unlike String.split, trailing empty tokens are kept, e.g. "a,,b," with ',' gives
			// ["a","","b",""].
			tokens[i]=s.substring(from);
			return tokens;
	  }

		
		/**
		 * Removes every leading and trailing c.
		 */
		public static String trim(String s, char c) {
			if (s==null || s.isEmpty()) return s;
			int p;
			for (p = 0; p < s.length() && s.charAt(p) == c; ++p);
			// A string made only of c gives "".
			if (p == s.length()) return "";
			int q;
			// This loop cannot pass p, because the char at p is known not to be c.
			for (q = s.length(); s.charAt(q-1) == c; --q);
			// When nothing is trimmed, the same instance is returned.
			if (p == 0 && q >= s.length()) return s;
			return s.substring(p, q);
		}

		/**
		 * Removes every leading and trailing char that appears in cc; when nothing is trimmed, the
		 * same instance is returned.
		 */
		public static String trim(String s, String cc) {
			if (s==null || s.isEmpty()) return s;
			int p;
			for (p = 0; p < s.length() && cc.indexOf(s.charAt(p)) > -1; ++p);
			if (p == s.length()) return "";
			int q;
			for (q = s.length(); cc.indexOf(s.charAt(q-1)) > -1; --q);
			if (p == 0 && q >= s.length()) return s;
			return s.substring(p, q);
		}

		/**
		 * Removes at most one c at each end, e.g. "xxax" gives "xa" and "x" gives "".
		 */
		public static String trimOnce(String s, char c) {
			if (s==null || s.isEmpty()) return s;
			int p = 0;
			if (p < s.length() && s.charAt(p) == c) ++p;
			if (p == s.length()) return "";
			int q = s.length();
			if (s.charAt(q-1) == c) --q;
			if (p == 0 && q >= s.length()) return s;
			return s.substring(p, q);
		}

		/**
		 * The two ends need not match, e.g. "'a\"" with cc "'\"" gives "a".
		 */
		public static String trimOnce(String s, String cc) {
			if (s==null || s.isEmpty()) return s;
			int p = 0;
			if (p < s.length() && cc.indexOf(s.charAt(p)) > -1) ++p;
			if (p == s.length()) return "";
			int q = s.length();
			if (cc.indexOf(s.charAt(q-1)) > -1) --q;
			if (p == 0 && q >= s.length()) return s;
			return s.substring(p, q);
		}

		public static String trimQuotesOnce(String s) {
			return trimOnce(s, "'\"");
		}

		/**
		 * Strips one pair only when both ends are the same char from cc and the length is at least
		 * 2. For example, "'a'" gives "a", while "'a\"" is unchanged.
		 */
		public static String trimOnceWhenPair(String s, char...cc) {
			if (s==null || s.isEmpty()) return s;
			for (char c : cc) {
				// Find the pair
				if (s.length() > 1 && s.charAt(0) == c && s.charAt(s.length()-1) == c)
					return s.substring(1, s.length()-1);
			}
			return s;
		}

		public static String trimQuotesWhenPair(String s) {
			return trimOnceWhenPair(s, '"', '\'');
		}

		public static String trimQuotes(String s) {
			return trim(s, "'\"");
		}

		/**
		 * The whole string must match. The result is a new LinkedList, or an immutable empty list
		 * when nothing matches.
		 */
		public static Collection<String> filter(Collection<String> coll, Pattern pattern, boolean positive) {
			List<String> li = null;
			for (String s : coll) {
				if (pattern.matcher(s).matches() == positive) {
					if (li == null) li = new LinkedList<String>();
					li.add(s);
				}
			}
			if (li != null) return li;
			return Collections.emptyList();
		}

		public static Collection<String> filter(Collection<String> coll, Pattern pattern) {
			return filter(coll, pattern, true);
		}

		/**
		 * The pattern is compiled again on every call.
		 */
		public static Collection<String> filter(Collection<String> coll, String pattern, boolean positive) {
			return filter(coll, Pattern.compile(pattern), positive);
		}
		
		public static Collection<String> filter(Collection<String> coll, String pattern) {
			return filter(coll, Pattern.compile(pattern), true);
		}
		
		/**
		 * Check if string <code>c</code> is an element of <code>set</code>.
		 *
		 * @param c String to search
		 * @param set Set of strings
		 * @return <code>true</code> if <code>c</code> is included in set
		 */
		public static boolean isContainedIn(String c, String... set) {
			// c must not be null; null entries in set never match.
			for (String s : set) if (c.equals(s)) return true;
			return false;
		}

		/**
		 * Check if string <code>c</code> is an element of <code>set</code>, ignoring case differences.
		 *
		 * @param c String to search
		 * @param set Set of strings
		 * @return <code>true</code> if <code>c</code> is included in set
		 */
		public static boolean isContainedInIgnoreCase(String c, String... set) {
			for (String s : set) if (c.equalsIgnoreCase(s)) return true;
			return false;
		}

		/**
		 * Derives the first index of any of the chars of the set in the base string
		 * that occurs.
		 *
		 * @param base
		 * @param cc
		 * @return index else <code>-1</code> if none is found
		 */
		public static int indexOfAnyCharIn(String base, char...cc) {
			// MAX_VALUE marks that nothing was found; an empty cc gives -1.
			int best = Integer.MAX_VALUE, p;
			for (char c : cc) if ((p = base.indexOf(c)) > -1)
				best = Math.min(best, p);
			return best == Integer.MAX_VALUE ? -1 : best;
		}

		/**
		 * Derives the last index of any of the chars of the set in the base string
		 * that occurs.
		 *
		 * @param base
		 * @param cc
		 * @return index else <code>-1</code> if none is found
		 */
		public static int lastIndexOfAnyCharIn(String base, char...cc) {
			int best = -1;
			// lastIndexOf gives -1 for an absent char, so -1 remains when none occurs.
			for (char c : cc) best = Math.max(best, base.lastIndexOf(c));
			return best;
		}

		/**
		 * Tests if <code>base</code> starts with <code>cand</code>.
		 * Case-insensitive.
		 *
		 * @param base
		 * @param cand
		 * @return <code>true</code> if <code>cand</code> is a prefix of <code>base</code>
		 */
		public static boolean startsWithIgnoreCase(String base, String cand) {
			// An empty cand is always a prefix. The length check comes first so that substring
			// never runs past base.
			return cand.isEmpty() || cand.length() <= base.length()
						 && cand.equalsIgnoreCase(base.substring(0, cand.length()));
		}

		/**
		 * Tests if <code>base</code> ends with <code>cand</code>.
		 * Case-insensitive.
		 *
		 * @param base
		 * @param cand
		 * @return <code>true</code> if <code>cand</code> is a suffix of <code>base</code>
		 */
		public static boolean endsWithIgnoreCase(String base, String cand) {
			// An empty cand is always a suffix. The length check keeps the substring start from
			// going negative.
			return cand.isEmpty() || cand.length() <= base.length()
						 && cand.equalsIgnoreCase(base.substring(base.length() - cand.length()));
		}

}
