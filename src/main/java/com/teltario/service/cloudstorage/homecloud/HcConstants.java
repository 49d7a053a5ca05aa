/*
 * Holds the debug-log flag and a feature gate that returns false.
 */
package com.teltario.service.cloudstorage.homecloud;

public class HcConstants {

    public final static boolean DBG = true;

    public static final boolean isEnable(){
        return false;
    }
}
