package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreHttpClient;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.EmmStartUpInfo;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;
import org.xmlpull.v1.XmlPullParser;

/**
 * 应用的安装、打开、卸载和上报。
 */
public class AppUtils {

	private static final String TAG = "AppUtils";

	public static boolean isNativeAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** widget 已解压到 WIDGET_SAVE_PATH/appId/ */
	public static boolean isWidgetInstalled(String appId) {
		return new File(AppStoreConstant.WIDGET_SAVE_PATH + appId + "/config.xml").exists();
	}

	/** 原生应用看包是否安装，widget 看是否已解压，网页应用总是 true */
	public static boolean isAppInstalled(AppBean bean, Context context) {
		switch (bean.getType()) {
		case 2:
			return isNativeAppInstalled(context, bean.getPackageName());
		case 3:
			return isWidgetInstalled(bean.getAppId());
		default:
			return true;
		}
	}

	/** 安装（下载）上报；在主线程调用时在后台发送并返回 null */
	public static String appInstallReport(AppBean bean, Context context, WWidgetData wgtData) {
		return get("installReport", bean.getAppId(), context, wgtData);
	}

	/** 卸载上报；在主线程调用时在后台发送并返回 null */
	public static String appUninstallReport(String appId, Context context, WWidgetData wgtData) {
		return get("uninstallReport", appId, context, wgtData);
	}

	/** 应用详情，应答中带 "appDetail"（在后台线程调用） */
	public static String getAppDetail(String appId, Context context, WWidgetData wgtData) {
		return get("appDetail", appId, context, wgtData);
	}

	private static String get(String action, String appId, final Context context, final WWidgetData wgtData) {
		final String url = AppStoreHttpClient.url(action) + AppStoreUtils.getSoftToken(context) + "&appId=" + appId;
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return AppStoreHttpClient.sendHttpRequestByGet(url, context, wgtData);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppStoreHttpClient.sendHttpRequestByGet(url, context, wgtData);
			}
		}).start();
		return null;
	}

	public static void installApp(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void unInstallApp(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 用浏览器打开网页应用 */
	public static void startWidgetWithBrowser(Context context, String url, int flag) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 启动原生应用，params 放在 paramKey 下 */
	public static void openApp(Context context, String packageName, String paramKey, String[] params) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			LogUtils.w(TAG, "no launcher activity in " + packageName);
			return;
		}
		intent.putExtra(paramKey, params);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 应用状态为 "000"（已禁用）时关闭该 widget */
	public static void checkAppStatus(Context context, AppBean bean, EmmStartUpInfo info) {
		if ("000".equals(info.getWidgetStatus()) && EUExAppStoreMgr.sInstance != null) {
			Toast.makeText(context, "该应用已被禁用", Toast.LENGTH_SHORT).show();
			EUExAppStoreMgr.sInstance.cbToFinishWidget(bean.getAppId());
		}
	}

	/** config.xml 中 &lt;widget&gt; 的 version，读不到时返回 null */
	public static String getWidgetLocalVersion(String configXmlPath) {
		try {
			InputStream in = new FileInputStream(configXmlPath);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && "widget".equals(parser.getName())) {
						return parser.getAttributeValue(null, "version");
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogUtils.w(TAG, "no version in " + configXmlPath + ": " + e);
		}
		return null;
	}

	/** widget 取已安装的 config.xml 中的版本，其他应用取 bean 的安装版本 */
	public static String getAppInstallVersion(AppBean bean) {
		if (3 == bean.getType()) {
			return getWidgetLocalVersion(AppStoreConstant.WIDGET_SAVE_PATH + bean.getAppId() + "/config.xml");
		}
		return bean.getInstallVersion();
	}
}
