package com.newland.sdk.emvl3.api.common.util;

public class StringUtils {

    /**
     * True for a non-empty string of the digits 0 to 9 only.
     */
    public static boolean isDigital(String str) {
        return str != null && str.matches("[0-9]+");
    }
}
