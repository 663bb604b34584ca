package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The engine's widget database: the table widget(appId, spaceStatus) is created when the file is new
 * (an erase of the app's data takes the file too).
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
		// IF NOT EXISTS lets open() run on every start. The primary key allows one row per appId.
		mDb.execSQL("CREATE TABLE IF NOT EXISTS widget (appId TEXT PRIMARY KEY, spaceStatus INTEGER)");
	}

	/**
	 * Runs the given SQL text as it is; the caller builds the statement.
	 */
	void update(String sql) {
		mDb.execSQL(sql);
	}

	void close() {
		mDb.close();
	}
}
