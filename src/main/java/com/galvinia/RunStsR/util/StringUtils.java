/*
 * Trims before testing, and trim drops every character up to U+0020, so tabs and newlines count as
 * blank.
 */
package com.galvinia.RunStsR.util;

public class StringUtils {

    /**
     * True for null, the empty string and white space only.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
