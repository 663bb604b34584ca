package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMUtility;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AnalyticsUtility {

	private static final String TAG = "AnalyticsUtility";
	/** Per-app report stores, keyed by name + appId; the main widget's thread keeps its own in "app". */
	private static final String SP_REPORT = "emmReport";
	/** Every record ends with this, since stored data is joined with no separator. */
	private static final String RECORD_END = "\n";

	/** "yyyy/MM/dd HH:mm:ss": the report threads read it back with new Date(String). */
	public static String getNowTime() {
		return formatTime(System.currentTimeMillis());
	}

	private static String formatTime(long time) {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe and several
		// report threads call this. It uses the device's time zone, and Locale.US keeps the digits
		// ASCII.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(time));
	}

	/**
	 * "k1:v1,k2:v2" in the map's iteration order. An empty map gives "".
	 */
	public static String getMapToString(Map map) {
		StringBuilder sb = new StringBuilder();
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			sb.append(entry.getKey()).append(":").append(entry.getValue());
			if (it.hasNext()) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/** "appName;ver": the two fields the start-authorize record has at this place. */
	public static String getAppNameVer(Context ctx, String spName, String ver) {
		// The label from the manifest, followed by ver as given.
		return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()) + ";" + ver;
	}

	public static String getDeviceResolution(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Pixel size in the current orientation, for example "1080*1920".
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getMobileOperatorName(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String name = tm.getNetworkOperatorName();
		return name == null ? "" : name;
	}

	/** "WIFI" on Wi-Fi (the report threads test exactly that), else the network's type name, or "". */
	public static String getNetName(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : info.getTypeName();
	}

	public static String getAppIdAppKeyMD5(String appId, String appKey) {
		// MD5 of appId and appKey joined by ":", as 32 lowercase hex characters.
		return md5(appId + ":" + appKey);
	}

	public static String getMacAddress(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		return info == null ? "" : info.getMacAddress();
	}

	public static String getSerialNumber() {
		return Build.SERIAL;
	}

	public static void setReportAddress(Context ctx, String appId, String address) {
		// All apps share the one store, so each key carries the appId as a suffix.
		getReportPrefs(ctx).edit().putString("reportAddress" + appId, address).commit();
	}

	/** "" until IPLocation has stored the address. */
	public static String getReportAddress(Context ctx, String appId) {
		return getReportPrefs(ctx).getString("reportAddress" + appId, "");
	}

	public static boolean isNetworkAvailable(Context ctx) {
		return AnalyticsAgent.getInstance().isNetworkAvailable(ctx);
	}

	/**
	 * The MD5 hex of the device's ANDROID_ID and the app key. The main widget's token (its app key
	 * is the "appkey" resource, as EUExEMM reads it) is also kept in the given preferences ("app")
	 * under "softToken", where the store plug-in reads it.
	 */
	public static String getSoftToken(Context ctx, String appKey, String spName) {
		String softToken = getWidgetSoftToken(ctx, appKey);
		// Only the main widget's key writes the token into spName; other widgets just get it
		// returned.
		if (TextUtils.equals(appKey, EMMUtility.decodeStr(EUExUtil.getString("appkey")))) {
			ctx.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString("softToken", softToken).commit();
		}
		return softToken;
	}

	public static String getWidgetSoftToken(Context ctx, String appKey) {
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The ANDROID_ID and the key are joined with no separator, unlike getAppIdAppKeyMD5, which
		// puts ":" between them.
		return md5(androidId + appKey);
	}

	public static void saveWidgetReportResult(Context ctx, WWidgetData wData, String res) {
		getReportPrefs(ctx).edit().putString("reportResult" + wData.m_appId, res).commit();
	}

	public static String getWidgetReportResult(Context ctx, WWidgetData wData) {
		return getReportPrefs(ctx).getString("reportResult" + wData.m_appId, "");
	}

	/** The reply's keys are the field names of EMMWidgetStatus; a missing key gives "". */
	public static EMMWidgetStatus parseStartReportJsonResult(String res) throws JSONException {
		// Throws JSONException when res is not a JSON object.
		JSONObject json = new JSONObject(res);
		EMMWidgetStatus status = new EMMWidgetStatus();
		status.status = json.optString("status");
		status.info = json.optString("info");
		status.newAppUrl = json.optString("newAppUrl");
		status.forceUpdate = json.optString("forceUpdate");
		status.needConfirm = json.optString("needConfirm");
		status.pkgType = json.optString("pkgType");
		status.updateHints = json.optString("updateHints");
		status.widgetStatus = json.optString("widgetStatus");
		status.closeHints = json.optString("closeHints");
		status.pushMes = json.optString("pushMes");
		status.appParam = json.optString("appParam");
		status.widgetPlugins = json.optString("widgetPlugins");
		status.widgetWnds = json.optString("widgetWnds");
		status.eraseData = json.optString("eraseData");
		status.mySpaceStatus = json.optString("mySpaceStatus");
		status.mySpaceMoreApp = json.optString("mySpaceMoreApp");
		status.widgetAdStatus = json.optString("widgetAdStatus");
		status.reportMethod = json.optString("reportMethod");
		return status;
	}

	public static void saveWidgetStatus(Context ctx, EMMWidgetStatus status, String requestMsg, String url,
			WWidgetData wData) {
		// Of the reply, only status and widgetStatus are stored, along with the request message
		// and URL.
		getReportPrefs(ctx).edit().putString("status" + wData.m_appId, status.status)
				.putString("widgetStatus" + wData.m_appId, status.widgetStatus)
				.putString("requestMsg" + wData.m_appId, requestMsg)
				.putString("requestUrl" + wData.m_appId, url).commit();
	}

	/**
	 * Drains what AnalyticsAgent recorded for the widget into records, each ended by RECORD_END:
	 * the window views (kept for the main widget, as they are not per app), the set events, and
	 * the finished begin/end events. Returns "" when there is nothing.
	 */
	public static String collectReportData(WWidgetData wData) {
		StringBuilder sb = new StringBuilder();
		if (wData.m_wgtType == 0) {
			// Reading and clearing under the list's lock means an entry added by code holding the
			// same lock is either reported now or left for the next call, never lost between the
			// two.
			synchronized (AnalyticsAgent.startViewList) {
				for (String[] view : AnalyticsAgent.startViewList) {
					// Each view array is joined with ";" after the "0;" prefix: {"a","b"} becomes
					// "0;a;b\n". End views below get "1;".
					sb.append("0;").append(TextUtils.join(";", view)).append(RECORD_END);
				}
				AnalyticsAgent.startViewList.clear();
			}
			synchronized (AnalyticsAgent.endViewList) {
				for (String[] view : AnalyticsAgent.endViewList) {
					sb.append("1;").append(TextUtils.join(";", view)).append(RECORD_END);
				}
				AnalyticsAgent.endViewList.clear();
			}
		}
		List<String> showViewList = AnalyticsAgent.sShowViewListMap.get(wData.m_appId);
		if (showViewList != null) {
			synchronized (showViewList) {
				for (String event : showViewList) {
					sb.append(event).append(RECORD_END);
				}
				showViewList.clear();
			}
		}
		HashMap<String, Event> eventMap = AnalyticsThread.sEventMap.get(wData.m_appId);
		if (eventMap != null) {
			synchronized (eventMap) {
				// Loops over a copy of the keys, because removing from the map while walking
				// keySet would throw ConcurrentModificationException.
				for (Object key : eventMap.keySet().toArray()) {
					Event event = eventMap.get(key);
					// An event with a negative total time has not ended, so it stays in the map
					// for a later report.
					if (event.m_totalTime >= 0) {
						// "3;eventId;key;beginTime;clickNum;totalTime;[attributes]"
						sb.append(event.m_type).append(";").append(key).append(";")
								.append(formatTime(event.m_beginTime_int)).append(";").append(event.m_clickNum)
								.append(";").append(event.m_totalTime).append(";[").append(event.m_dict).append("]")
								.append(RECORD_END);
						eventMap.remove(key);
					}
				}
			}
		}
		return sb.toString();
	}

	/** The stored data of the app, which is cleared; "" when there is none. */
	public static String getReportData(Context ctx, String appId) {
		SharedPreferences sp = getReportPrefs(ctx);
		String data = sp.getString("reportData" + appId, "");
		// The stored data is cleared as soon as it is read. If sending fails, the caller must put
		// it back with saveReportData.
		sp.edit().putString("reportData" + appId, "").commit();
		return data;
	}

	/** Keeps data unless res is a JSON reply with status "success"; returns that status or null. */
	public static String saveReportData(Context ctx, String appId, String data, String res) {
		String status = null;
		try {
			// A null reply, a non-JSON reply or one without "status" leaves status null, so the
			// data is kept.
			status = new JSONObject(res).getString("status");
		} catch (Exception e) {
			LogUtils.d(TAG, "report reply: " + res);
		}
		if (!"success".equals(status)) {
			// The data goes after whatever was stored since getReportData cleared it.
			saveReportData(ctx, appId, data);
		}
		return status;
	}

	public static void saveReportData(Context ctx, String appId, String data) {
		// Null or empty data writes nothing.
		if (!TextUtils.isEmpty(data)) {
			SharedPreferences sp = getReportPrefs(ctx);
			// Appends without a separator. Because every record ends with RECORD_END, "a\n"
			// followed by "b\n" gives "a\nb\n".
			sp.edit().putString("reportData" + appId, sp.getString("reportData" + appId, "") + data).commit();
		}
	}

	public static void setReportTime(Context ctx, String appId) {
		// Stored in the getNowTime format.
		getReportPrefs(ctx).edit().putString("reportTime" + appId, getNowTime()).commit();
	}

	/** null when the app never reported successfully. */
	public static String getReportTime(Context ctx, String appId) {
		return getReportPrefs(ctx).getString("reportTime" + appId, null);
	}

	/** Deletes what dir holds, except the two kept paths (and what is inside them). */
	public static void deleteFile(File dir, String rootPath, String keepPath1, String keepPath2) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String path = file.getAbsolutePath();
			// Paths are compared as absolute path strings, so a kept path only matches in that
			// exact form.
			if (path.equals(keepPath1) || path.equals(keepPath2)) {
				continue;
			}
			if (file.isDirectory()) {
				// The contents go first, so the directory is empty when it is deleted.
				deleteFile(file, rootPath, keepPath1, keepPath2);
			}
			file.delete();
		}
	}

	public static void log(String msg) {
		LogUtils.d(TAG, msg);
	}

	private static SharedPreferences getReportPrefs(Context ctx) {
		return ctx.getSharedPreferences(SP_REPORT, Context.MODE_PRIVATE);
	}

	private static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x prints a negative byte as unsigned: -1 becomes "ff" and 10 becomes "0a".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// Every Java platform must provide MD5 and UTF-8, so this is not expected to be
			// reached.
			throw new IllegalStateException(e);
		}
	}
}
