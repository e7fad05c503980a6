/*
 * Checks the form of an address: a local part, "@", then a domain with at least one dot. Null
 * gives false.
 */
package com.ixribex.am.backup;

import java.util.regex.Pattern;

public class EmailUtil {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }
}
