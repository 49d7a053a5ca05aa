/*
 * Accepts debug log calls with a context, a message, or a tag, function name and message, and
 * returns from each without any effect.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.content.Context;

public class UserDebug {
    private static final String DEBUG_FILE_NAME = "debug.log";
    private static boolean isDebug = false;

    public static void setDebugContext(Context ct) {
    }

    /**
     * Each f overload has an empty body, so no argument is read, including null ones.
     */
    public static void f(Context ct, String log) {
    }

    public static void f(String log) {
    }

    public static void f(final String tag, final String function, final String log) {
    }
}
