/*
 * Builds a URL query string piece by piece. The constructor writes the given URL into a buffer and
 * records its length. Each append adds a URL-encoded name=value pair and puts '&' before every
 * pair except the first. Null or empty values are left out.
 */
package ru.ixravik.uc.uccontainer.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ParameterStringBuilder {

    private final StringBuilder sb;
    /**
     * Length of the URL prefix, used to tell whether any pair has been written yet.
     */
    private final int length;

    public ParameterStringBuilder(String url, int capacity) {
        sb = new StringBuilder(capacity);
        length = sb.append(url).length();
    }

    public ParameterStringBuilder(String url) {
        this(url, 128);
    }

    public int length() {
        return sb.length();
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    public ParameterStringBuilder append(final String parameter, Object value) {
        // A value whose toString() is empty is treated the same as null and adds nothing, not even
        // a separator.
        if (value != null && !value.toString().isEmpty()) {
            appendNext();
            sb.append(parameter).append('=').append(encode(value.toString()));
        }
        return this;
    }

    private void appendNext() {
        // With the prefix "a?" (length 2), the first pair makes "a?x=1" and the second makes
        // "a?x=1&y=2".
        if (sb.length() != length) {
            sb.append('&');
        }
    }

    private static String encode(String text) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+' and "a&b" becomes "a%26b".
            text = URLEncoder.encode(text, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 поддерживается всегда; при ошибке возвращается исходный текст.
        }
        return text;
    }
}
