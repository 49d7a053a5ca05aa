/*
 * Holds one custom permission name as a string constant inside a nested permission class.
 */
package com.taobao.securityguard.test;

public final class Manifest {
    public static final class permission {
        public static final String APP_STATE="com.setaobao.bbox.permission.APP_STATE";
    }
}
