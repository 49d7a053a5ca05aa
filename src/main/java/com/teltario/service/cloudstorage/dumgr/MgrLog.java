/*
 * Shared debug-logging switch for this package.
 */
package com.teltario.service.cloudstorage.dumgr;

public class MgrLog {
    /**
     * Read once at class load.
     */
    public static final boolean DBG = AsusSystemProperties.isUserDebug();
}
