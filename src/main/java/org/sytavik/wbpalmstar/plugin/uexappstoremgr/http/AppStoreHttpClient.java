package org.sytavik.wbpalmstar.plugin.uexappstoremgr.http;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * 商店服务器的地址和请求。服务器地址是字符串资源 widget_startup_report_host；除分类列表外，
 * 各地址以 "?softToken=" 结尾，调用者接上 softToken 和 "&amp;..." 参数。
 */
public class AppStoreHttpClient {

	private static final String TAG = "AppStoreHttpClient";

	public static String url(String action) {
		return EUExUtil.getString("widget_startup_report_host") + "/store/" + action + "/?softToken=";
	}

	/** 应用列表：&pageSize=, &action=up|down, &indexId=, &keyWords=, &appType= */
	public static String getUrlSearchList() {
		return url("appList");
	}

	/** 我的应用（默认应用和本设备上报安装过的应用） */
	public static String getUrlMyAppList() {
		return url("myAppList");
	}

	/** 用户评价 (reviewList)：&appId= */
	public static String getUrlReviewList() {
		return url("review");
	}

	/** 按下载次数排行：&pageSize= */
	public static String getUrlRankingList() {
		return url("ranking");
	}

	/** 分类列表（完整地址，不带 softToken） */
	public static String getUrlCategoryList() {
		return EUExUtil.getString("widget_startup_report_host") + "/store/category/";
	}

	/** 暖心点击小标题 */
	public static String getUrlMcmAd() {
		return url("mcmDocument");
	}

	/** 首页广告 */
	public static String getUrlAdList() {
		return url("ad");
	}

	/** GET 请求，返回应答内容，失败返回 null */
	public static String sendHttpRequestByGet(String url, Context ctx, WWidgetData wgtData) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			return new String(CommonUtility.readAll(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			LogUtils.e(TAG, "GET " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String getUserName(Context ctx) {
		return ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getString("userName", "");
	}

	public static String getPassWord(Context ctx) {
		return ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getString("passWord", "");
	}

	/** 下载更新前上报；应答的 status 不是 "ok" 表示超出更新次数。bean 可以为 null */
	public static String updateStrategyReportBeforeDownLoad(Context ctx, AppBean bean, String strategyId) {
		return updateStrategyReport(ctx, bean, strategyId, "before");
	}

	/** 更新下载完成上报 */
	public static String updateStrategyReportDownLoadCompleted(Context ctx, AppBean bean, String strategyId) {
		return updateStrategyReport(ctx, bean, strategyId, "completed");
	}

	private static String updateStrategyReport(Context ctx, AppBean bean, String strategyId, String step) {
		return sendHttpRequestByGet(url("updateStrategy") + AppStoreUtils.getSoftToken(ctx) + "&step=" + step
				+ "&strategyId=" + strategyId + "&appId=" + (bean == null ? "" : bean.getAppId()), ctx, null);
	}
}
