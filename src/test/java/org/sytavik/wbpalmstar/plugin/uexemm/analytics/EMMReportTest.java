/*
 * Tests the report jobs of uexEMM: the start report and the settings its reply carries, event and
 * window reports, crash logs, and the separate start, token and settings of sub-widgets. Each test
 * begins with ReportTests.reset and ends with stop. The ReportGroup lists hold what the server
 * received, split by kind. startMain sends the main widget's start report and waits for its result
 * callback; ReportTests.startMain starts a given app id and returns its view. Records are
 * ';'-separated strings whose first field differs by kind: 4 in the start records checked here, 2
 * for set events, 5 for errors.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.plugin.uexemm.analytics.ReportTests.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytavik.wbpalmstar.TestHost;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import standin.ReportGroup;

/** The report jobs of uexEMM through its JS methods and the host events, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EMMReportTest {

	@Rule
	public TestHost host = new TestHost();
	private EUExEMM emm;

	@Before
	public void setUp() throws Exception {
		reset();
		emm = new EUExEMM(host.activity, host.view);
	}

	@After
	public void tearDown() throws Exception {
		stop();
	}

	/**
	 * The result callback shows that the start reply has been handled, so its settings and token
	 * are in place when the caller goes on.
	 */
	private void startMain() {
		emm.widgetStartReport(new String[0]);
		assertNotNull(host.script("uexEMM.cbGetWidgetReportResult(", 10000));
	}

	@Test
	public void startReportKeepsServerSettings() {
		emm.widgetStartReport(new String[0]);
		// Idles the main looper until the first script arrives or 10 s pass, so the calls below
		// run only after the start reply has been handled.
		for (long end = System.currentTimeMillis() + 10000; host.view.scripts.isEmpty() && System.currentTimeMillis() < end;) {
			TestHost.idle(); // the page reads the settings as soon as the callback comes
		}
		emm.updateParams(new String[0]);
		emm.getDisablePlugins(new String[0]);
		emm.getDisableWindows(new String[0]);
		// The first script is the start report's result, which carries the appParam settings.
		assertTrue(host.view.scripts.get(0).contains("\"appParam\":{\"theme\":\"blue\""));
		WWidgetData root = host.view.getCurrentWidget();
		SQLiteDatabase db = host.activity.openOrCreateDatabase("widgetone.db", 0, null); // the engine's
		// spaceStatus of 10001 in the engine's widget table becomes 9 from the start reply; it is
		// written asynchronously, hence the wait.
		assertTrue(TestHost.waitFor(() -> DatabaseUtils.longForQuery(db, "SELECT spaceStatus FROM widget WHERE appId = ?",
				new String[] { "10001" }) == 9, 5000));
		db.close();
		// The start reply also starts a service whose intent carries type 1.
		assertEquals(1, shadowOf(host.activity).getNextStartedService().getIntExtra("type", 0));
		// The reply's disabled plug-ins and windows are set on the current widget's data.
		assertArrayEquals(new String[] { "uexCamera", "uexMap" }, root.disablePlugins);
		assertArrayEquals(new String[] { "about" }, root.disableSonWindows);
		emm.getWidgetInfo(new String[0]);
		emm.getWidgetReportResult(new String[0]);
		emm.getSoftToken(new String[0]);
		assertTrue(host.script("uexEMM.cbUpdateParams(", 1000).contains("homePage"));
		assertTrue(host.script("uexEMM.cbGetDisablePlugins(", 1000).contains("uexMap"));
		assertTrue(host.script("uexEMM.cbGetDisableWindows(", 1000).contains("settings,about:"));
		assertTrue(host.script("uexEMM.cbGetWidgetInfo(", 1000).contains("\"appId\":\"10001\""));
		// Two report results: the one sent by the start and the one getWidgetReportResult gave.
		assertEquals(2, host.view.scripts.stream().filter(s -> s.startsWith("uexEMM.cbGetWidgetReportResult(0,1,'{\"status\":\"ok\"")).count());
		String token = ReportGroup.startTokens.get(0);
		// The soft token sent with the start is 32 lowercase hex digits; the callback and the
		// "app" preferences both hold it.
		assertTrue(token.matches("[0-9a-f]{32}"));
		assertEquals("uexEMM.cbGetSoftToken(0,0,'" + token + "')", host.script("uexEMM.cbGetSoftToken(", 1000));
		assertEquals(token, host.activity.getSharedPreferences("app", Context.MODE_PRIVATE).getString("softToken", null));
		// Field 1 of the start record is the app id.
		assertEquals("10001", ReportGroup.startRecords.get(0).split(";")[1]);
	}

	@Test
	public void nextStartRecordCarriesTheCallerLocation() throws Exception {
		startMain();
		// The first start stores a report address for 10001. The second start's record, sent after
		// stop, ends with that address as its last three fields.
		assertTrue(TestHost.waitFor(() -> !AnalyticsUtility.getReportAddress(host.activity, "10001").isEmpty(), 5000));
		stop();
		emm.widgetStartReport(new String[0]);
		assertTrue(TestHost.waitFor(() -> ReportGroup.startRecords.size() == 2, 10000));
		assertTrue(ReportGroup.startRecords.get(1), ReportGroup.startRecords.get(1).endsWith(";中国,北京,北京"));
	}

	@Test
	public void eventsAndWindowViewsReachServer() {
		startMain();
		assertEquals(200, AnalyticsThread.INTERVAL_TIME); // AlterAnalyTime switched to the fast rate
		emm.setEvent(new String[] { "share", "{\"to\":\"wechat\"}" });
		emm.beginEvent(new String[] { "play", "song1" });
		emm.endEvent(new String[] { "play", "song1" });
		EMMEngineEventListener.onWindowOpen("root", "settings", 0, 1);
		EMMEngineEventListener.onWindowClose("settings", 2);
		// Each expected piece must reach the server. A set event starts with 2 and ends with its
		// parameters in brackets; a begin-end pair starts with 3; a window opening starts with 0
		// and a closing with 1.
		assertTrue(serverGot(ReportGroup.eventReports, "2;share;", ";[to:wechat]\n", "3;play;song1;", ";1;0;[]\n",
				"0;root;settings;", "1;settings;2;"));
		// Events go out under the soft token of the start.
		assertEquals(ReportGroup.startTokens.get(0), ReportGroup.eventTokens.get(0));
	}

	@Test
	public void refusedAndClosedAppsShowDialogs() throws Exception {
		// App 99999 is refused: a dialog with the forbidden message appears, and its start record
		// still reaches the server.
		ReportTests.startMain("99999");
		assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		assertEquals(EResources.display_mamforbidden_msg, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(ReportGroup.startRecords.get(0).startsWith("4;99999;"));
		stop();
		// Clears the server's records and the dialog shadow, so the second half starts from
		// nothing.
		reset();
		ShadowAlertDialog.reset();
		EBrowserView view = ReportTests.startMain("10004");
		assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		// App 10004 is out of service: it shows a dialog instead of sending the result callback.
		assertEquals("本应用已停止服务", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(view.scripts.stream().anyMatch(s -> s.startsWith("uexEMM.cbGetWidgetReportResult(")));
	}

	@Test
	public void crashLogIsReportedUntilSwitchedOff() throws Exception {
		// the stand-in logcat (stubs/bin) prints this file
		Files.write(new File(System.getenv("LOGCAT_FILE")).toPath(), ("--------- beginning of crash\n"
				+ "03-04 05:06:07.890 E/AndroidRuntime( 4321): FATAL EXCEPTION: main\n"
				+ "03-04 05:06:07.890 E/AndroidRuntime( 4321): Process: " + host.activity.getPackageName() + ", PID: 4321\n"
				+ "03-04 05:06:07.890 E/AndroidRuntime( 4321): java.lang.IllegalStateException: boom\n").getBytes());
		emm.setErrorReport(new String[] { "1" }); // before any start
		startMain();
		// The crash lines reach the server as one error record holding the log time and the
		// exception text; error records start with 5.
		assertTrue(serverGot(ReportGroup.errorReports, "-03-04 05:06:07;", "{ FATAL EXCEPTION: main\n", "IllegalStateException: boom"));
		assertTrue(ReportGroup.errorReports.get(0).startsWith("5;"));
		// Switching off stores false under errorReport and drops the error the agent held.
		emm.setErrorReport(new String[] { "0" });
		assertFalse(host.activity.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("errorReport", true));
		assertNull(AnalyticsAgent.getInstance().getError());
	}

	@Test
	public void subWidgetAuthorizesWithItsOwnId() {
		startMain();
		EMMEngineEventListener.onAppPause(); // the page loads after the first resume: a pause can come first
		EMMEngineEventListener.onAppResume();
		EMMEngineEventListener.onAppPause();
		WWidgetData sub = TestHost.widget("20001", 1);
		sub.m_appkey = "key20001";
		EMMEngineEventListener.onSubWidgetStart(sub, host.activity);
		// The sub-widget sends its own start record, the second one after the main widget's.
		assertTrue(serverGot(ReportGroup.startRecords, "4;20001;"));
		String[] record = ReportGroup.startRecords.get(1).split(";");
		long foreground = host.activity.getSharedPreferences("app", Context.MODE_PRIVATE).getLong("appTotalTime", -1);
		// Field 13 is the foreground time kept in appTotalTime; field 12 is the MD5 of the
		// sub-widget's app id and key.
		assertEquals(String.valueOf(foreground), record[13]);
		assertTrue(foreground < 60); // counted from the start
		assertEquals(AnalyticsUtility.getAppIdAppKeyMD5("20001", "key20001"), record[12]);
		// The sub-widget gets a soft token of its own.
		assertNotEquals(ReportGroup.startTokens.get(0), ReportGroup.startTokens.get(1));
		EBrowserView subView = new EBrowserView(host.activity, sub);
		EUExEMM subEmm = new EUExEMM(host.activity, subView);
		// The sub-widget's start reply saves its appParam under saveData20001, and the settings
		// call must wait for it.
		TestHost.waitFor(() -> host.activity.getSharedPreferences("saveData20001", 0).contains("appParam"), 5000);
		subEmm.updateParams(new String[0]);
		// The sub-widget's own settings, not the main widget's.
		assertTrue(script(subView, "uexEMM.cbUpdateParams(").contains("green"));
		subEmm.getSoftToken(new String[0]); // the store keeps the main widget's token
		// The sub-widget's callback gives its own token, while the "app" preferences keep the main
		// widget's token.
		assertEquals("uexEMM.cbGetSoftToken(0,0,'" + ReportGroup.startTokens.get(1) + "')", script(subView, "uexEMM.cbGetSoftToken("));
		assertEquals(ReportGroup.startTokens.get(0), host.activity.getSharedPreferences("app", Context.MODE_PRIVATE).getString("softToken", null));
		subEmm.setEvent(new String[] { "open" });
		assertTrue(serverGot(ReportGroup.eventReports, "2;open;"));
		// Events from the sub-widget carry its token.
		assertTrue(ReportGroup.eventTokens.contains(ReportGroup.startTokens.get(1)));
		// the update broadcast of another app leaves this thread listening; its own confirmed update stops it
		SubWidgetAnalyticsThread thread = EMMEngineEventListener.subWidgetReportThread;
		Intent update = new Intent("org.sytavik.emm.widgetupdate.event.ack.action").putExtra("type", "doUpdateWithConfirm");
		host.activity.sendBroadcast(update.putExtra("appId", "20009"));
		// For another app id, the thread must still be alive after 600 ms.
		assertFalse(TestHost.waitFor(() -> !thread.isAlive(), 600));
		// The same intent, with its appId replaced by the sub-widget's.
		host.activity.sendBroadcast(update.putExtra("appId", "20001"));
		assertTrue(TestHost.waitFor(() -> !thread.isAlive(), 5000));
	}

	@Test
	public void subWidgetStartedFirstWithoutReportMethodKeepsEvents() {
		WWidgetData sub = TestHost.widget("20003", 1); // no main widget start; a reply with no reportMethod
		EMMEngineEventListener.onSubWidgetStart(sub, host.activity);
		// With no main start, the event is stored in the emmReport preferences under
		// reportData20003 instead of being sent.
		new EUExEMM(host.activity, new EBrowserView(host.activity, sub)).setEvent(new String[] { "early" });
		assertTrue(TestHost.waitFor(() -> host.activity.getSharedPreferences("emmReport", Context.MODE_PRIVATE)
				.getString("reportData20003", "").contains("2;early;"), 10000)); // kept, as at start strategy 0
		// Only the sub-widget's start record reached the server.
		assertEquals(1, ReportGroup.startRecords.size());
	}

	@Test
	public void closedAndRefusedSubWidgetsStopOnExit() {
		startMain();
		for (String appId : new String[] { "20005", "29999" }) { // widgetStatus "000"; unknown app: status "error"
			ShadowAlertDialog.reset();
			EMMEngineEventListener.onSubWidgetStart(TestHost.widget(appId, 1), host.activity);
			SubWidgetAnalyticsThread thread = EMMEngineEventListener.subWidgetReportThread;
			// Each refusal shows a dialog. Pressing its positive button ends the sub-widget's
			// report thread, and no settings were saved for that app.
			assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(TestHost.waitFor(() -> !thread.isAlive(), 5000));
			assertFalse(host.activity.getSharedPreferences("saveData" + appId, 0).contains("appParam"));
		}
	}

	@Test
	public void mainWidgetErasesItsDataAndStillGetsItsSettings() throws Exception {
		File old = new File(host.activity.getFilesDir(), "cache.txt");
		Files.write(old.toPath(), "old".getBytes());
		ReportTests.startMain("20002"); // its start reply erases the app's data; the first uexEMM gets the callback
		assertNotNull(host.script("uexEMM.cbGetWidgetReportResult(0,1,'{\"status\":\"ok\"", 10000));
		// The start reply for 20002 erased the app's files; the result callback still arrived, and
		// no dialog was shown.
		assertFalse(old.exists());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void subWidgetErasesAndKeepsDataOffWifi() throws Exception {
		// An installed copy of 20002 on the SD card: the widget folder must survive the erase, and
		// the extra file must not.
		File apps = new File(BUtility.getSdCardRootPath() + "widgetone/apps/20002");
		new File(apps, "widget").mkdirs();
		Files.write(new File(apps, "widget/config.xml").toPath(), "<widget/>".getBytes());
		Files.write(new File(apps, "cache.txt").toPath(), "old".getBytes());
		startMain();
		WWidgetData sub = TestHost.widget("20002", 1);
		sub.m_appkey = "key20002";
		EMMEngineEventListener.onSubWidgetStart(sub, host.activity);
		assertTrue(TestHost.waitFor(() -> !new File(apps, "cache.txt").exists(), 10000));
		assertTrue(new File(apps, "widget/config.xml").exists());
		new EUExEMM(host.activity, new EBrowserView(host.activity, sub)).setEvent(new String[] { "offline" });
		// Off wifi, the sub-widget's event is kept in emmReport, and nothing reaches the server.
		assertTrue(TestHost.waitFor(() -> host.activity.getSharedPreferences("emmReport", Context.MODE_PRIVATE)
				.getString("reportData20002", "").contains("2;offline;"), 5000));
		assertTrue(ReportGroup.eventReports.isEmpty());
		// Once wifiOn has run, the kept event is sent.
		wifiOn(host.activity);
		assertTrue(serverGot(ReportGroup.eventReports, "2;offline;"));
	}
}
