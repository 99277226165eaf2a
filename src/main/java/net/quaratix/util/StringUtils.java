/*
 * Static helpers that join an array or list into one delimited string, or check whether any
 * element of a string array equals, prefixes or ends a given string.
 */
package net.quaratix.util;

import java.util.List;

public abstract class StringUtils {

    /**
     * A null array gives null and an empty one gives an empty string; null elements become empty
     * text, so {"a", null, "b"} with "," yields "a,,b".
     */
    public static String arrayToString(Object[] arr, String delim) {
        if (arr == null)
            return null;
        if (arr.length == 0)
            return "";

        if (arr.length == 1 && arr[0] != null)
            return arr[0].toString();

        StringBuilder b = null;
        for (Object o : arr) {
            if (b == null)
                b = new StringBuilder();
            else
                b.append(delim);
            if (o != null)
                b.append(o.toString());
        }
        return b.toString();
    }

    public static boolean contains(String[] arr, String s) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(s))
                return true;
        }
        return false;
    }

    public static boolean startsWith(String[] prefixes, String s) {
        for (String prefix : prefixes) {
            if (s.startsWith(prefix))
                return true;
        }
        return false;
    }

    public static boolean endsWith(String[] postfixes, String s) {
        for (String postfix : postfixes) {
            if (s.endsWith(postfix))
                return true;
        }
        return false;
    }

    /**
     * An empty list gives an empty string and a single element is returned as is; ["a", "b"]
     * yields "a,b" with no spaces.
     */
    public static String commaSeparated(List<String> li) {
        if (li.size() == 0)
            return "";

        if (li.size() == 1)
            return li.get(0);

        StringBuilder b = null;
        for (String s : li) {
            if (b == null)
                b = new StringBuilder();
            else
                b.append(',');
            b.append(s);
        }
        return b.toString();
    }

}
