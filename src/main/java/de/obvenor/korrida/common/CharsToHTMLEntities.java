/*
 * Escapes selected characters of a string as named HTML entities taken from a fixed table.
 */
package de.obvenor.korrida.common;

import java.util.HashMap;
import java.util.Map;

public class CharsToHTMLEntities {
    static private final Map<Character, String> map_;
    static {
        map_ = new HashMap<Character, String>();
        map_.put('<',  "&lt;");
        map_.put('>',  "&gt;");
        map_.put('"',  "&quot;");
        map_.put('\'', "&apos;");
        map_.put('&',  "&amp;");
        map_.put('ä',  "&auml;");
        map_.put('Ä',  "&Auml;");
        map_.put('à',  "&agrave;");
        map_.put('á',  "&aacute;");
        map_.put('ö',  "&ouml;");
        map_.put('Ö',  "&Ouml;");
        map_.put('ü',  "&uuml;");
        map_.put('Ü',  "&Uuml;");
        map_.put('€',  "&euro;");
        map_.put('ß',  "&szlig;");
        map_.put('&',  "&amp;");
    }
    /**
     * Only characters found both in these and in the table are replaced; walking from the end
     * keeps the unvisited indexes valid as entities lengthen the buffer, e.g. these "<" and s
     * "a<b" give "a&lt;b", while other table characters stay as they are.
     */
    static public String replace(String these, String s) {
        StringBuilder b = new StringBuilder(s);
        for(int i = s.length() - 1; i >= 0; --i) {
            char c = s.charAt(i);
            if (these.indexOf(c) > -1 && map_.containsKey(c)) b.replace(i, i + 1, map_.get(c));
        }
        return b.toString();
    }
}
