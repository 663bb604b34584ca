package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.EmmStartUpInfo;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;

/**
 * 解析商店服务器的应答。应答是 JSON 对象，列表放在各自的键下 ("appList", "appTypeList", "adList",
 * "mcmDocumentList")，单个应用放在 "appDetail" 下；每项的键名即 AppBean 的属性名。
 */
public class AppStoreDataParser {

	private static final String TAG = "AppStoreDataParser";

	/** key 下数组的每一项一个 AppBean；json 为空、null 或无法解析时返回空列表，从不返回 null */
	public static ArrayList<AppBean> parseAppListWithKey(String key, String json) {
		ArrayList<AppBean> list = new ArrayList<AppBean>();
		try {
			JSONArray array = new JSONObject(json).getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				list.add(toAppBean(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			LogUtils.w(TAG, "parse " + key + " failed: " + e);
		}
		return list;
	}

	/** key 下的单个应用；失败时返回 null */
	public static AppBean parseAppBeanWithKey(String key, String json) {
		try {
			return toAppBean(new JSONObject(json).getJSONObject(key));
		} catch (Exception e) {
			LogUtils.w(TAG, "parse " + key + " failed: " + e);
			return null;
		}
	}

	/** 暖心点击小标题：标题在 appName 中 */
	public static List<AppBean> parseMCMDocumentInfoJsonArray(String json) {
		return parseAppListWithKey("mcmDocumentList", json);
	}

	/** 首页广告：广告语在 appName，图片在 iconLoc，appId 是所推荐的应用 */
	public static List<AppBean> parseAdJsonArray(String json) {
		return parseAppListWithKey("adList", json);
	}

	public static EmmStartUpInfo parseEmmStartUpInfo(String json) throws JSONException {
		return new EmmStartUpInfo(new JSONObject(json));
	}

	private static AppBean toAppBean(JSONObject o) {
		AppBean bean = new AppBean();
		bean.setId(o.optString("id", null));
		bean.setAppId(o.optString("appId", null));
		bean.setAppKey(o.optString("appKey", null));
		bean.setAppName(o.optString("appName", null));
		bean.setType(o.optInt("type"));
		bean.setDownloadUrl(o.optString("downloadUrl", null));
		bean.setIconLoc(o.optString("iconLoc", null));
		bean.setState(o.optInt("state"));
		bean.setInstallVersion(o.optString("installVersion", null));
		bean.setCertificatesPath(o.optString("certificatesPath", null));
		bean.setCertificatesPwd(o.optString("certificatesPwd", null));
		bean.setCertificatesUrl(o.optString("certificatesUrl", null));
		bean.setPackageName(o.optString("packageName", null));
		bean.setWgtAppId(o.optString("wgtAppId", null));
		bean.setAppSize(o.optString("appSize", null));
		bean.setMainApp(o.optString("mainApp", null));
		bean.setNewApp(o.optInt("newApp"));
		bean.setIndexId(o.optString("indexId", null));
		bean.setDownloadNum(o.optString("downloadNum", null));
		bean.setStartLevel(o.optString("startLevel", null));
		return bean;
	}
}
