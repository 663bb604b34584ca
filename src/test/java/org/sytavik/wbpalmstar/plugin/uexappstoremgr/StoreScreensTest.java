/*
 * Drives the store screens through the EUExAppStoreMgr plug-in and the buttons on each screen.
 * Every started activity is built from the intent Robolectric recorded for it. Lists are read with
 * names, which waits for a row count, then renders each data row to read its app name, so the
 * checks follow what the server sent. The AppStoreOption flags are static, and the tests that
 * change them rely on resetOptions to put them back. Some tests stop the server or drop the
 * network to check the no-data toast and the ranking cached by an earlier load.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.TestHost;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreHttpClient;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppStoreOption;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.XListView;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsUtility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** The store's screens as the plug-in and their buttons open them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

	/**
	 * The first page of the app list: ten names in the order the server sends them. Both the first
	 * load and a pull-to-refresh must show exactly this.
	 */
	private static final List<String> PAGE1 = Arrays.asList("移动办公", "企业通讯录", "新闻资讯", "考勤打卡", "报销助手", "天气预报",
			"地图导航", "会议室预订", "即时消息", "在线学习");

	@Rule
	public TestHost host = new TestHost();
	private EUExAppStoreMgr mgr;

	@Before
	public void plugin() {
		AnalyticsUtility.getSoftToken(host.activity, "", "app");
		mgr = new EUExAppStoreMgr(host.activity, host.view);
	}

	/**
	 * Puts the three static flags back to false, true and true, so options set by one test do not
	 * carry into the next test in the same process.
	 */
	@After
	public void resetOptions() {
		AppStoreOption.setIsShowAllViewsInWeb(false);
		AppStoreOption.setIsShowDiscuss(true);
		AppStoreOption.setIsShowClassificationAppList(true);
	}

	/**
	 * Pops the next intent started from `from`, so each call consumes one start and the calls must
	 * follow the order in which the screens were opened. setup takes the activity through create,
	 * start and resume before it is returned.
	 */
	private static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Views are looked up by resource name through EUExUtil.getResIdID rather than by a compiled R
	 * id.
	 */
	private static <T extends View> T view(Activity a, String id) {
		return a.findViewById(EUExUtil.getResIdID(id));
	}

	/**
	 * When the list has header or footer views, its adapter is a HeaderViewListAdapter; unwrapping
	 * it makes position 0 the first app and getCount the number of apps.
	 */
	private static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The app names the list shows once it has n rows (or after 5 s). */
	private static List<String> names(ListView list, int n) {
		// If the count never reaches n within 5 s, the rows present are still returned, so the
		// caller's assertEquals shows what was loaded.
		TestHost.waitFor(() -> rows(list) != null && rows(list).getCount() == n, 5000);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows(list).getCount(); i++) {
			// Each row is rendered fresh with a null convertView, and its appName text is read.
			names.add(((TextView) rows(list).getView(i, null, list).findViewById(EUExUtil.getResIdID("appName"))).getText()
					.toString());
		}
		return names;
	}

	/** The store list from the main grid's add-app tile, as open(option) sets it up. */
	private AppListActivity appList(String option) {
		// open applies the option JSON, which sets the static AppStoreOption flags that
		// resetOptions restores.
		mgr.open(new String[] { option });
		AppStoreMainActivity main = started(host.activity, AppStoreMainActivity.class);
		// Position 0 of the wrapped grid adapter is the add-app tile. Clicking it starts the list
		// screen from the host activity, which is where the next intent is taken from.
		main.getmMyAppListGridView().getWrapedAdapter().getView(0, null, null).performClick();
		return started(host.activity, AppListActivity.class);
	}

	private static boolean toast(String text) {
		return TestHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void appListPagesByIndexIdAndRefreshesInServerOrder() {
		// With the classification list off, the list screen shows the flat app list at once.
		ListView list = view(appList("{\"IS_SHOW_CLASSIFICATION_APP_LIST\":false}"), "listView");
		assertEquals(PAGE1, names(list, 10));
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list); // the footer "查看更多"
		more.performClick();
		// The second page appends two rows after the first ten: 10 + 2 = 12.
		assertEquals(Arrays.asList("知识库", "客户管理"), names(list, 12).subList(10, 12));
		more.performClick();
		// A third request gets nothing new: the no-more-data toast appears and the count stays at
		// 12.
		assertTrue(toast("没有更多数据"));
		assertEquals(12, rows(list).getCount());
		// pull down past the header's height and let go: the first page again, in the server's order
		for (int y = 0; y <= 500; y += 100) {
			// One ACTION_DOWN at y 0, then ACTION_MOVE at 100, 200, 300, 400 and 500: a 500 px
			// drag.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 500, 0));
		// The refresh replaces the list rather than appending to it, so it is back to 10 rows,
		// equal to PAGE1.
		assertEquals(PAGE1, names(list, 10));
		// and load-more goes on after the refreshed page
		more.performClick();
		assertEquals(Arrays.asList("知识库", "客户管理"), names(list, 12).subList(10, 12));
	}

	@Test
	public void appListWithoutAnswerToastsNoData() {
		// With the server down, entering the store with no arguments opens the list screen
		// directly; it gets no answer and shows the no-data toast.
		standin.StandInServer.stop();
		mgr.enterAppStore();
		started(host.activity, AppListActivity.class);
		assertTrue(toast("没有数据"));
	}

	@Test
	public void rowTapOpensDetailsAndReviewsOrDetailsAloneOrTheWebPage() {
		AppListActivity list = appList("{\"IS_SHOW_CLASSIFICATION_APP_LIST\":false}");
		ListView rows = view(list, "listView");
		names(rows, 10);
		// With reviews shown (the value resetOptions restores), a row tap opens AppInfoActivity;
		// row 0 is the first name of PAGE1.
		rows(rows).getView(0, null, rows).performClick();
		AppInfoActivity info = started(list, AppInfoActivity.class);
		// The detail fields fill in after a request, so the download count is awaited before the
		// title is checked.
		assertTrue(TestHost.waitFor(() -> "5230 次下载".equals(((TextView) view(info, "detailDownloadNum")).getText().toString()), 5000));
		assertEquals("移动办公", ((TextView) view(info, "centerTitle")).getText().toString());
		ListView reviews = view(info, "discussList");
		// Two reviews are expected; item 1 is a Map whose content key holds the second review.
		assertTrue(TestHost.waitFor(() -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 2, 5000));
		assertEquals("界面清爽，希望增加审批提醒", ((Map<?, ?>) reviews.getAdapter().getItem(1)).get("content"));

		// With reviews switched off, a row tap opens AppDetailsActivity instead. Row 6 is the
		// seventh name of PAGE1, the name the details screen must show.
		AppStoreOption.setIsShowDiscuss(false);
		rows(rows).getView(6, null, rows).performClick();
		AppDetailsActivity details = started(list, AppDetailsActivity.class);
		assertTrue(TestHost.waitFor(() -> "地图导航".equals(((TextView) view(details, "detailName")).getText().toString()), 5000));
		assertEquals("大小: 512K", ((TextView) view(details, "detailSize")).getText().toString());

		// IS_SHOW_ALL_VIEWS_IN_WEB hands detail pages to the web page. Tapping row 2 starts no
		// activity and sends onAppDetialClick with that row's name, the third name of PAGE1.
		list = appList("{\"IS_SHOW_ALL_VIEWS_IN_WEB\":true}");
		rows = view(list, "listView");
		names(rows, 10);
		rows(rows).getView(2, null, rows).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
		assertTrue(host.script("uexAppStoreMgr.onAppDetialClick(", 1000).contains("\"appName\":\"新闻资讯\""));
	}

	@Test
	public void addAppShowsTheRankingItsButtonsAndTheCachedRankingOffline() {
		// An empty argument array opens the add-app screen. Its listView2 holds a ranking of 12
		// rows, each name prefixed with its rank.
		mgr.enterAppStore(new String[0]);
		AddAppActivity add = started(host.activity, AddAppActivity.class);
		List<String> ranking = names(view(add, "listView2"), 12);
		assertEquals(Arrays.asList("1. 即时消息", "2. 地图导航", "3. 考勤打卡"), ranking.subList(0, 3));
		view(add, "search").performClick();
		started(add, AppSearchActivity.class);
		view(add, "allApps").performClick();
		started(add, AppListActivity.class);

		// With the server stopped and no active network, reopening the screen must show the same
		// twelve rows, so they come from what the first load stored.
		standin.StandInServer.stop();
		shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		mgr.enterAppStore(new String[0]);
		assertEquals(ranking, names(view(started(host.activity, AddAppActivity.class), "listView2"), 12));
	}

	@Test
	public void rankingRefreshEndingAfterTheScreenClosedIsDropped() {
		mgr.enterAppStore(new String[0]);
		ActivityController<AddAppActivity> add = Robolectric.buildActivity(AddAppActivity.class,
				shadowOf(host.activity).getNextStartedActivity()).setup();
		XListView list = view(add.get(), "listView2");
		names(list, 12);
		RankingFragment ranking = (RankingFragment) add.get().getSupportFragmentManager().findFragmentById(EUExUtil.getResIdID("rankingLayout"));
		PausedExecutorService background = new PausedExecutorService();
		// Until runAll, AsyncTask work queued through this executor does not run, which keeps the
		// refresh in flight across the destroy.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ranking.refreshData(list, AppStoreHttpClient.getUrlRankingList());
		add.pause().stop().destroy();
		// Precondition: the fragment is detached before its refresh finishes.
		assertNull(ranking.getActivity());
		background.runAll();
		TestHost.idle();
	}

	@Test
	public void searchByKeywordsNarrowedByCategoryShownAgainOnNextOpen() {
		mgr.enterAppStore(new String[0]);
		AddAppActivity add = started(host.activity, AddAppActivity.class);
		view(add, "search").performClick();
		// peek leaves the intent queued for started on the next line; this reference is used later
		// to open the search screen a second time.
		Intent intent = shadowOf(add).peekNextStartedActivity();
		AppSearchActivity search = started(add, AppSearchActivity.class);
		EditText words = view(search, "editText");
		// An empty keyword is refused with a toast.
		search.onEditorAction(words, EditorInfo.IME_ACTION_SEARCH, null);
		assertTrue(toast("请输入搜索条件！"));

		words.setText("报");
		search.onEditorAction(words, EditorInfo.IME_ACTION_SEARCH, null);
		// Both names containing the keyword are listed, in this order.
		assertEquals(Arrays.asList("报销助手", "天气预报"), names(view(search, "listView"), 2));

		view(search, "imageCategory").performClick();
		GridView grid = view(search, "categoryGrid");
		// The category grid is filled after a request; four categories are expected before
		// position 2 is picked.
		assertTrue(TestHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4, 5000));
		grid.performItemClick(null, 2, 2); // 生活
		assertEquals("生活", ((TextView) view(search, "category")).getText().toString());
		words.setText("报");
		search.onEditorAction(words, EditorInfo.IME_ACTION_SEARCH, null);
		// With the category set, only one of the two keyword matches remains.
		assertEquals(Arrays.asList("天气预报"), names(view(search, "listView"), 1));

		// A new search screen built from the same intent shows the last result at once, without a
		// new query.
		search = Robolectric.buildActivity(AppSearchActivity.class, intent).setup().get();
		assertEquals(Arrays.asList("天气预报"), names(view(search, "listView"), 1));
	}
}
