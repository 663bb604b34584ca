// Stand-in for the host engine's EUtil (certificate password, root check).
package org.sytavik.wbpalmstar.engine;

import java.io.File;

import android.content.Context;

public class EUtil {

	/** The stand-in uses no client certificates. */
	public static String getCertificatePsw(Context context, String appId) {
		return null;
	}

	public static boolean deviceBeRoot() {
		return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
	}
}
