/*
 * One static check comparing Build.TYPE with a fixed literal, false for any other build.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.Build;

/**
 * Reads the build's system properties.
 */
public class AsusSystemProperties {
    /** True on a userdebug build, where the package logs its debug lines. */
    public static boolean isUserDebug() {
        return "userdebug".equals(Build.TYPE);
    }
}
