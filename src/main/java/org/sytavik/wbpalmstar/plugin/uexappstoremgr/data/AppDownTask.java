package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;

/**
 * 应用下载任务：把地址下载到 widgetone/down/&lt;id&gt;.apk 或 .zip，在 Downloader 表记下地址、文件和完整大小，
 * 下载中保存进度并发送 "downloadPercent" 广播 (appId = 商店 id, percent)。
 */
public class AppDownTask extends MyAsyncTask {

	private static final String TAG = "AppDownTask";
	private AppBean mBean;
	private Context mCtx;
	private boolean isWait;
	/** 任务所属应用在主界面网格中的位置，由 ViewDataManager3 设置 */
	int position = -1;

	public AppDownTask(AppBean bean, Context ctx) {
		mBean = bean;
		mCtx = ctx;
	}

	public String getTaskId() {
		return mBean.getId();
	}

	public int getPosition() {
		return position;
	}

	/** 等待中的任务被取消时保留已保存的进度 */
	public void setWait(boolean wait) {
		isWait = wait;
	}

	/**
	 * params[0] 下载地址，params[1] "0" 下载 / "1" 更新，params[2] 安装包类型（可选）。
	 * 返回下载好的文件，失败或取消返回 null。
	 */
	@Override
	protected Object doInBackground(Object... params) {
		String url = (String) params[0];
		File file = new File(BUtility.getSdCardRootPath() + "widgetone/down/",
				mBean.getId() + (2 == mBean.getType() ? ".apk" : ".zip"));
		HttpURLConnection conn = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtils.w(TAG, "download " + url + " : HTTP " + conn.getResponseCode());
				return null;
			}
			long total = conn.getContentLengthLong();
			saveDownloader(url, file, total);
			long done = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int percent = -1;
				for (int n; !isCancelled() && (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
					done += n;
					if (total > 0 && done * 100 / total != percent) {
						percent = (int) (done * 100 / total);
						publishProgress(percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return isCancelled() || (total >= 0 && done != total) ? null : file;
		} catch (IOException e) {
			LogUtils.e(TAG, "download " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void saveDownloader(String url, File file, long total) {
		SQLiteDatabase db = AppDownLoadDbHelper.getDB(mCtx);
		try {
			db.execSQL("DELETE FROM Downloader WHERE url=?", new Object[]{url});
			db.execSQL("INSERT INTO Downloader (url, filePath, fileSize) VALUES (?, ?, ?)",
					new Object[]{url, file.getAbsolutePath(), total});
		} finally {
			db.close();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		int percent = values[0];
		CommonUtility.saveProgress(mCtx, mBean, percent);
		Intent intent = new Intent("downloadPercent");
		intent.putExtra("appId", mBean.getId());
		intent.putExtra("percent", percent);
		intent.setPackage(mCtx.getPackageName());
		mCtx.sendBroadcast(intent);
	}

	@Override
	public void handleOnCanceled(MyAsyncTask task) {
		if (!isWait) {
			CommonUtility.removeProgress(mCtx, mBean);
		}
	}
}
