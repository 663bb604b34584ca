/*
 * Static wrappers over android.util.Log, using caller tags for i, d, w and e and the fixed plug-in
 * tag for o and oe, with oe also logging the throwable.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "uexEMM";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void o(String msg) {
        Log.i(TAG, msg);
    }

    public static void oe(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
