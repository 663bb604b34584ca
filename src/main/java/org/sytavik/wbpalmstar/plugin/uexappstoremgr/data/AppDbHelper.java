/*
 * Creates and upgrades the store's SQLite schema, in which app_list and t_apps share the same app
 * columns.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用数据库：app_list（我的应用）、t_apps（已下载的应用）、update_info（待安装的更新包）。
 * 版本 2 加入了 app_list 的 wgtAppId 和 new_app 两列。
 */
public class AppDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "appstore.db";
	private static final int DB_VERSION = 2;
	/**
	 * Shared by app_list and t_apps, so a column added here reaches both tables on new installs;
	 * existing databases only get what onUpgrade adds.
	 */
	private static final String APP_COLUMNS = "store_id TEXT, app_key TEXT, app_name TEXT, type INTEGER,"
			+ " download_url TEXT, icon_url TEXT, state INTEGER, install_path TEXT, app_ver TEXT,"
			+ " certificates_path TEXT, certificates_pwd TEXT, package_name TEXT, certificates_url TEXT,"
			+ " appId TEXT, wgtAppId TEXT, app_size TEXT";

	public AppDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE app_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + APP_COLUMNS
				+ ", mainApp TEXT, default_app INTEGER, remain_app INTEGER, new_app INTEGER)");
		db.execSQL("CREATE TABLE t_apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + APP_COLUMNS + ")");
		db.execSQL("CREATE TABLE update_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, store_id TEXT,"
				+ " file_path TEXT, app_ver TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version 1 database gets the two app_list columns; any column added later needs its own
		// version step here and a higher DB_VERSION.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE app_list ADD COLUMN wgtAppId TEXT");
			db.execSQL("ALTER TABLE app_list ADD COLUMN new_app INTEGER");
		}
	}
}
