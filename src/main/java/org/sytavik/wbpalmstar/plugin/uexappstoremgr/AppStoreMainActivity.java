package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager3;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreHttpClient;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.HeaderGridView;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * 我的应用: the grid of the apps kept in app_list (with the add-app tile) under three header rows,
 * the ads, the MCM titles and a label. The server's "my apps" list is merged into app_list.
 */
public class AppStoreMainActivity extends Activity {

	/** When positive, the store's other screens use it as their title-bar height. */
	static int TITLE_HEIGHT;

	/** Apps whose download is paused. */
	static List<AppBean> APP_PAUSE_LIST = new ArrayList<AppBean>();

	/**
	 * Set in onCreate and cleared in onDestroy only if still this activity, so a newer screen
	 * created before the old one is destroyed stays registered.
	 */
	private static AppStoreMainActivity sInstance;
	/**
	 * Static, so download tasks outlive the activity and are shared by every instance.
	 */
	private static AppTaskList sAppTaskList = new AppTaskList();
	private static ViewDataManager3 sViewDataManager;

	private HeaderGridView mMyAppListGridView;
	private AppsListAdapter mAdapter;
	private View mDeleteAppOkButton;
	private ViewGroup mAdItems, mMcmItems;
	private BroadcastReceiver mReceiver, mRemovedReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("plugin_appstoremgr_main"));
		sInstance = this;
		WWidgetData wgtData = getIntent().getParcelableExtra("currentWidgetData");
		JSONObject option;
		try {
			// A missing or non-JSON option falls back to an empty object, since a null string also
			// throws here.
			option = new JSONObject(getIntent().getStringExtra("option"));
		} catch (Exception e) {
			option = new JSONObject();
		}
		// Replaced on every onCreate, so the manager always belongs to the newest main screen.
		sViewDataManager = new ViewDataManager3(this, sAppTaskList);
		mDeleteAppOkButton = findViewById(EUExUtil.getResIdID("deleteAppOk"));
		mMyAppListGridView = (HeaderGridView) findViewById(EUExUtil.getResIdID("myAppGrid"));
		// AppsListAdapter takes the first numColumns*3 cells of the grid as header cells
		mAdItems = addHeaderRow("推荐应用");
		// Filled later from the server reply; until then these rows show only their titles.
		mMcmItems = addHeaderRow("暖心点击");
		addHeaderRow("我的应用");
		mAdapter = new AppsListAdapter(this, new AppBeanDao(this).getAppList(), mMyAppListGridView, option, wgtData);
		mMyAppListGridView.setAdapter(mAdapter);

		// 下载进度: moves the progress ring of the app's tile
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the id is set; it is the key used to find the app's tile.
				AppBean appBean = new AppBean();
				appBean.setId(intent.getStringExtra("appId"));
				int position = mAdapter.getItemPosition(appBean);
				// A missing percent counts as 0; 100 or more is passed on as finished. Apps
				// without a tile (position -1) are ignored.
				int percent = intent.getIntExtra("percent", 0);
				if (position > -1) {
					mAdapter.updateViewProgress(position, percent, percent >= 100, false);
				}
			}
		};
		registerReceiver(mReceiver, new IntentFilter("downloadPercent"));

		// 卸载: the system has removed a package; the APK's tile and app_list row go
		mRemovedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For "package:com.example.x" the scheme-specific part is the package name
				// "com.example.x".
				mAdapter.remove(intent.getData().getSchemeSpecificPart());
			}
		};
		IntentFilter removed = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		removed.addDataScheme("package");
		registerReceiver(mRemovedReceiver, removed);

		String softToken = AppStoreUtils.getSoftToken(this);
		// With no soft token, only the local app_list is shown and the header rows stay empty.
		if (TextUtils.isEmpty(softToken)) {
			Toast.makeText(this, "softToken为空!", Toast.LENGTH_SHORT).show();
		} else {
			sViewDataManager.performAsyncLoadMyAppListDataAction(new ViewDataManager3.AppStoreDataCallback() {
				@Override
				public void callBackAllRes(ViewDataManager3.AppStoreData data) {
					// A null reply changes nothing. Otherwise the server list is merged into
					// app_list, written back, and the grid reloaded from it.
					if (data != null) {
						showHeaderItems(mAdItems, data.adList);
						showHeaderItems(mMcmItems, data.mcmTitleList);
						AppBeanDao dao = new AppBeanDao(AppStoreMainActivity.this);
						dao.addAllAppList(sViewDataManager.syncLocalListWithServer(dao.getAppList(), data.appList));
						refreshLocalAppData();
					}
				}
			}, AppStoreHttpClient.getUrlMyAppList() + softToken, true);
		}
	}

	/** Apps added on the store's other screens show when the grid comes back. */
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so the first show reads app_list twice.
		refreshLocalAppData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the two registrations in onCreate; a missing unregister leaks the receivers.
		unregisterReceiver(mReceiver);
		unregisterReceiver(mRemovedReceiver);
		if (sInstance == this) {
			sInstance = null;
		}
	}

	/** Adds a header row with a title; returns the row's item container. */
	private ViewGroup addHeaderRow(String title) {
		// Inflated without a parent, so the root's layout_* attributes are not applied.
		View row = getLayoutInflater().inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_main_header"), null);
		((TextView) row.findViewById(EUExUtil.getResIdID("headerTitle"))).setText(title);
		mMyAppListGridView.addHeaderView(row);
		return (ViewGroup) row.findViewById(EUExUtil.getResIdID("headerItems"));
	}

	private void showHeaderItems(ViewGroup items, List<AppBean> apps) {
		// Cleared first so repeated replies replace the items instead of adding to them; a null
		// list leaves the row empty.
		items.removeAllViews();
		if (apps != null) {
			for (AppBean app : apps) {
				TextView item = (TextView) getLayoutInflater().inflate(
						EUExUtil.getResLayoutID("plugin_appstoremgr_main_header_item"), items, false);
				item.setText(app.getAppName());
				items.addView(item);
			}
		}
	}

	public static AppStoreMainActivity getInstance() {
		return sInstance;
	}

	HeaderGridView getmMyAppListGridView() {
		return mMyAppListGridView;
	}

	/** Reloads the grid from app_list at once. */
	public void refreshLocalAppData() {
		// Reads app_list on the calling thread; callers off the UI thread post this to it.
		mAdapter.refresh(new AppBeanDao(this).getAppList());
	}

	static AppTaskList getAppsTaskList() {
		return sAppTaskList;
	}

	static ViewDataManager3 getViewDataManager() {
		return sViewDataManager;
	}

	View getDeleteAppOkButton() {
		return mDeleteAppOkButton;
	}

	EUExAppStoreMgr getEUExAppStoreMgrInstance() {
		return EUExAppStoreMgr.sInstance;
	}

	/** Whether a download task of the app runs (the task id is the store id, which equals the app id). */
	public static boolean isDownloadRunning(String appId) {
		return sAppTaskList.isExistTask(appId, null);
	}
}
