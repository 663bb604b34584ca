/*
 * Provides one process-wide SQLite helper for the download records, created lazily by a
 * synchronized getter.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载记录数据库：Downloader 表 (url, filePath, fileSize = 完整文件的字节数)。
 */
public class AppDownLoadDbHelper extends SQLiteOpenHelper {

	private static AppDownLoadDbHelper sInstance;

	private AppDownLoadDbHelper(Context context) {
		super(context, "appstore_download.db", null, 1);
	}

	public static synchronized AppDownLoadDbHelper getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept, so the singleton holds no activity alive.
			sInstance = new AppDownLoadDbHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	/** 可写数据库；调用者用完后关闭，下次调用会重新打开 */
	public static SQLiteDatabase getDB(Context context) {
		return getInstance(context).getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Downloader (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
				+ " filePath TEXT, fileSize INTEGER)");
	}

	/**
	 * With version 1 fixed in the constructor, this step does nothing; a schema change needs a
	 * higher version and its own step here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
