package com.cynetix.framework;

public class Utils {
    /** The app keeps its keys encoded; no decoder ships here, so the string is returned as it is. */
    public static String decodeString(String encoded) {
        return encoded;
    }
}
