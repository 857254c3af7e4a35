/*
 * Small helpers: the current time as yyyy-MM-dd HH:mm:ss text, a blank-string check, and
 * reflective construction through a no-argument constructor.
 */
package com.fenvetix.msc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utils definition
 */
public class Utils {
    public static SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String getSystemCurrentDate() {
        Date date = new Date(System.currentTimeMillis());
        // SimpleDateFormat is not thread-safe, so each call locks the shared instance while
        // formatting.
        synchronized (DEFAULT_DATE_FORMAT) {
            return DEFAULT_DATE_FORMAT.format(date);
        }
    }

    public static boolean notNullorEmpty(String str) {
        // A string of only whitespace counts as empty.
        return null != str && !str.trim().isEmpty();
    }


    /**
     * Wraps the two reflection failures in a plain Exception naming the class; other exceptions
     * the constructor throws pass through unwrapped.
     */
    public static Object newInstance(Class<?> c) throws  Exception {
        try {
            return c.newInstance();
        } catch (IllegalAccessException e) {
            throw new Exception("Could not instantiate class " + c.getName(), e);
        } catch (InstantiationException e) {
            throw new Exception("Could not instantiate class " + c.getName()
                + " Does it have a public no-argument constructor?", e);
        }
    }
}
