/*
 * Gates logging behind two boolean flags: a message reaches the Android log only when both the
 * global DEBUG flag and a per-call flag are true. Each level has a two-argument form that supplies
 * PRIVATE_DEBUG as the per-call flag and a three-argument form that takes it explicitly.
 */
package com.teltario.service.cloudstorage;

import android.util.Log;

public class MyLog {
	
	/**
	 * Set once in the static initializer; being final, it cannot be changed at runtime.
	 */
	public static final boolean DEBUG;

	static {
		if ( System.getProperty("ro.debuggable", "0").equals("1") ) {
           DEBUG = true;
		} else {
			DEBUG = true; // set DEBUG as true first
		}
	}
	 
	public static final boolean PRIVATE_DEBUG = true;
	 
	/**
	 * Two-argument forms delegate with PRIVATE_DEBUG, so they log whenever DEBUG is true.
	 */
	public static void v(String tag, String string) {
	    v(tag, string, PRIVATE_DEBUG);
	}
	 
	/**
	 * Passing false as the third argument suppresses a single message even when DEBUG is on.
	 */
	public static void v(String tag, String string, boolean is_private_debug) {
	    if (is_private_debug && DEBUG) {
	        Log.v(tag, string);
	    }
	}
	 
	public static void d(String tag, String string) {
	    d(tag, string, PRIVATE_DEBUG);
	}
	 
	public static void d(String tag, String string, boolean is_private_debug) {
	    if (is_private_debug && DEBUG) {
	        Log.v(tag, string);
	    }
	}
	 
	public static void i(String tag, String string) {
	    i(tag, string, PRIVATE_DEBUG);
	}
	 
	public static void i(String tag, String string, boolean is_private_debug) {
	    if (is_private_debug && DEBUG) {
	        Log.v(tag, string);
	    }
	}
	 
	public static void w(String tag, String string) {
	    w(tag, string, PRIVATE_DEBUG);
	}
	 
	public static void w(String tag, String string, boolean is_private_debug) {
	    if (is_private_debug && DEBUG) {
	        Log.v(tag, string);
	    }
	}
	 
	public static void e(String tag, String string) {
	    e(tag, string, PRIVATE_DEBUG);
	}
	 
	public static void e(String tag, String string, boolean is_private_debug) {
	    if (is_private_debug && DEBUG) {
	        Log.v(tag, string);
	    }
	}

}
