/*
 * Robolectric tests that drive EUExEMM and AnalyticsAgent against StandInServer, which records
 * what it receives in the ReportGroup lists. They check four things: report data kept in
 * SharedPreferences survives a failed or not-yet-due send, a send that fails does not retry in a
 * tight loop, events set during sending all arrive, and collecting takes only finished events. The
 * main widget keeps its data in "app"/"reportData" and a sub-widget in "emmReport"/"reportData"
 * plus its appId. Sends run on background threads, so each check polls with TestHost.waitFor and a
 * timeout.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import static org.junit.Assert.*;
import static org.sytavik.wbpalmstar.plugin.uexemm.analytics.ReportTests.*;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.sytavik.wbpalmstar.TestHost;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.plugin.R;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

import android.content.SharedPreferences;
import standin.ReportGroup;
import standin.StandInServer;

/** The rules the report strategies rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

	@Rule
	public TestHost host = new TestHost();

	@Before
	public void setUp() throws Exception {
		// Clears the static analytics state and the server's records, and sets both send intervals
		// to 100 ms so retries come quickly.
		reset();
	}

	@After
	public void tearDown() throws Exception {
		// Quits the report thread's looper before signalling app stop, so the next test starts
		// without a live report thread.
		stop();
	}

	@Test
	public void dataOfAFailedSendIsKeptAndSentAgain() {
		EUExEMM emm = new EUExEMM(host.activity, host.view);
		emm.widgetStartReport(new String[0]);
		// Waits for the start report to finish before the server goes down, so only the event send
		// fails.
		assertNotNull(host.script("uexEMM.cbGetWidgetReportResult(", 10000));
		StandInServer.stop();
		emm.setEvent(new String[] { "lost" });
		SharedPreferences app = host.activity.getSharedPreferences("app", 0);
		// A failed event send leaves its "2;" record in the main widget's kept data.
		assertTrue(TestHost.waitFor(() -> app.getString("reportData", "").contains("2;lost;"), 5000));
		StandInServer.start(host.activity.getString(R.string.widget_startup_report_host));
		assertTrue(serverGot(ReportGroup.eventReports, "2;lost;"));
		// After the resend succeeds the kept data is cleared; a count above 1 on the next line
		// would mean it was sent twice.
		assertTrue(TestHost.waitFor(() -> !app.getString("reportData", "").contains("2;lost;"), 5000));
		assertEquals(1, ReportGroup.eventReports.stream().filter(r -> r.contains("2;lost;")).count());
	}

	@Test
	public void dailyDataIsKeptUntilADayHasPassed() {
		// Both last daily sends are now, so neither widget is due and its events must stay kept.
		String now = AnalyticsUtility.getNowTime(); // the last daily send of both widgets
		host.activity.getSharedPreferences("app", 0).edit().putString("reportTime", now).commit();
		SharedPreferences report = host.activity.getSharedPreferences("emmReport", 0);
		report.edit().putString("reportTime20004", now).commit();
		new EUExEMM(host.activity, startMain("10005")).setEvent(new String[] { "mainDaily" });
		WWidgetData sub = TestHost.widget("20004", 1);
		// The sub-widget is announced as started before it sets its event.
		EMMEngineEventListener.onSubWidgetStart(sub, host.activity);
		new EUExEMM(host.activity, new EBrowserView(host.activity, sub)).setEvent(new String[] { "subDaily" });
		assertTrue(TestHost.waitFor(() -> host.activity.getSharedPreferences("app", 0).getString("reportData", "").contains("2;mainDaily;")
				&& report.getString("reportData20004", "").contains("2;subDaily;"), 10000));
		// Nothing reached the server, although it is up.
		assertTrue(ReportGroup.eventReports.isEmpty());
	}

	@Test
	public void wifiSendsWaitWhileServerIsDown() {
		wifiOn(host.activity);
		sendsWaitWhileServerIsDown("10006");
	}

	@Test
	public void firstDailySendWaitsWhileServerIsDown() {
		sendsWaitWhileServerIsDown("10005");
	}

	/**
	 * Shared body: with the server down, a pending send must wait between tries.
	 */
	private void sendsWaitWhileServerIsDown(String appId) {
		EBrowserView view = startMain(appId);
		assertNotNull(script(view, "uexEMM.cbGetWidgetReportResult("));
		StandInServer.stop();
		SharedPreferences app = host.activity.getSharedPreferences("app", 0);
		// With no reportTime, the daily send counts as never done, so the event is due at once.
		app.edit().remove("reportTime").commit(); // no daily send yet
		new EUExEMM(host.activity, view).setEvent(new String[] { "offline" });
		assertTrue(TestHost.waitFor(() -> app.getString("reportData", "").contains("2;offline;"), 5000)); // a failed send
		// Clears the logs so that only the tries made after the failed send are counted.
		ShadowLog.reset();
		// one try each INTERVAL_TIME (100-200 ms here), so far fewer than 15 within a second
		assertFalse(TestHost.waitFor(() -> ShadowLog.getLogsForTag("uexEMM").stream()
				.filter(l -> l.msg.startsWith("sendPostData")).count() >= 15, 1000));
	}

	@Test
	public void eventsSetWhileSendingAreAllSent() {
		EUExEMM emm = new EUExEMM(host.activity, host.view);
		emm.widgetStartReport(new String[0]);
		assertNotNull(host.script("uexEMM.cbGetWidgetReportResult(", 10000));
		int n = 0;
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; n++) {
			emm.setEvent(new String[] { "tap" + n });
		}
		assertTrue(serverGot(ReportGroup.eventReports, "2;tap" + (n - 1) + ";"));
		// Splitting on "2;tap" with limit -1 gives one piece more than there are records: for n =
		// 3, the text "2;tap0;..2;tap1;..2;tap2;.." splits into 4. So every event set in the loop
		// arrived exactly once.
		assertEquals(n + 1, String.join("", ReportGroup.eventReports).split("2;tap", -1).length);
	}

	@Test
	public void collectDrainsOnlyWhatIsFinished() {
		WWidgetData main = TestHost.widget("10001", 0);
		WWidgetData sub = TestHost.widget("20001", 1);
		HashMap<String, String> attrs = new HashMap<>();
		attrs.put("k", "v");
		// Two "load" events are begun but only "b" is ended, so only "b" is finished.
		AnalyticsAgent.beginEvent("10001", "load", "a", attrs);
		AnalyticsAgent.beginEvent("10001", "load", "b", attrs);
		AnalyticsAgent.endEvent("10001", "load", "b");
		AnalyticsAgent.setEvent("10001", "tap", attrs);
		AnalyticsAgent.setEvent("20001", "swipe", attrs);
		AnalyticsAgent.getInstance().setStartView("", "", 0, 0);
		String subData = AnalyticsUtility.collectReportData(sub); // window views go with the main widget
		assertTrue(subData, subData.matches("2;swipe;[^\n]*;\\[k:v\\]\n"));
		String data = AnalyticsUtility.collectReportData(main);
		// The main widget gets the application record, the tap and only the ended load "b".
		assertTrue(data, data.matches("(?s)0;application;application;[^\n]*;0;0\n2;tap;[^\n]*;\\[k:v\\]\n3;load;b;[^\n]*;1;0;\\[k:v\\]\n"));
		// A second collect is empty: the first one drained what it returned.
		assertEquals("", AnalyticsUtility.collectReportData(main));
		AnalyticsAgent.endEvent("10001", "load", "a");
		// Once "a" ends, the next collect returns it.
		assertTrue(AnalyticsUtility.collectReportData(main).startsWith("3;load;a;"));
	}
}
