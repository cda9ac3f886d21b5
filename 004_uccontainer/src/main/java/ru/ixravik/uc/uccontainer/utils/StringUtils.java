/*
 * Truncates a string to at most limit characters, and null passes through unchanged.
 */
package ru.ixravik.uc.uccontainer.utils;

public class StringUtils {
    public static String limit(String str, int limit) {
        if(str==null)
            return null;
        // limit must not be negative for non-null input; "abcdef" with 3 gives "abc".
        return str.length()>limit? str.substring(0, limit): str;
    }
}
