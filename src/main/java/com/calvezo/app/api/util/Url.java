/*
 * Encodes values for form bodies and query strings.
 */
package com.calvezo.app.api.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Url {

    /**
     * URL-encodes the value as UTF-8; null becomes "".
     */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            // Spaces become "+" and reserved characters %XX, e.g. "a b&c" gives "a+b%26c".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java must support UTF-8, so this branch only satisfies the checked exception.
            return s;
        }
    }
}
