/*
 * Answers whether a download URL already has a row in the Downloader table.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.database.Cursor;

/**
 * 下载记录的查询。
 */
public class AppDownLoadDb {

	/** 该地址还没有下载记录时需要上报安装（下载），续下或重下同一地址不再上报 */
	public static boolean isInstallReport(Context context, String downloadUrl) {
		// String.valueOf turns a null URL into the text "null", so the query always binds a
		// string.
		Cursor c = AppDownLoadDbHelper.getInstance(context).getReadableDatabase()
				.rawQuery("SELECT url FROM Downloader WHERE url=?", new String[]{String.valueOf(downloadUrl)});
		try {
			return c.getCount() == 0;
		} finally {
			c.close();
		}
	}
}
