package com.lorvirix.cortex.model;

/**
 * Date layouts the server uses: YYYY_MM_DD for date-only values, Long for
 * "yyyy-MM-dd'T'HH:mm:ss.SSSZ" and Long2 for "yyyy-MM-dd HH:mm:ss Z".
 */
public enum DateParseFormat {
    YYYY_MM_DD, Long, Long2;

    public static boolean isValid(DateParseFormat format) {
        return format != null;
    }
}
