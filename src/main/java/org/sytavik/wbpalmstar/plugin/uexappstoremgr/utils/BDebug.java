/*
 * Static wrappers that pass tag and message straight to Android's info and error logs.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.util.Log;

public class BDebug {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
