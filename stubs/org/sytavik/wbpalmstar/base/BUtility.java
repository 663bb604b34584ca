// Stand-in for the host engine's BUtility (paths and bitmap helpers); not the engine itself.
package org.sytavik.wbpalmstar.base;

import java.io.File;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;

public class BUtility {

	/** "wgt://a/b" -> widgetPath + "/a/b"; the stand-in resolves every widget type from widgetPath. */
	public static String makeRealPath(String path, String widgetPath, int wgtType) {
		return new File(widgetPath, path.substring("wgt://".length())).getAbsolutePath();
	}

	public static String getSdCardRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/** Always a new bitmap: the caller recycles both. */
	public static Bitmap imageScale(Bitmap src, int w, int h) {
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(src, null, new Rect(0, 0, w, h), null);
		return out;
	}
}
