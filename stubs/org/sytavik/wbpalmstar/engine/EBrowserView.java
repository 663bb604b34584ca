// Stand-in for the host engine's browser view: a WebView showing one widget. It keeps each script
// it is given (the JS callbacks) in `scripts`, which the example and the tests read, and logs it.
package org.sytavik.wbpalmstar.engine;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class EBrowserView extends WebView {

	public final List<String> scripts = new ArrayList<String>();
	private final WWidgetData mWidget;
	private final EBrowserWindow mWindow = new EBrowserWindow();

	public EBrowserView(Context context, WWidgetData widget) {
		super(context);
		mWidget = widget;
	}

	public WWidgetData getCurrentWidget() {
		return mWidget;
	}

	public EBrowserWindow getBrowserWindow() {
		return mWindow;
	}

	@Override
	public void loadUrl(String url) {
		if (url.startsWith("javascript:")) {
			scripts.add(url.substring("javascript:".length()));
			Log.i("EBrowserView", url);
		}
		super.loadUrl(url);
	}
}
