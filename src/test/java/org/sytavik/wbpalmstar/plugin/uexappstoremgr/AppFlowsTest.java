/*
 * Drives the app store plugin end to end under Robolectric. Each test opens the store grid and
 * acts through list rows, search, the app info screen or grid tiles. It then checks the stored row
 * state, the started intents, the uexAppStoreMgr.cbLoadWidget scripts, files on disk and the
 * reports in StoreGroup.reports. openStore runs first and empties the download table, which
 * persists between tests. row re-reads the database on each call, and started drains the intent
 * queue, so each check sees only starts made since the last one.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.TestHost;
import org.sytavik.wbpalmstar.plugin.R;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppDownLoadDbHelper;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppDownTask;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsUtility;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import standin.StandInServer;
import standin.StoreGroup;

/** Add, download, install, open and remove apps from the store's buttons and the main grid's tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class AppFlowsTest {

	/**
	 * Before each test the rule starts the server at the report host and builds the host activity.
	 * After the test it stops the server.
	 */
	@Rule
	public TestHost host = new TestHost();

	/** uexAppStoreMgr.open, with my apps 20001 (widget), 20002 (APK), 20003 (web app) shown. */
	static ActivityController<AppStoreMainActivity> openStore(TestHost host) {
		AnalyticsUtility.getSoftToken(host.activity, "", "app");
		// the download records outlive a test (a singleton database): start without any
		SQLiteDatabase downloads = AppDownLoadDbHelper.getDB(host.activity);
		downloads.delete("Downloader", null, null);
		downloads.close();
		// open starts the store through the host activity, so the next started intent is that
		// launch.
		new EUExAppStoreMgr(host.activity, host.view).open(new String[0]);
		ActivityController<AppStoreMainActivity> main = Robolectric.buildActivity(AppStoreMainActivity.class,
				shadowOf(host.activity).getNextStartedActivity()).setup();
		// Fails the test if the grid doesn't reach 4 items within 5 s.
		assertTrue(TestHost.waitFor(() -> adapter(main.get()).getCount() == 4, 5000));
		return main;
	}

	static AppsListAdapter adapter(AppStoreMainActivity main) {
		return (AppsListAdapter) main.getmMyAppListGridView().getWrapedAdapter();
	}

	static View tile(AppStoreMainActivity main, String id) {
		// Runs pending main-looper work first, so the grid reflects recent changes.
		TestHost.idle();
		return main.getmMyAppListGridView().getGridChildAt(adapter(main).getItemPosition(row(main, id)));
	}

	static AppBean row(Context ctx, String id) {
		// A new DAO read on each call, so the result is current; null once the row is deleted.
		return new AppBeanDao(ctx).getApp(id);
	}

	static View view(View parent, String id) {
		// Resolves the id by its resource name.
		return parent.findViewById(EUExUtil.getResIdID(id));
	}

	/** The last started activity with this action; the others are dropped. */
	static Intent started(String action) {
		Intent found = null;
		// Drains the whole queue. With [VIEW a, MAIN b, VIEW c], started(VIEW) returns c and
		// leaves the queue empty, so a later call sees only newer starts. Returns null when none
		// match.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			found = action.equals(i.getAction()) ? i : found;
		}
		return found;
	}

	/** The installer has put the package on the device, with a launcher activity. */
	static ComponentName install(Context ctx, String packageName) throws Exception {
		// Registers the package and a MAIN/LAUNCHER filter for <package>.Main, so a launch query
		// for the package resolves to the returned component.
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = packageName;
		shadowOf(ctx.getPackageManager()).installPackage(pkg);
		ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		return launcher;
	}

	/** Taps the add button of the row named name. */
	static void add(ListView list, String name) {
		ListAdapter a = list.getAdapter();
		// Each row is built afresh with getView. The label must match exactly, or the method
		// throws AssertionError.
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			View label = view(row, "appName");
			if (label != null && name.equals(((TextView) label).getText().toString())) {
				view(row, "downloadState").performClick();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	ListView appList() {
		// Opens the store list and waits up to 5 s for more than 10 rows.
		new EUExAppStoreMgr(host.activity, host.view).enterAppStore();
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class,
				shadowOf(host.activity).getNextStartedActivity()).setup().get();
		ListView view = (ListView) view(list.getWindow().getDecorView(), "listView");
		assertTrue(TestHost.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 10, 5000));
		return view;
	}

	String loadWidget() {
		String cb = host.script("uexAppStoreMgr.cbLoadWidget(", 10000);
		// script returns the first match, so clearing lets the next call find the next callback.
		host.view.scripts.clear();
		return cb;
	}

	@Test
	public void webAppIsRecordedFromTheListAndOpenedFromItsTile() {
		ActivityController<AppStoreMainActivity> main = openStore(host);
		add(appList(), "天气预报");
		// After adding from the list, the web app's row has state 0. Opening it from the tile
		// moves the row to 4.
		assertEquals(0, row(main.get(), "20006").getState());
		main.pause().resume();
		tile(main.get(), "20006").performClick();
		assertEquals(host.activity.getString(R.string.widget_startup_report_host) + "/store/web/20006",
				started(Intent.ACTION_VIEW).getDataString());
		assertTrue(TestHost.waitFor(() -> StoreGroup.reports.size() == 1, 3000));
		// \w+ matches any single word between the report name and the id.
		assertTrue(StoreGroup.reports.get(0).matches("installReport \\w+ 20006"));
		assertEquals(4, row(main.get(), "20006").getState());
	}

	@Test
	public void apkDownloadsFromAppInfoAndOpensWithTheLogin() throws Exception {
		AppStoreMainActivity main = openStore(host).get();
		AppBean bean = new AppBean();
		bean.setId("20007");
		bean.setAppId("20007");
		bean.setType(2);
		bean.setPackageName("com.sytavik.map");
		bean.setDownloadUrl(host.activity.getString(R.string.widget_startup_report_host) + "/store/file/20007");
		View info = Robolectric.buildActivity(AppInfoActivity.class, new Intent().putExtra("appBean", bean)).setup()
				.get().getWindow().getDecorView();
		TextView percent = (TextView) view(info, "downloadPercent");
		// each percent shows on this screen and on the grid's ring, which hides at 100
		List<Boolean> shown = new ArrayList<Boolean>();
		main.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// e.g. p = 40 needs "40%" and a visible ring; p = 100 needs "安装完成" and a hidden
				// ring.
				int p = i.getIntExtra("percent", 0);
				View ring = view(main.getmMyAppListGridView().getGridChildAt(adapter(main).getItemPosition(bean)),
						"plugin_appmarket_app_download_indicator");
				shown.add(percent.getText().toString().equals(p < 100 ? p + "%" : "安装完成")
						&& (ring.getVisibility() == View.VISIBLE) == (p < 100));
			}
		}, new IntentFilter("downloadPercent"));
		view(info, "appState").performClick();
		assertTrue(TestHost.waitFor(() -> "安装完成".equals(percent.getText().toString()), 10000));
		// More than two broadcasts arrived, and every one matched.
		assertTrue(shown.size() > 2 && !shown.contains(false));
		Intent installer = started(Intent.ACTION_VIEW);
		// download holds the saved path and its recorded length, and both are checked against the
		// file.
		String[] download = AppStoreMainActivity.getViewDataManager().getFilePathFromDownload(main, bean.getDownloadUrl());
		assertEquals("file://" + download[0], installer.getDataString());
		assertEquals(new File(download[0]).length(), Long.parseLong(download[1]));
		// After the download the row is at state 1 and the stored progress is back to 0.
		assertEquals(1, row(main, "20007").getState());
		assertEquals(0, CommonUtility.getProgress(main, bean));

		// the installer has put the package on the device: a tap records it, the next one opens it
		ComponentName launcher = install(main, "com.sytavik.map");
		// The same "app" keys that EMMAgent saves at login. The launch below must carry them as
		// appcan_param.
		main.getSharedPreferences("app", 0).edit().putString("userName", "u1").putString("passWord", "p1").commit();
		// The first tap on the installed package moves the row to 4; the second tap starts the
		// launcher activity.
		tile(main, "20007").performClick();
		assertEquals(4, row(main, "20007").getState());
		tile(main, "20007").performClick();
		Intent open = started(Intent.ACTION_MAIN);
		assertEquals(launcher, open.getComponent());
		assertArrayEquals(new String[] { "u1", "p1" }, open.getStringArrayExtra("appcan_param"));
		assertTrue(TestHost.waitFor(() -> StoreGroup.reports.size() == 2, 3000));
	}

	@Test
	public void widgetDownloadsFromSearchAndOpensFromItsTile() {
		AppStoreMainActivity main = openStore(host).get();
		AppSearchActivity search = Robolectric.buildActivity(AppSearchActivity.class).setup().get();
		search.searchResult("考勤");
		ListView list = (ListView) view(search.getWindow().getDecorView(), "listView");
		assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
		add(list, "考勤打卡");
		String path = AppStoreConstant.WIDGET_SAVE_PATH + "20004/";
		// Slashes in the expected path are escaped as they appear in the callback script. The
		// literal "\\\\/" is two backslashes and a slash, so a/b/ becomes a\\/b\\/.
		assertTrue(loadWidget().contains("\"installPath\":\"" + path.replace("/", "\\\\/") + "\",\"installVersion\":\"2.1.0\",\"status\":1}"));
		AppBean row = row(main, "20004");
		assertEquals(4, row.getState());
		assertEquals("2.1.0", row.getInstallVersion());
		assertEquals(path, row.getInstallPath());
		assertTrue(new File(path, "config.xml").exists());
		// The installed widget's progress is 100 and its downloaded zip has been removed.
		assertEquals(100, CommonUtility.getProgress(main, row));
		assertFalse(new File(BUtility.getSdCardRootPath() + "widgetone/down/20004.zip").exists());

		tile(main, "20004").performClick();
		assertTrue(loadWidget().endsWith("\"status\":1}')"));
	}

	@Test
	public void completeDownloadIsInstalledWithoutDownloadingAgain() throws Exception {
		AppStoreMainActivity main = openStore(host).get();
		ListView list = appList();
		add(list, "地图导航");
		assertTrue(TestHost.waitFor(() -> started(Intent.ACTION_VIEW) != null, 10000));
		// Adding again after a completed download starts no task and goes straight to the
		// installer.
		add(list, "地图导航");
		assertEquals(0, AppStoreMainActivity.getAppsTaskList().size());
		assertNotNull(started(Intent.ACTION_VIEW));

		// a widget zip downloaded before, not yet unzipped
		AppBean widget = row(main, "20001");
		AppDownTask task = new AppDownTask(widget, main);
		// Downloads the widget zip directly and waits for the task to finish, so the tap below
		// finds a complete file.
		task.execute(widget.getDownloadUrl(), "0");
		assertTrue(TestHost.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
		// Cleared so the final check proves that the tap itself sends no report.
		StoreGroup.reports.clear();
		tile(main, "20001").performClick();
		assertEquals(0, AppStoreMainActivity.getAppsTaskList().size());
		assertTrue(loadWidget().endsWith("\"status\":1}')"));
		assertTrue(StoreGroup.reports.isEmpty());
	}

	@Test
	public void failedDownloadsToastAndResetTheState() {
		AppStoreMainActivity main = openStore(host).get();
		// With the server down, every download fails.
		StandInServer.stop();
		tile(main, "20002").performClick();
		assertTrue(TestHost.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(0, row(main, "20002").getState());
		// The failed APK's ring is hidden again on its tile.
		assertEquals(View.GONE, view(tile(main, "20002"), "plugin_appmarket_app_download_indicator").getVisibility());
		tile(main, "20001").performClick();
		// Opening widget 20001 also fails: status 0, state back to 0 and no download path kept.
		assertTrue(loadWidget().endsWith("\"status\":0}')"));
		assertEquals(0, row(main, "20001").getState());
		assertNull(AppStoreMainActivity.getViewDataManager().getFilePathFromDownload(main, row(main, "20001").getDownloadUrl()));
	}

	@Test
	public void longPressDeletesTheWidget() {
		AppStoreMainActivity main = openStore(host).get();
		tile(main, "20001").performClick();
		String path = row(main, "20001").getInstallPath();
		assertTrue(loadWidget().endsWith("\"status\":1}')"));
		StoreGroup.reports.clear();

		// A long press enters delete mode: the done button and every tile's delete icon show.
		tile(main, "20001").performLongClick();
		View done = main.getDeleteAppOkButton();
		assertEquals(View.VISIBLE, done.getVisibility());
		assertEquals(View.VISIBLE, view(tile(main, "20002"), "plugin_appmarket_ex_del_app_icon").getVisibility());
		// Deleting a widget removes its row and install folder at once, reports the uninstall and
		// drops the tile.
		view(tile(main, "20001"), "plugin_appmarket_ex_del_app_icon").performClick();
		assertTrue(TestHost.waitFor(() -> StoreGroup.reports.size() == 1, 3000));
		assertTrue(StoreGroup.reports.get(0).matches("uninstallReport \\w+ 20001"));
		assertNull(row(main, "20001"));
		assertFalse(new File(path).exists());
		assertEquals(3, adapter(main).getCount());

		done.performClick();
		assertEquals(View.GONE, done.getVisibility());
		assertEquals(View.GONE, view(tile(main, "20002"), "plugin_appmarket_ex_del_app_icon").getVisibility());
	}

	@Test
	public void apkRemovedByTheSystemLeavesTheGridAndIsReported() throws Exception {
		AppStoreMainActivity main = openStore(host).get();
		install(main, "com.sytavik.contacts");
		tile(main, "20002").performClick();
		assertTrue(TestHost.waitFor(() -> StoreGroup.reports.size() == 1, 3000));
		tile(main, "20002").performLongClick();
		view(tile(main, "20002"), "plugin_appmarket_ex_del_app_icon").performClick();
		// For an APK, the delete icon and done button start the system uninstaller instead, and
		// the tile stays until the package-removed broadcast.
		main.getDeleteAppOkButton().performClick();
		assertEquals("package:com.sytavik.contacts", started(Intent.ACTION_DELETE).getDataString());
		assertEquals(4, adapter(main).getCount());

		// Removing the package and broadcasting the removal deletes the row and the tile, then
		// reports the uninstall.
		shadowOf(main.getPackageManager()).deletePackage("com.sytavik.contacts");
		main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.sytavik.contacts")));
		TestHost.idle();
		assertNull(row(main, "20002"));
		assertEquals(3, adapter(main).getCount());
		assertTrue(TestHost.waitFor(() -> StoreGroup.reports.size() == 2, 3000));
		assertTrue(StoreGroup.reports.get(1).matches("uninstallReport \\w+ 20002"));
	}

	@Test
	public void apkRemovedWithoutItsRowLeavesTheGrid() {
		AppStoreMainActivity main = openStore(host).get();
		// The row is gone before the broadcast, yet the broadcast still drops the tile.
		new AppBeanDao(main).deleteApp("app_list", "20002");
		main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.sytavik.contacts")));
		TestHost.idle();
		assertEquals(3, adapter(main).getCount());
	}

	@Test
	public void pendingUpdateOfAnInstalledApkIsDownloadedFromTheList() throws Exception {
		AppStoreMainActivity main = openStore(host).get();
		install(main, "com.sytavik.contacts");
		// Installed (4) with a pending new version flagged 2. Adding from the list must start the
		// installer download.
		new AppBeanDao(main).updateAppState("20002", 4, null);
		new AppBeanDao(main).updateNewAppState("20002", 2);
		add(appList(), "企业通讯录");
		assertTrue(TestHost.waitFor(() -> started(Intent.ACTION_VIEW) != null, 10000));
	}

	@Test
	public void progressViewShowsTheRingOnTheAppsOwnTile() {
		AppStoreMainActivity main = openStore(host).get();
		// The ring shows on the tile of the bean that was passed.
		adapter(main).setProgressView(row(main, "20002"), View.VISIBLE);
		assertEquals(View.VISIBLE, view(tile(main, "20002"), "plugin_appmarket_app_download_indicator").getVisibility());
	}
}
