package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.TestHost;
import org.sytavik.wbpalmstar.plugin.R;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppDownTaskTest {

	@Rule
	public TestHost host = new TestHost();

	/** A widget zip from the store: the file, its Downloader row, the saved progress, the "downloadPercent" broadcasts. */
	@Test
	public void downloadsAndRecords() throws Exception {
		Context ctx = host.activity;
		final List<Intent> percents = new ArrayList<Intent>();
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				percents.add(intent);
			}
		}, new IntentFilter("downloadPercent"));
		AppBean bean = new AppBean();
		bean.setId("20001");
		bean.setAppId("20001");
		bean.setType(3);
		String url = ctx.getString(R.string.widget_startup_report_host) + "/store/file/20001";
		assertTrue(AppDownLoadDb.isInstallReport(ctx, url));

		final AppDownTask task = new AppDownTask(bean, ctx);
		task.execute(url, "0");
		assertTrue(TestHost.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
		File file = (File) task.get();

		String[] row = new ViewDataManager3(ctx, new AppTaskList3()).getFilePathFromDownload(ctx, url);
		assertEquals(file.getAbsolutePath(), row[0]);
		assertEquals(file.length(), Integer.parseInt(row[1]));
		assertFalse(AppDownLoadDb.isInstallReport(ctx, url));
		assertEquals(100, CommonUtility.getProgress(ctx, bean));
		Intent last = percents.get(percents.size() - 1);
		assertEquals("20001", last.getStringExtra("appId"));
		assertEquals(100, last.getIntExtra("percent", 0));

		// the zip unpacks to WIDGET_SAVE_PATH/<appId>/ with the catalogue's version in config.xml
		String root = CommonUtility.unzip(new FileInputStream(file), AppStoreConstant.WIDGET_SAVE_PATH, null);
		assertEquals(AppStoreConstant.WIDGET_SAVE_PATH + "20001/", root);
		assertEquals("1.0.0", AppUtils.getWidgetLocalVersion(root + "config.xml"));
		assertTrue(AppUtils.isWidgetInstalled("20001"));
	}
}
