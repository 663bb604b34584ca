package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.sytavik.wbpalmstar.TestHost;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import standin.ReportGroup;

/** Test helpers. The analytics code keeps its state in statics, which outlive a Robolectric test. */
class ReportTests {

	/**
	 * The host's app stop, at the end of a test while its activity lives. AlterAnalyTime's looper is
	 * quit first: under Robolectric an interrupted looper thread re-interrupts itself without end,
	 * and each interrupt() clears AlterAnalyTime's singleton.
	 */
	static void stop() throws Exception {
		// Field names must match AlterAnalyTime's private fields, or getDeclaredField throws.
		Field instance = AlterAnalyTime.class.getDeclaredField("alterAnalyTime");
		instance.setAccessible(true);
		AlterAnalyTime alter = (AlterAnalyTime) instance.get(null);
		Field handler = AlterAnalyTime.class.getDeclaredField("handler");
		handler.setAccessible(true);
		// A test may stop before the thread or its handler exists.
		if (alter != null && handler.get(alter) != null) {
			((Handler) handler.get(alter)).getLooper().quit();
			// The wait is bounded, so a thread that does not end cannot hang the run.
			alter.join(2000);
		}
		EMMEngineEventListener.onAppStop();
	}

	/**
	 * Puts the statics back to a fresh state: no agent singleton, isErrorReport true, empty maps,
	 * 100 ms intervals and no records in ReportGroup.
	 */
	static void reset() throws Exception {
		for (String name : new String[] { "sAnalyticsAgent", "isErrorReport" }) {
			Field f = AnalyticsAgent.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("isErrorReport") ? (Object) true : null);
		}
		AnalyticsAgent.startViewList.clear();
		AnalyticsAgent.endViewList.clear();
		AnalyticsAgent.sShowViewListMap.clear();
		AnalyticsAgent.sEventMap.clear();
		AnalyticsThread.sEventMap.clear();
		// The pacing test counts on 100-200 ms per try.
		AnalyticsThread.INTERVAL_TIME = 100;
		SubWidgetAnalyticsThread.INTERVAL_TIME = 100;
		ReportGroup.startRecords.clear();
		ReportGroup.eventReports.clear();
		ReportGroup.errorReports.clear();
		ReportGroup.startTokens.clear();
		ReportGroup.eventTokens.clear();
	}

	/** A root widget of the given appId in its own activity, with the plug-in started as JS would. */
	static EBrowserView startMain(String appId) {
		// EBrowserActivity reads the widget from this extra in onCreate.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EBrowserActivity.class)
				.putExtra("currentWidgetData", TestHost.widget(appId, 0));
		// setup() runs onCreate, so the browser view exists before the plug-in starts.
		EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class, intent).setup().get();
		new EUExEMM(activity, activity.getBrowserView()).widgetStartReport(new String[0]);
		return activity.getBrowserView();
	}

	/** The first script of the view starting with prefix, waiting up to 10 s; null if none. */
	static String script(EBrowserView view, String prefix) {
		// The result is ignored; on timeout the lookup below gives null.
		TestHost.waitFor(() -> view.scripts.stream().anyMatch(s -> s.startsWith(prefix)), 10000);
		return view.scripts.stream().filter(s -> s.startsWith(prefix)).findFirst().orElse(null);
	}

	/** The device's active network becomes a connected Wi-Fi. */
	static void wifiOn(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * True once every part appears in the joined reports within 10 s. Because the reports are
	 * joined with "", a part may span two reports.
	 */
	static boolean serverGot(java.util.List<String> received, String... parts) {
		return TestHost.waitFor(() -> {
			String all = String.join("", received);
			for (String part : parts) {
				if (!all.contains(part)) {
					return false;
				}
			}
			return true;
		}, 10000);
	}

	/** Clicks the first view under root whose text is text. */
	static boolean click(View root, String text) {
		// A matching view whose performClick returns false does not end the search. Later siblings
		// are still tried in depth-first order.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root.performClick();
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (click(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
