package com.newland.sdk.emvl3.api.common.util;

/**
 * Debug output of the library, off until configPrint(true) (EmvL3.setDebugMode).
 */
public class LoggerUtils {
    private static volatile boolean enabled = false;

    public static void configPrint(boolean print) {
        enabled = print;
    }

    public static void d(String msg) {
        print("D", msg);
    }

    public static void v(String msg) {
        print("V", msg);
    }

    public static void w(String msg) {
        print("W", msg);
    }

    public static void e(String msg) {
        print("E", msg);
    }

    private static void print(String level, String msg) {
        if (enabled) {
            System.out.println(level + "/EMVL3: " + msg);
        }
    }
}
