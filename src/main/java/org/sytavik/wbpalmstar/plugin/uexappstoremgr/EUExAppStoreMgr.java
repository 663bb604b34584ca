/*
 * Exposes the app store to the web page: open stores three display switches from the option JSON
 * in AppStoreOption and starts the main store screen, the enterAppStore calls start the add-app or
 * list screens, and static and instance callbacks send results back as JS calls. The constructor
 * records itself in sInstance, so callbacks reach the last plug-in object created, and every
 * started screen receives that object's widget data.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager3;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppStoreOption;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EUExAppStoreMgr extends EUExBase {

	public static final String TAG = "uexAppStoreMgr";
	private static final String CB_loadWidget = "uexAppStoreMgr.cbLoadWidget";
	private static final String CB_toFinishWidget = "uexAppStoreMgr.cbToFinishWidget";
	private static final String CB_appDetialClick = "uexAppStoreMgr.onAppDetialClick";

	/** The plug-in object created last; the store screens and ViewDataManager3 call back through it. */
	public static EUExAppStoreMgr sInstance;

	private WWidgetData mCurWData;

	/**
	 * Takes the parent view's current widget once, at construction; the field is not updated
	 * afterwards.
	 */
	public EUExAppStoreMgr(Context context, EBrowserView inParent) {
		super(context, inParent);
		mCurWData = inParent.getCurrentWidget();
		sInstance = this;
	}

	/**
	 * 打开应用商店主界面
	 * @param params params[0] 可选的配置JSON: IS_SHOW_ADD_APP_ICON, CAN_DEL_SUB_WIDGET,
	 *            IS_ADD_APP_ICON_FIRST (主界面的应用列表), IS_SHOW_ALL_VIEWS_IN_WEB, IS_SHOW_DISCUSS,
	 *            IS_SHOW_CLASSIFICATION_APP_LIST
	 */
	public void open(String[] params) {
		JSONObject option = new JSONObject();
		// An empty array or invalid JSON leaves an empty option, so every switch below keeps its
		// current value, and "{}" is what the main screen receives.
		if (params.length > 0) {
			try {
				option = new JSONObject(params[0]);
			} catch (JSONException e) {
				LogUtils.e(TAG, "open: option is not JSON: " + params[0]);
			}
		}
		// a key left out keeps the current value
		AppStoreOption.setIsShowAllViewsInWeb(option.optBoolean("IS_SHOW_ALL_VIEWS_IN_WEB",
				AppStoreOption.getIsShowAllViewsInWeb()));
		AppStoreOption.setIsShowDiscuss(option.optBoolean("IS_SHOW_DISCUSS", AppStoreOption.getIsShowDiscuss()));
		AppStoreOption.setIsShowClassificationAppList(option.optBoolean("IS_SHOW_CLASSIFICATION_APP_LIST",
				AppStoreOption.getIsShowClassificationAppList()));
		// Only the three switches above are read here; the other keys travel in the option extra
		// to the main screen.
		Intent intent = new Intent(mContext, AppStoreMainActivity.class);
		intent.putExtra("currentWidgetData", mCurWData);
		intent.putExtra("option", option.toString());
		mContext.startActivity(intent);
	}

	/** 进入应用商店（排行、搜索、全部应用） */
	public void enterAppStore(String[] params) {
		startStoreActivity(AddAppActivity.class);
	}

	/** 进入应用列表 */
	void enterAppStore() {
		startStoreActivity(AppListActivity.class);
	}

	/**
	 * Every store screen started here gets the same currentWidgetData extra.
	 */
	private void startStoreActivity(Class<?> cls) {
		Intent intent = new Intent(mContext, cls);
		intent.putExtra("currentWidgetData", mCurWData);
		mContext.startActivity(intent);
	}

	/** 检查更新: params[0] is the start-status reply of the widget last opened from the store. */
	public void checkUpdate(String[] params) {
		ViewDataManager3 manager = AppStoreMainActivity.getViewDataManager();
		// Needs a main screen to have built the data manager and an app to have been opened from
		// it; otherwise only a warning is logged.
		if (params.length > 0 && manager != null && manager.getAppBean() != null) {
			manager.checkUpdate(params[0], true);
		} else {
			LogUtils.w(TAG, "checkUpdate: no widget has been opened from the store");
		}
	}

	/**
	 * 应用加载结果: 0 failed, 1 the widget is ready to open, 2 an update was installed. May be called
	 * on a worker thread.
	 */
	public static void cbLoadWidget(int status, AppBean appBean) {
		// Without a plug-in object the JS callback is skipped, but the grid is still refreshed.
		if (sInstance != null) {
			JSONObject json = toJson(appBean);
			try {
				json.put("status", status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sInstance.jsCallback(CB_loadWidget, 0, 1, json.toString());
		}
		final AppStoreMainActivity main = AppStoreMainActivity.getInstance();
		if (main != null) {
			// The grid is touched only on the UI thread, since this method may run on a worker.
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					main.refreshLocalAppData();
				}
			});
		}
	}

	/** 关闭widget: asks the page to close the widget appId. */
	public void cbToFinishWidget(String appId) {
		jsCallback(CB_toFinishWidget, 0, 0, appId);
	}

	/** 应用详情点击 (IS_SHOW_ALL_VIEWS_IN_WEB): the page shows the app's details. */
	void onAppDetialClick(AppBean appBean) {
		jsCallback(CB_appDetialClick, 0, 1, toJson(appBean).toString());
	}

	/**
	 * A null getter value leaves its key out of the JSON, because JSONObject.put with null removes
	 * the mapping.
	 */
	private static JSONObject toJson(AppBean appBean) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", appBean.getId());
			json.put("appId", appBean.getAppId());
			json.put("appName", appBean.getAppName());
			json.put("type", appBean.getType());
			json.put("state", appBean.getState());
			json.put("downloadUrl", appBean.getDownloadUrl());
			json.put("iconLoc", appBean.getIconLoc());
			json.put("packageName", appBean.getPackageName());
			json.put("installPath", appBean.getInstallPath());
			json.put("installVersion", appBean.getInstallVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	protected boolean clean() {
		return false;
	}
}
