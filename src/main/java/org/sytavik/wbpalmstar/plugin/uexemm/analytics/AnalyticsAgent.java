/*
 * Collects usage analytics for a host app and its sub widgets into static lists and maps that a
 * background AnalyticsThread reads and reports. startWithAppKey reads the app's encoded feature
 * switches, sets up the HTTP client certificate, and starts the report thread and the interval
 * booster once. clear tears both down so a later start builds new ones. The lifecycle, view and
 * event setters first check startReport, and most of them call fastAnalytics, so recorded activity
 * shortens the report interval for a while. It also builds semicolon-separated records: base and
 * start-authorize messages, and crash reports pulled from logcat.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.PEncryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AnalyticsAgent{
	private static AnalyticsAgent sAnalyticsAgent;
	/**
	 * Default for the errorReport preference when none has been stored; getErrorReportStatus falls
	 * back to it.
	 */
	private static boolean isErrorReport = true;
	private EUExEMM mEMM;
	/**
	 * Shared with AlterAnalyTime, which notifies it to wake it; null means no report thread is
	 * running, and startWithAppKey creates one only then.
	 */
	public static AnalyticsThread analyticsThread = null;
	public static Context mContext;
	public static WWidgetData s_rootWgt;
	public static String s_appId;
	public static String s_appKey;
	/**
	 * Per appId list of event records of the form "2;eventId;time;[attrs]" built by setEvent.
	 */
	public static HashMap<String, ArrayList<String>> sShowViewListMap = new HashMap<String, ArrayList<String>>();
    /**
     * Per appId timed events keyed "eventId;key"; beginEvent fills them and endEvent sets their
     * duration.
     */
    public static HashMap<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String, Event>>();
	/**
	 * Entries are five strings: opener, name, start time, start type, window type; additions
	 * synchronize on the list.
	 */
	public static List<String[]> startViewList = new ArrayList<String[]>();
	/**
	 * Entries are three strings: opener, end type, end time.
	 */
	public static List<String[]> endViewList = new ArrayList<String[]>();
	private static final String TAG = "EMMAnalysis";
	/**
	 * Uppercase hex digits; a character's index in this string is its nibble value.
	 */
	private static String hexStr = "0123456789ABCDEF";
	private String m_appStartTime;
	/**
	 * Foreground time accumulated in whole seconds and persisted as appTotalTime.
	 */
	private long m_currentAppTime;
	private long m_appBecomeActiveTime;
	private String m_updateInfo;
	public int m_strategy, m_status = -1;

	/**
	 * These feature switches are overwritten from the decoded appstatus resource by
	 * checkAppStatus.
	 */
	public static boolean startReport = true;
	public static boolean widgetStatus = true;
	public static boolean widgetPush = true;
	public static boolean widgetParam = true;
	public static boolean widgetUpdate = true;
	public static boolean widgetAnalytics = true;
	public static boolean mam = true;
    public static boolean checkRoot = false;

	public static AnalyticsAgent getInstance() {
		if (null == sAnalyticsAgent) {
			sAnalyticsAgent = new AnalyticsAgent();
		}
		return sAnalyticsAgent;
	}

	public void setEUExEMMInstance(EUExEMM inEMM) {
		if (null == mEMM) {
			mEMM = inEMM;
		}
	}
	public EUExEMM getEUExEMMInstance(){
		return mEMM;
	}
	/**
	 * Calls finishWidget on the plugin by reflection. It tries the three-argument form with false
	 * first. On any failure, including a null mEMM, it falls back to the two-argument form. A
	 * failure of both is only logged.
	 */
	public void finishWidget(String inResultInfo, String appId) {
		try {
			LogUtils.i("EMM", "finishWidget " + appId);
			Method method = mEMM.getClass().getMethod("finishWidget",
					String.class, String.class, boolean.class);
			if (method != null) {
				method.invoke(mEMM, new Object[] { inResultInfo, appId, false });
			}
		} catch (Exception e) {
			e.printStackTrace();
			AnalyticsUtility.log("finishWidget Exception: "
					+ e.getClass().getName() + " " + e.getMessage());
			try {
				Method method = mEMM.getClass().getMethod("finishWidget",
						String.class, String.class);
				if (method != null) {
					method.invoke(mEMM, new Object[] { inResultInfo, appId });
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				AnalyticsUtility.log("finishWidget Exception: "
						+ e1.getClass().getName() + " " + e1.getMessage());
			}
		}

	}
	/**
	 * Set by checkAppStatus; startWithAppKey reads isCertificate and isUpdateWidget to pick the
	 * client certificate.
	 */
	public static boolean isCertificate = false;

	public String certificatePsw=null;

	public static boolean isUpdateWidget = false;
	public static boolean mdmStatus = false;
	public static boolean mcmStatus = false;

	public static boolean isForceConnected = true;

	public void startWithAppKey(String inAppKey, WWidgetData inWData,
			Context inActivity) {
		LogUtils.i("EMM", "startWithAppKey");
		s_rootWgt = inWData;
		s_appKey = inAppKey;
		s_rootWgt.m_appkey = s_appKey;
		s_appId = inWData.m_appId;
		mContext = inActivity;

		// checkAppStatus must run first because startReport, isCertificate and isUpdateWidget come
		// from it; when it turns reporting off, nothing else is set up.
		checkAppStatus(inActivity, inWData.m_appId);
		if (!startReport) {
			LogUtils.i("EMM", "EMM off");
			return;
		}

		if(isCertificate) {
			LogUtils.i("EMMCertificate", "need certificate");
			String cPath;
			// An updated widget keeps its resources under the app files directory; otherwise the
			// certificate is read from the bundled assets.
			if(isUpdateWidget) {
				cPath = inActivity.getFilesDir().getPath()+"/"+"widget/wgtRes/clientCertificate.p12";
			}else {
				cPath = "file:///android_asset/widget/wgtRes/clientCertificate.p12";
			}
			AnalyticsHttpClient.setCertificate(isCertificate, EUtil.getCertificatePsw(inActivity, s_appId), cPath, inActivity);
		}else {
			AnalyticsHttpClient.setCertificate(isCertificate, null, null, null);
		}
		if (m_appStartTime == null) {
			m_appStartTime = AnalyticsUtility.getNowTime();
		}

		// The first call starts the interval booster before the report thread. Later calls reuse
		// the running thread, point it at the new context and reset its strategy flags.
		if (analyticsThread == null) {
			AlterAnalyTime.getInstance().start(); //动态升降频
			analyticsThread = new AnalyticsThread(inActivity, this, mam, s_rootWgt);
			m_strategy = -1;
			analyticsThread.start();
		} else {
			analyticsThread.m_activity = inActivity;
			m_strategy = -1;
			analyticsThread.strategyStartReport = false;
		}

		// Registered so the report thread can show its progress dialog once the host signals event
		// 3.
		if (mContext instanceof EBrowserActivity){
			((EBrowserActivity) mContext).registerAppEventListener(eventListener);
		}
	}

    EUExEventListener eventListener = new EUExEventListener() {
        @Override
        public boolean onEvent(int type) {
            // Only event type 3 is handled, and the listener removes itself after it, so
            // initProgressDialog runs at most once per registration; every type returns false.
            if(3 == type && analyticsThread != null){
                analyticsThread.initProgressDialog();
                if (mContext instanceof EBrowserActivity){
                    ((EBrowserActivity) mContext).unRegisterAppEventListener(eventListener);
                }
            }

            return false;
        }
    };

	/**
	 * Decodes the hex resource "appstatus", decrypts it with appId and splits it on commas. If
	 * field 0 is "0", all reporting is turned off; otherwise fields 1 to 12 each switch one flag.
	 * Each flag is only ever assigned one value here, so a later call cannot undo an earlier
	 * change. Any failure is logged and leaves in place the flags set so far, and that includes a
	 * status with fewer than 13 fields.
	 */
	public static void checkAppStatus(Context inActivity, String appId) {
		try {
			String appstatusStr = ResoureFinder.getInstance().getString(
					inActivity, "appstatus");
			Log.i(TAG, "appstatusStr: " + appstatusStr);
			byte[] appstatusToByte = HexStringToBinary(appstatusStr);
			String appstatusDecrypt = new String(PEncryption.os_decrypt(
					appstatusToByte, appstatusToByte.length, appId));
			Log.i(TAG, "appstatusDecrypt: " + appstatusDecrypt);
			String[] appstatuss = appstatusDecrypt.split(",");
			if (appstatuss == null || appstatuss.length == 0) {
				return;
			}
			if ("0".equals(appstatuss[0])) {
				startReport = false;
			} else {
				if ("0".equals(appstatuss[1])) {
					widgetStatus = false;
				}
				if ("0".equals(appstatuss[2])) {
					widgetUpdate = false;
				}
				if ("0".equals(appstatuss[3])) {
					widgetParam = false;
				}
				if ("0".equals(appstatuss[4])) {
					widgetPush = false;
				}
				if ("0".equals(appstatuss[5])) {
					widgetAnalytics = false;
				}
				if ("1".equals(appstatuss[6])) {
					mam = true;
				}
				if ("1".equals(appstatuss[7])) {
					checkRoot = true;
				}
				if ("1".equals(appstatuss[8])) {
					LogUtils.i("EMMCertificate", "isCertificate: true");
					isCertificate = true;
				}
				if ("1".equals(appstatuss[9])) {
					isUpdateWidget = true;
				}
				if("1".equals(appstatuss[10])) {
					mdmStatus = true;
				}

				if("1".equals(appstatuss[11])){
					mcmStatus = true;
				}

				if ("0".equals(appstatuss[12])) {
					LogUtils.i("EMMForce", "isForceConnected: false");
					isForceConnected = false;
				}
			}
		} catch (Exception e) {
			Log.w("EMMStatus", e.getMessage(), e);
		}
	}

	/**
	 * Converts each pair of hex characters into one byte, high nibble first: "1F" gives (1 << 4) |
	 * 15 = 31. A trailing odd character is ignored because len is length / 2.
	 */
	public static byte[] HexStringToBinary(String hexString) {
		int len = hexString.length() / 2;
		byte[] bytes = new byte[len];
		byte high = 0;
		byte low = 0;
		for (int i = 0; i < len; i++) {
			high = (byte) (hexStr.indexOf(hexString.charAt(2 * i)) << 4);
			low = (byte) hexStr.indexOf(hexString.charAt(2 * i + 1));
			bytes[i] = (byte) (high | low);
		}
		return bytes;
	}

	/**
	 * The report thread is finished and interrupted, then the static reference is cleared so the
	 * next startWithAppKey creates a new one. AlterAnalyTime.finish also drops its singleton, so
	 * that call starts a fresh booster thread too.
	 */
	public void clear() {
		if (analyticsThread != null) {
			try {
				analyticsThread.finish();
				analyticsThread.interrupt();
				analyticsThread = null;
				mContext = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		AlterAnalyTime.finish(); //动态升降频
	}

	public void initAppOnlineTime() {
		if(!startReport){
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		// Sets the active timestamp only if none is recorded yet, unlike setAppBecomeActive, which
		// always resets it.
		if (m_appBecomeActiveTime == 0) {
			m_appBecomeActiveTime = System.currentTimeMillis();
		}
		Log.d("EMMAnalysis", "initAppOnlineTime==" + m_appBecomeActiveTime);
	}
	public void setAppBecomeActive() {
		if(!startReport){
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		m_appBecomeActiveTime = System.currentTimeMillis();
		Log.i("EMMAnalysis", "setAppBecomeActive==" + m_appBecomeActiveTime);
	}

	public void setAppBecomeBackground() {
		if(!startReport){
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		// Adds the seconds since the last activation: active at 10,000 ms and background at 75,500
		// ms adds 65, because integer division drops the 0.5. The total is kept in memory even
		// when mContext is null but is persisted only when a context is set.
		m_currentAppTime = m_currentAppTime
				+ ((System.currentTimeMillis() - m_appBecomeActiveTime) / 1000);
		if (mContext != null) {
			SharedPreferences sp = mContext.getSharedPreferences("app",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor et = sp.edit();
			et.putLong("appTotalTime", m_currentAppTime);
			et.commit();
			Log.i("EMMAnalysis", "setAppBecomeBackground m_currentAppTime  =="
					+ m_currentAppTime);
		}
	}

	//升级
	public void updateWithAppId(String inAppId, String inAppVer, String inUrl) {
		if(!startReport){
			return;
		}
		// Stored as "appId;version;url".
		m_updateInfo = inAppId + ";" + inAppVer + ";" + inUrl;
	}

	// 应该注意所有页面和控件的状态
	public void setStartView(String openerView, String name, int startType,int windowType) {
		if (!startReport) {
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		String[] view = new String[5];
		// An empty opener becomes "application" and an empty name falls back to the opener, so
		// both fields are never empty.
		view[0] = TextUtils.isEmpty(openerView) ? "application" : openerView;
		view[1] = TextUtils.isEmpty(name) ? view[0] : name;
		view[2] = AnalyticsUtility.getNowTime();
		view[3] = String.valueOf(startType);
		view[4] = String.valueOf(windowType);

		LogUtils.d(TAG, "setStartView == " + openerView + "==" + name);
		synchronized (startViewList) {
			startViewList.add(view);
		}

	}
	public void setEndView(String openerView, int endType) {
		if (!startReport) {
			return;
		}
		// An end record without an opener is dropped before the interval boost.
		if (TextUtils.isEmpty(openerView))
			return;
		AlterAnalyTime.getInstance().fastAnalytics();

		String[] view = new String[3];
		view[0] = openerView;
		view[1] = String.valueOf(endType);
		view[2] = AnalyticsUtility.getNowTime();

		LogUtils.d(TAG, "setEndView == " + openerView);
		synchronized (endViewList) {
			endViewList.add(view);
		}
	}

	/**
	 * Set Event
	 *
	 * @param appId
	 * @param inEventId
	 * @param inAttriDict
	 */
	public static void setEvent(String appId, String inEventId, Map inAttriDict) {
		if (!startReport) {
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
        // Each call appends a separate record for the appId; the list is created on first use.
        ArrayList<String> m_showViewList = sShowViewListMap.get(appId);
        if (m_showViewList == null) {
            m_showViewList = new ArrayList<String>();
            sShowViewListMap.put(appId, m_showViewList);
        }

		synchronized (m_showViewList) {
			m_showViewList.add("2" + ";" + inEventId + ";"
					+ AnalyticsUtility.getNowTime() + ";["
					+ AnalyticsUtility.getMapToString(inAttriDict) + "]");
		}
	}

	/**
	 * Begin Event
	 *
	 * @param appId
	 * @param inEventId
	 * @param inKey
	 * @param inAttriDict
	 */
	public static void beginEvent(String appId, String inEventId, String inKey,
			Map inAttriDict) {
		if (!startReport) {
			return;
		}
        HashMap<String, Event> m_eventMap = sEventMap.get(appId);
        if (m_eventMap == null) {
            m_eventMap = new HashMap<String, Event>();
            sEventMap.put(appId, m_eventMap);
        }

        // Repeated begins with the same eventId and key reuse one Event: the begin time is reset,
        // the click count goes up by one and the attributes are replaced.
        Event event = m_eventMap.get(inEventId + ";" + inKey);
		if (event == null) {
			event = new Event();
			m_eventMap.put(inEventId + ";" + inKey, event);
		}

		event.m_type = 3;
		event.m_beginTime_int = System.currentTimeMillis();
		event.m_clickNum++;
		event.m_dict = AnalyticsUtility.getMapToString(inAttriDict);

	}

	/**
	 * End Event
	 *
	 * @param appId
	 * @param inEventId
	 * @param inKey
	 */
	public static void endEvent(String appId, String inEventId, String inKey) {
		if (!startReport) {
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		HashMap<String, Event> m_eventMap = sEventMap.get(appId);
		if (m_eventMap != null) {
			Event event = m_eventMap.get(inEventId + ";" + inKey);
			if (event != null) {
				synchronized (m_eventMap) {
					// Duration is whole seconds from the latest begin. The appId's whole map is
					// then put into AnalyticsThread.sEventMap for reporting. An end without a
					// matching begin does nothing.
					event.m_totalTime = (System.currentTimeMillis() - event.m_beginTime_int) / 1000;
					m_eventMap.put(inEventId + ";" + inKey, event);
					AnalyticsThread.sEventMap.put(appId, m_eventMap);
				}

			}
		}
	}

	public static void setErrorReport(boolean isTrue) {
		if (!startReport) {
			return;
		}
		isErrorReport = isTrue;
		// The choice is persisted as "errorReport" once startWithAppKey has set mContext.
		if (mContext == null) {
			return;
		}
		SharedPreferences sp = mContext.getSharedPreferences("app",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		et.putBoolean("errorReport", isTrue);
		et.commit();
	}

	/**
	 * 获取报错日志
	 *
	 */
	public String getError() {
		// Returns null when error reporting is off and an empty string when no qualifying crash
		// log is found or reading fails. Otherwise it returns a "5;time;version;model;os;{log}"
		// record.
		if (!getErrorReportStatus()) {
			return null;
		}
		String errorReport = "";
		String errmsg = "";
		String errorTime = null;
		try {
			String appPackageName = mContext.getPackageName();
			Process process = null;
			int is_contain_package_log = 0;

			// 设置要读取的该应用的日志，格式是基本的过滤级别在前：W，过滤应用程序级别在后：输出后可通过包名查看其日志
			ArrayList<String> al = new ArrayList<String>();

			// Dumps the buffer and exits (-d), keeping only AndroidRuntime lines at error level,
			// with timestamps (-v time).
			al.add("logcat");
			al.add("-d");
			al.add("-v");
			al.add("time");
			al.add("-s");
			al.add("AndroidRuntime:E");
			al.add("-p");
			al.add(appPackageName);
			String[] arr = new String[al.size()];
			arr = al.toArray(arr);
			process = Runtime.getRuntime().exec(arr);
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			String line;
			Time timeErr = new Time();
			timeErr.setToNow();
			int is_contain_exception = 0;
			// 开始读取输出，也就是读取日志
			while ((line = bufferedreader.readLine()) != null) {

				if (line.indexOf("------- beginning") > 0) {
					continue;
				}
				// With -v time a line looks like "MM-DD hh:mm:ss.mmm E/AndroidRuntime(pid): text".
				// The first such line sets errorTime to the current year plus the text before the
				// first dot, giving "YYYY-MM-DD hh:mm:ss". Each such line is then cut to the text
				// after "):".
				if (line.indexOf("):") > 0) {
					int maohao = line.indexOf(")");
					if (errorTime == null) {
						String line_date = line.substring(0, maohao);
						int line_date_end = line_date.indexOf(".");
						errorTime = timeErr.year + "-" + line_date.substring(0, line_date_end);
					}
					line = line.substring(maohao + 2);
				}
				if (line.indexOf("thread attach failed") < 0) {
					errmsg += line + '\n';
				}
				if (is_contain_exception == 0) {
					if (line.toLowerCase().indexOf("exception") >= 0) {
						is_contain_exception = 1;
					}
				}
				if (is_contain_package_log == 0) {
					if (line.indexOf(appPackageName) >= 0) {
						is_contain_package_log = 1;
					}
				}
			}
			bufferedreader.close();
			process.destroy();
			// A report is built only if some line mentions an exception (case-insensitive) and
			// some line contains the package name.
			if (errmsg.length() > 0 && is_contain_exception != 0
					&& is_contain_package_log != 0) {
				PackageManager pm = mContext.getPackageManager();
				PackageInfo pi;
				try {
					pi = pm.getPackageInfo(mContext.getPackageName(),
							PackageManager.GET_CONFIGURATIONS);
					errorReport = "5" + ";" + errorTime
							+ ";" + pi.versionName + ";" + Build.MODEL
							+ ";" + "Android " + Build.VERSION.RELEASE
							+ ";{" + errmsg + "}";
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
			}
			// Clearing the log buffer afterwards keeps the same crash lines from being read again
			// on the next call.
			process = Runtime.getRuntime().exec("logcat -c");
		} catch (Exception e) {
		}

		return errorReport;
	}

	/**
	 * False while there is no context; otherwise the stored errorReport choice, defaulting to
	 * isErrorReport.
	 */
	public boolean getErrorReportStatus() {
		boolean errorStatus = false;
		if (mContext != null) {
			SharedPreferences sp = mContext.getSharedPreferences("app",
					Context.MODE_PRIVATE);
			errorStatus = sp.getBoolean("errorReport", isErrorReport);
		}
		return errorStatus;
	}

	/**
	 * Builds the type 4 base record from the fields set by startWithAppKey and returns null before
	 * a context exists. appTotalTime is the value setAppBecomeBackground last saved.
	 */
	public String getBaseMsg() {
		if (mContext == null) {
			return null;
		}
		String itemList = null;
		TelephonyManager phoneMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		SharedPreferences sp = mContext.getSharedPreferences("app",
				Context.MODE_PRIVATE);
		itemList = "4" + ";"
				+ s_appId
				+ ";"
				+ AnalyticsUtility.getAppNameVer(mContext, "app", s_rootWgt.m_ver)
				+ ";" + s_rootWgt.m_channelCode + ";" + Build.MODEL + ";"
				+ "Android " + Build.VERSION.RELEASE + ";"
				+ phoneMgr.getDeviceId() + ";"
				+ AnalyticsUtility.getDeviceResolution(mContext) + ";"
				+ AnalyticsUtility.getMobileOperatorName(mContext) + ";"
				+ AnalyticsUtility.getNetName(mContext) + ";" + m_appStartTime
				+ ";"
				+ AnalyticsUtility.getAppIdAppKeyMD5(s_appId, s_appKey)
				+ ";" + sp.getLong("appTotalTime", 0) + ";"
				+ AnalyticsUtility.getMacAddress(mContext) + ";"
				+ AnalyticsUtility.getSerialNumber();
		return itemList;
	}

	/**
	 * Builds a type 4 record straight from the given context and widget data, without needing
	 * startWithAppKey. Unlike getBaseMsg, it uses the current time and gives the name and version
	 * separately. It also adds device token, manufacturer and report address, for 19 fields in
	 * all.
	 */
	public static String getStartAuthorizeMsgEx(Context ctx, WWidgetData wgtData) {
		StringBuilder startInfo = new StringBuilder();
		TelephonyManager phoneMgr = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		SharedPreferences sp = ctx.getSharedPreferences("app",
				Context.MODE_PRIVATE);
        startInfo
                .append(4).append(";")                                      // 0
                .append(wgtData.m_appId).append(";")                        // 1
                .append(wgtData.m_widgetName).append(";")                   // 2
                .append(wgtData.m_ver).append(";")                          // 3
                .append(wgtData.m_channelCode).append(";")                  // 4
                .append(Build.MODEL).append(";")                            // 5
                .append("Android ").append(Build.VERSION.RELEASE).append(";") // 6
                .append(phoneMgr.getDeviceId()).append(";")                 // 7
                .append(AnalyticsUtility.getDeviceResolution(ctx)).append(";")  // 8
                .append(AnalyticsUtility.getMobileOperatorName(ctx)).append(";")// 9
                .append(AnalyticsUtility.getNetName(ctx)).append(";")       // 10
                .append(AnalyticsUtility.getNowTime()).append(";")          // 11
                .append(AnalyticsUtility.getAppIdAppKeyMD5(wgtData.m_appId, wgtData.m_appkey)).append(";")// 12
                .append(sp.getLong("appTotalTime", 0)).append(";")          // 13
                .append(AnalyticsUtility.getMacAddress(ctx)).append(";")    // 14
                .append(AnalyticsUtility.getSerialNumber()).append(";")     // 15
                .append(EMMUtility.getDeviceToken(ctx, "app")).append(";")  // 16
                .append(EMMUtility.getManufacturerName()).append(";")       //17
                .append(AnalyticsUtility.getReportAddress(ctx, wgtData.m_appId));
        return startInfo.toString();
	}

	public static void widgetClose() {
	}

	public boolean isNetworkAvailable(Context inContext) {
		ConnectivityManager connManager = (ConnectivityManager) inContext
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		// When no active network is reported, the answer falls back to
		// AnalyticsHttpClient.isNetWork.
		NetworkInfo nwInfo = connManager.getActiveNetworkInfo();
		if (nwInfo == null) {
			return AnalyticsHttpClient.isNetWork();
		} else {
			return nwInfo.isConnected();
		}
	}

}
