package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.TestHost;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreHttpClient;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;

import android.content.Context;

/** The store list pages as AppListActivity asks for them: pageSize, action=up/down and the last row's indexId. */
@RunWith(RobolectricTestRunner.class)
public class StoreListPagingTest {

	@Rule
	public TestHost host = new TestHost();

	private String ids(String query) {
		String url = AppStoreHttpClient.getUrlSearchList() + "token1&pageSize=5" + query;
		List<String> ids = new ArrayList<String>();
		for (AppBean app : AppStoreDataParser.parseAppListWithKey("appList", AppStoreHttpClient.sendHttpRequestByGet(url, host.activity, null))) {
			ids.add(app.getIndexId());
		}
		return String.join(",", ids);
	}

	@Test
	public void pages() {
		host.activity.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("softToken", "token1").commit();
		assertEquals("1,2,3,4,5", ids(""));
		assertEquals("1,2,3,4,5", ids("&action=up"));
		assertEquals("6,7,8,9,10", ids("&action=down&indexId=5"));
		assertEquals("11,12", ids("&action=down&indexId=10"));
		assertEquals("", ids("&action=down&indexId=12"));
		assertEquals("2,3,4,5,6", ids("&action=up&indexId=7"));
		// before any page loaded AppListActivity sends indexId=null: the first page
		assertEquals("1,2,3,4,5", ids("&action=down&indexId=null"));
	}
}
