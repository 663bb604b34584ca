// Stand-in for the host engine's activity: holds the root widget's EBrowserView (the widget comes
// in the Parcelable extra "currentWidgetData"), keeps the root widget's row in the engine's
// database widgetone.db, and keeps the app event listeners the plug-ins register.
package org.sytavik.wbpalmstar.engine;

import java.util.LinkedHashSet;
import java.util.Set;

import org.sytavik.wbpalmstar.engine.universalex.EUExEventListener;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

public class EBrowserActivity extends Activity {

	private final Set<EUExEventListener> mListeners = new LinkedHashSet<EUExEventListener>();
	private EBrowserView mBrwView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EUExUtil.init(this);
		WWidgetData widget = getIntent().getParcelableExtra("currentWidgetData");
		mBrwView = new EBrowserView(this, widget);
		setContentView(mBrwView);
		SQLiteDatabase db = openOrCreateDatabase("widgetone.db", MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS widget (appId TEXT PRIMARY KEY, spaceStatus INTEGER)");
		db.execSQL("INSERT OR IGNORE INTO widget (appId, spaceStatus) VALUES (?, ?)",
				new Object[] { widget.m_appId, widget.m_spaceStatus });
		db.close();
	}

	public EBrowserView getBrowserView() {
		return mBrwView;
	}

	public void registerAppEventListener(EUExEventListener l) {
		mListeners.add(l);
	}

	public void unRegisterAppEventListener(EUExEventListener l) {
		mListeners.remove(l);
	}
}
