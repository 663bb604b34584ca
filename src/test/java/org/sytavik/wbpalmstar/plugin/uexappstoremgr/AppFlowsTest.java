package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.sytavik.wbpalmstar.TestHost;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppDownTask;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsUtility;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import standin.StoreGroup;

@RunWith(RobolectricTestRunner.class)
public class AppFlowsTest {

	@Rule
	public TestHost host = new TestHost();

	static ActivityController<AppStoreMainActivity> openStore(TestHost host) {
		AnalyticsUtility.getSoftToken(host.activity, "", "app");
		new EUExAppStoreMgr(host.activity, host.view).open(new String[0]);
		ActivityController<AppStoreMainActivity> c = Robolectric.buildActivity(AppStoreMainActivity.class,
				shadowOf(host.activity).getNextStartedActivity()).setup();
		AppsListAdapter adapter = adapter(c.get());
		assertTrue(TestHost.waitFor(() -> adapter.getCount() == 4, 5000));
		return c;
	}

	static AppsListAdapter adapter(AppStoreMainActivity main) {
		return (AppsListAdapter) main.getmMyAppListGridView().getWrapedAdapter();
	}

	static View tile(AppStoreMainActivity main, String id) {
		AppBean bean = new AppBean();
		bean.setId(id);
		return main.getmMyAppListGridView().getGridChildAt(adapter(main).getItemPosition(bean));
	}

	static View find(View v, int id) {
		return v.findViewById(EUExUtil.getResIdID(id == 0 ? "" : ""));
	}

