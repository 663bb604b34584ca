package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The engine's widget database, which holds the table widget(appId, spaceStatus).
 */
class WDBAdapter {
	static final String DB_NAME = "widgetone.db";
	private Context mContext;
	private SQLiteDatabase mDb;

	WDBAdapter(Context context) {
		mContext = context;
	}

	void open() {
		mDb = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	void update(String sql) {
		mDb.execSQL(sql);
	}

	void close() {
		mDb.close();
	}
}
