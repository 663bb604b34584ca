// Stand-in for the host engine's plug-in base class: holds the context and view, hands JS callbacks
// to the view and prints finishWidget requests.
package org.sytavik.wbpalmstar.engine.universalex;

import org.sytavik.wbpalmstar.engine.EBrowserView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class EUExBase {

	protected Context mContext;
	protected EBrowserView mBrwView;

	public EUExBase(Context context, EBrowserView inParent) {
		mContext = context;
		mBrwView = inParent;
	}

	protected abstract boolean clean();

	/** Hands name(opCode,dataType,'data') to the view on the UI thread; data as an escaped JS string. */
	public void jsCallback(String name, int opCode, int dataType, String data) {
		String text = data == null ? "" : data.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		final String script = "javascript:" + name + "(" + opCode + "," + dataType + ",'" + text + "')";
		Runnable run = new Runnable() {
			@Override
			public void run() {
				mBrwView.loadUrl(script);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			run.run();
		} else {
			new Handler(Looper.getMainLooper()).post(run);
		}
	}

	/** The stand-in has no sub-widget windows: it prints that the widget appId was asked to close. */
	public void finishWidget(String resultInfo, String appId, boolean b) {
		System.out.println("finishWidget " + appId + " " + resultInfo);
	}
}