	/** Taps the add button of the row showing name in a store list. */
	static void add(ListView list, String name) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			TextView t = (TextView) row.findViewById(EUExUtil.getResIdID("appName"));
			if (t != null && name.equals(t.getText().toString())) {
				row.findViewById(EUExUtil.getResIdID("downloadState")).performClick();
				return;
			}
		}
		fail("no row " + name);
	}

	static Intent started(String action) {
		Intent last = null;
		for (Intent i; (i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			System.out.println("STARTED " + i);
			if (action.equals(i.getAction())) last = i;
		}
		return last;
	}

	@Test
	public void webApp() {
		ActivityController<AppStoreMainActivity> c = openStore(host);
		new EUExAppStoreMgr(host.activity, host.view).enterAppStore();
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) list.findViewById(EUExUtil.getResIdID("listView"));
		assertTrue(TestHost.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 5, 5000));
		add(lv, "天气预报");
		assertNotNull(new AppBeanDao(list).getApp("20006"));
		c.pause().resume();
		TestHost.waitFor(() -> false, 200);
		tile(c.get(), "20006").performClick();
		Intent web = started(Intent.ACTION_VIEW);
		System.out.println("WEB " + web);
		assertTrue(TestHost.waitFor(() -> StoreGroup.reports.toString().contains("installReport"), 3000));
		System.out.println("REPORTS " + StoreGroup.reports + " " + new AppBeanDao(list).getApp("20006").getState());
	}

	@Test
	public void apk() throws Exception {
		ActivityController<AppStoreMainActivity> c = openStore(host);
		AppStoreMainActivity main = c.get();
		AppBean bean = new AppBean();
		bean.setId("20007"); bean.setAppId("20007"); bean.setType(2); bean.setAppName("地图导航");
		bean.setPackageName("com.sytavik.map");
		bean.setDownloadUrl("http://127.0.0.1:18480/store/file/20007");
		Intent i = new Intent(main, AppInfoActivity.class).putExtra("appBean", bean);
		AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, i).setup().get();
		TextView percent = (TextView) info.findViewById(EUExUtil.getResIdID("downloadPercent"));
		System.out.println("TEXT0 " + percent.getText());
		info.findViewById(EUExUtil.getResIdID("appState")).performClick();
		View ring = tile(main, "20007").findViewById(EUExUtil.getResIdID("plugin_appmarket_app_download_indicator"));
		System.out.println("RING " + ring.getVisibility());
		assertTrue(TestHost.waitFor(() -> "安装完成".equals(percent.getText().toString()), 10000));
		Intent inst = started(Intent.ACTION_VIEW);
		System.out.println("INST " + inst + " state " + new AppBeanDao(main).getApp("20007").getState());
		System.out.println("RING " + tile(main, "20007").findViewById(EUExUtil.getResIdID("plugin_appmarket_app_download_indicator")).getVisibility());
		// reuse
		tile(main, "20007").performClick();
		System.out.println("TASKS " + AppStoreMainActivity.getAppsTaskList2().size() + " " + started(Intent.ACTION_VIEW));
		// install
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.sytavik.map";
		shadowOf(main.getPackageManager()).installPackage(pi);
		ComponentName cn = new ComponentName("com.sytavik.map", "com.sytavik.map.Main");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(cn, f);
		main.getSharedPreferences("app", 0).edit().putString("userName", "u1").putString("passWord", "p1").commit();
		tile(main, "20007").performClick();
		System.out.println("STATE " + new AppBeanDao(main).getApp("20007").getState());
		tile(main, "20007").performClick();
		Intent open = started(Intent.ACTION_MAIN);
		System.out.println("OPEN " + open + " " + java.util.Arrays.toString(open.getStringArrayExtra("appcan_param")));
		TestHost.waitFor(() -> false, 500);
		System.out.println("REPORTS " + StoreGroup.reports);
	}

	@Test
	public void widget() throws Exception {
		ActivityController<AppStoreMainActivity> c = openStore(host);
		AppStoreMainActivity main = c.get();
		Intent si = new Intent(main, AppSearchActivity.class);
		AppSearchActivity search = Robolectric.buildActivity(AppSearchActivity.class, si).setup().get();
		search.searchResult("考勤");
		ListView lv = (ListView) search.findViewById(EUExUtil.getResIdID("listView"));
		assertTrue(TestHost.waitFor(() -> lv.getAdapter().getCount() == 1, 5000));
		add(lv, "考勤打卡");
		String cb = host.script("uexAppStoreMgr.cbLoadWidget(", 10000);
		System.out.println("CB " + cb);
		AppBean row = new AppBeanDao(main).getApp("20004");
		System.out.println("ROW " + row.getState() + " " + row.getInstallVersion() + " " + row.getInstallPath());
		host.view.scripts.clear();
		tile(main, "20004").performClick();
		System.out.println("CB2 " + host.script("uexAppStoreMgr.cbLoadWidget(", 10000));
		// reuse: a complete zip of 20001 from an earlier download
		AppBean b = adapter(main).getItem(adapter(main).getItemPosition(bean("20001")));
		AppDownTask t = new AppDownTask(b, main);
		t.execute(b.getDownloadUrl(), "0");
		assertTrue(TestHost.waitFor(() -> t.getStatus() == android.os.AsyncTask.Status.FINISHED, 5000));
		StoreGroup.reports.clear();
		host.view.scripts.clear();
		tile(main, "20001").performClick();
		System.out.println("TASKS " + AppStoreMainActivity.getAppsTaskList2().size());
		System.out.println("CB3 " + host.script("uexAppStoreMgr.cbLoadWidget(", 10000) + StoreGroup.reports);
		// failure
		host.view.scripts.clear();
		standin.StandInServer.stop();
		search.searchResult("报销");
		TestHost.waitFor(() -> false, 500);
	}

	static AppBean bean(String id) {
		AppBean b = new AppBean();
		b.setId(id);
		return b;
	}

	@Test
	public void delete() throws Exception {
		ActivityController<AppStoreMainActivity> c = openStore(host);
		AppStoreMainActivity main = c.get();
		tile(main, "20001").performClick();
		host.script("uexAppStoreMgr.cbLoadWidget(", 10000);
		TestHost.idle();
		tile(main, "20001").performLongClick();
		View del = tile(main, "20001").findViewById(EUExUtil.getResIdID("plugin_appmarket_ex_del_app_icon"));
		System.out.println("DEL " + del.getVisibility() + " ok " + main.getDeltetAppOkButton().getVisibility());
		del.performClick();
		assertTrue(TestHost.waitFor(() -> StoreGroup.reports.toString().contains("uninstallReport"), 3000));
		System.out.println("ROW " + new AppBeanDao(main).getApp("20001") + " " + new File(AppStoreConstant.WIDGET_SAVE_PATH + "20001").exists());
		main.getDeltetAppOkButton().performClick();
		System.out.println("DEL " + tile(main, "20002").findViewById(EUExUtil.getResIdID("plugin_appmarket_ex_del_app_icon")).getVisibility() + " ok " + main.getDeltetAppOkButton().getVisibility());
	}
}
