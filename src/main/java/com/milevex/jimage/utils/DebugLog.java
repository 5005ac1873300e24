/*
 * Gates Android logging behind compile-time flags; with the current values, verbose and debug
 * calls print nothing and only error messages reach Log.
 */
package com.milevex.jimage.utils;

import android.util.Log;

public class DebugLog {
	
	public static final boolean DEBUG	= false;
	public static final boolean VERBOSE	= false;
	public static final boolean ERROR 	= true;
	
	public static void v(String tag, String log) {
		if (VERBOSE) {
			Log.v(tag, log);
		}
	}
	
	public static void d(String tag, String log) {
		if (DEBUG) {
			Log.d(tag, log);
		}
	}
	
	public static void e(String tag, String log) {
		if (ERROR) {
			Log.e(tag, log);
		}
	}
}
