// Stand-in for the host engine's ResoureFinder (resource look-up by name); not the engine itself.
package org.sytavik.wbpalmstar.base;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResoureFinder {

	private static final ResoureFinder sInstance = new ResoureFinder();
	private Context mContext;

	private ResoureFinder() {
	}

	public static ResoureFinder getInstance() {
		return sInstance;
	}

	public static ResoureFinder getInstance(Context context) {
		sInstance.mContext = context;
		return sInstance;
	}

	/** Text of the string resource, or "" when the name is missing. */
	public String getString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? "" : context.getString(id);
	}

	/** The drawable, or null when the name is missing. */
	public Drawable getDrawable(String name) {
		int id = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
		return id == 0 ? null : mContext.getResources().getDrawable(id, mContext.getTheme());
	}
}
