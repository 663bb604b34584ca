package org.sytavik.wbpalmstar;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.plugin.R;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

/** The host's part for tests: stand-in server up, an EBrowserActivity showing the root widget 10001. */
public class TestHost extends ExternalResource {

	public EBrowserActivity activity;
	public EBrowserView view;

	@Override
	protected void before() {
		Application app = RuntimeEnvironment.getApplication();
		// The server starts before the activity, so the requests made at startup reach it.
		standin.StandInServer.start(app.getString(R.string.widget_startup_report_host));
		Intent intent = new Intent(app, EBrowserActivity.class).putExtra("currentWidgetData", widget("10001", 0));
		activity = Robolectric.buildActivity(EBrowserActivity.class, intent).setup().get();
		view = activity.getBrowserView();
	}

	@Override
	protected void after() {
		// Stopped after every test, including tests that stopped it themselves.
		standin.StandInServer.stop();
	}

	/** A widget as the engine fills it; type 0 = main widget in files/widget, else files/widgets/<appId>. */
	public static WWidgetData widget(String appId, int type) {
		WWidgetData w = new WWidgetData();
		w.m_appId = appId;
		w.m_ver = "1.0";
		w.m_channelCode = "demo";
		w.m_widgetName = type == 0 ? "Demo" : appId;
		// Type 0 maps to files/widget; any other type maps to files/widgets/<appId>, as in 20001's
		// "widgets/20001".
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), type == 0 ? "widget" : "widgets/" + appId);
		dir.mkdirs();
		w.m_widgetPath = dir.getAbsolutePath();
		w.m_wgtType = type;
		return w;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds or ms pass; returns cond's last value. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Each round idles the main looper first, so posted callbacks have run before cond is
			// checked.
			idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			// cond is checked at least once, even when ms is 0.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The sleep lets worker threads progress between idles.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The first JS callback script starting with prefix (e.g. "uexEMM.cbLogin("), waiting up to ms; null if none. */
	public String script(String prefix, long ms) {
		waitFor(() -> view.scripts.stream().anyMatch(s -> s.startsWith(prefix)), ms);
		// Scans again after waiting, so a script that never came gives null.
		return view.scripts.stream().filter(s -> s.startsWith(prefix)).findFirst().orElse(null);
	}
}
