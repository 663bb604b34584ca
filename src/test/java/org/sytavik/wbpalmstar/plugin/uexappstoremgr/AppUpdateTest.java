/*
 * Checks how the store plug-in handles an update offer for widget 20001 after that widget has been
 * opened from the store's grid. openWidget waits for the widget's load callback with status 1. It
 * then empties the captured scripts and strategy reports, and records each update-ack broadcast in
 * acks as "appId type". Each test passes checkUpdate a reply for version 1.1.0 under strategy 7
 * and presses one dialog button. It then checks the load callback, the finish-widget script, the
 * acks, the installed version and the reports sent for strategy 7.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.TestHost;
import org.sytavik.wbpalmstar.plugin.R;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreHttpClient;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import standin.StoreGroup;

/** uexAppStoreMgr.checkUpdate with the start-status reply of widget 20001, opened from the store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class AppUpdateTest {

	@Rule
	public TestHost host = new TestHost();

	/**
	 * The store screen opened in openWidget; the ack receiver is registered on it, and the
	 * confirmed-update test reads the widget's row from it.
	 */
	private AppStoreMainActivity main;
	/**
	 * One entry per ack broadcast, "appId type", in arrival order, so comparing the list's
	 * toString, such as "[20001 doUpdateWithConfirm]", checks both the count and the content.
	 */
	private final List<String> acks = new ArrayList<String>();
	/**
	 * Path appended to the report host to form newAppUrl; JUnit builds a new instance for each
	 * test, so a test that changes it affects only itself.
	 */
	private String newApp = "/store/file/20001?version=1.1.0";

	@Before
	public void openWidget() {
		main = AppFlowsTest.openStore(host).get();
		AppFlowsTest.tile(main, "20001").performClick();
		// The widget must be loaded (status 1) before an update is offered; waits up to 10 s.
		assertTrue(host.script("uexAppStoreMgr.cbLoadWidget(", 10000).endsWith("\"status\":1}')"));
		// Emptied here so the tests can expect the finish script at index 0, or an empty list when
		// nothing is sent.
		host.view.scripts.clear();
		StoreGroup.reports.clear();
		main.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				acks.add(i.getStringExtra("appId") + " " + i.getStringExtra("type"));
			}
		}, new IntentFilter("org.sytavik.emm.widgetupdate.event.ack.action"));
	}

	/** Offers version 1.1.0 under strategy 7; answers the dialog with button (a DialogInterface.BUTTON_ value). */
	private void checkUpdate(String needConfirm, String forceUpdate, int button) {
		// The reply must leave a dialog open, since its button is clicked straight after; with no
		// dialog, getLatestDialog would give null.
		EUExAppStoreMgr.sInstance.checkUpdate(new String[] { "{\"status\":\"ok\",\"newAppUrl\":\"" + host.activity.getString(R.string.widget_startup_report_host)
				+ newApp + "\",\"forceUpdate\":\"" + forceUpdate + "\",\"needConfirm\":\"" + needConfirm
				+ "\",\"pkgType\":\"full\",\"updateHints\":\"新版本1.1.0\",\"widgetStatus\":\"111\",\"strategyId\":\"7\"}" });
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the queued main-thread work so the button's effects are visible to the checks that
		// follow.
		TestHost.idle();
	}

	/**
	 * Read inside waitFor, since the expected message may not be on the latest dialog at once.
	 */
	private String message() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void confirmedUpdateDownloadsAndInstallsTheNewVersion() {
		checkUpdate("true", "false", AlertDialog.BUTTON_POSITIVE);
		// A confirmed update reports status 2 with the new installVersion.
		assertTrue(host.script("uexAppStoreMgr.cbLoadWidget(", 10000).endsWith("\"installVersion\":\"1.1.0\",\"status\":2}')"));
		// The running widget is finished, and this is the first script after the clear in
		// openWidget.
		assertEquals("uexAppStoreMgr.cbToFinishWidget(0,0,'20001')", host.view.scripts.get(0));
		assertEquals("[20001 doUpdateWithConfirm]", acks.toString());
		assertEquals("1.1.0", AppFlowsTest.row(main, "20001").getInstallVersion());
		assertEquals("1.1.0", AppUtils.getWidgetLocalVersion(AppStoreConstant.WIDGET_SAVE_PATH + "20001/config.xml"));
		// Three strategy-7 reports are expected; only the first ("before") and the last
		// ("completed") are checked by name.
		assertTrue(TestHost.waitFor(() -> StoreGroup.reports.size() == 3, 3000));
		assertTrue(StoreGroup.reports.get(0).endsWith(" 20001 7 before"));
		assertTrue(StoreGroup.reports.get(2).endsWith(" 20001 7 completed"));
	}

	@Test
	public void updateThatDoesNotUnzipIsReportedAsFailed() {
		// The file at this URL downloads but is not an archive, so the install fails and the load
		// callback carries status 0.
		newApp = "/store/icon/20001.png";
		checkUpdate("true", "false", AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.script("uexAppStoreMgr.cbLoadWidget(", 10000).endsWith("\"status\":0}')"));
	}

	@Test
	public void cancelTellsTheWidgetAndForcedExitClosesIt() {
		checkUpdate("true", "false", AlertDialog.BUTTON_NEGATIVE);
		// Cancelling an optional update only sends the updateCancelled ack and runs no script.
		assertEquals("[20001 updateCancelled]", acks.toString());
		assertTrue(host.view.scripts.isEmpty());

		checkUpdate("true", "true", AlertDialog.BUTTON_NEGATIVE);
		// The latest dialog is still the forced one; its negative button carries the exit label,
		// and pressing it finishes the widget.
		assertEquals("退出", ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("[uexAppStoreMgr.cbToFinishWidget(0,0,'20001')]", host.view.scripts.toString());
		// Neither refusal sends a strategy report.
		assertTrue(StoreGroup.reports.isEmpty());
	}

	@Test
	public void overQuotaShowsTheDialogAndADisabledWidgetIsClosed() {
		// updateQuota is 2: two earlier update reports of strategy 7 use it up
		AppStoreHttpClient.updateStrategyReportBeforeDownLoad(main, null, "7");
		// The second report uses up the quota named above, so the confirmed update that follows is
		// refused.
		AppStoreHttpClient.updateStrategyReportBeforeDownLoad(main, null, "7");
		checkUpdate("true", "false", AlertDialog.BUTTON_POSITIVE);
		assertTrue(TestHost.waitFor(() -> message().equals("更新次数已超出限制，暂时不能更新"), 3000));
		// Waits 500 ms on purpose, so that a late ack or script would show up before the empty
		// checks below.
		TestHost.waitFor(() -> false, 500);
		assertTrue(acks.isEmpty());
		assertTrue(host.view.scripts.isEmpty());

		// A widgetStatus of "000" closes the widget and shows the disabled-app toast without any
		// dialog button being pressed.
		EUExAppStoreMgr.sInstance.checkUpdate(new String[] { "{\"status\":\"ok\",\"widgetStatus\":\"000\"}" });
		assertEquals("[uexAppStoreMgr.cbToFinishWidget(0,0,'20001')]", host.view.scripts.toString());
		assertEquals("该应用已被禁用", ShadowToast.getTextOfLatestToast());
	}
}
