/*
 * True only when OSInfo.getOSType() equals "Windows" exactly; null gives false.
 */
package com.fenvetix.msc.utils;

public class OSUtils {

    public static boolean isWindows() {
        return "Windows".equals(OSInfo.getOSType());
    }
}
