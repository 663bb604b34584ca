// Stand-in for the host engine's EUExUtil: resource look-up by name (0 or "" for a missing name).
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	private static int id(String name, String type) {
		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}

	public static String getString(String name) {
		int id = id(name, "string");
		return id == 0 ? "" : sContext.getString(id);
	}

	public static int getResLayoutID(String name) {
		return id(name, "layout");
	}

	public static int getResIdID(String name) {
		return id(name, "id");
	}

	public static int getResDrawableID(String name) {
		return id(name, "drawable");
	}

	public static int getResStringID(String name) {
		return id(name, "string");
	}
}
