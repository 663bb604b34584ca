/*
 * Static logging helpers over android.util.Log, with per-call or fixed plug-in tags, plus a
 * caller-position string for messages.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.util.Log;

public class LogUtils {

	private static final String TAG = "uexAppStoreMgr";

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void o(String msg) {
		Log.d(TAG, msg);
	}

	/** 调用处的 "文件:行号 " */
	public static String getLineInfo() {
		// Index 0 is getLineInfo itself, so index 1 is the method that called it.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return caller.getFileName() + ":" + caller.getLineNumber() + " ";
	}

	public static void logDebug(boolean enabled, String msg) {
		if (enabled) {
			Log.d(TAG, msg);
		}
	}
}
