// Stand-in for the host engine's image loader: the plug-ins only keep and pass on the shared instance.
package org.sytavik.wbpalmstar.base.cache;

import android.content.Context;

public class ImageLoaderManager {

	private static final ImageLoaderManager sInstance = new ImageLoaderManager();

	private ImageLoaderManager() {
	}

	public static ImageLoaderManager initImageLoaderManager(Context context) {
		return sInstance;
	}
}
