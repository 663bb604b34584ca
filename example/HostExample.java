import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.TestHost;
import org.sytavik.wbpalmstar.engine.EBrowserView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The host's part, run on demand: mvn -q test -Dtest=HostExample -Dscript=example/demo.txt
 * Stand-in server and EBrowserActivity with the root widget come from TestHost; the plug-ins are built
 * as the engine builds them; then each script line is a call "<object>.<method> [param]" or a host event,
 * and every new JS callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	/**
	 * Named as a string and loaded by reflection on each event, so the example still compiles when
	 * the EMM plug-in is not built.
	 */
	private static final String LISTENER = "org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener";

	@Rule
	public TestHost host = new TestHost();

	private final Map<String, Object> plugins = new LinkedHashMap<String, Object>();

	@Test
	public void run() throws Exception {
		plugin("uexEMM", "org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM");
		plugin("uexAppStoreMgr", "org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr");
		int shown = 0;
		// Script path comes from -Dscript. Blank lines and lines starting with # are skipped
		// before echoing.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/demo.txt")), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			// Only the first space splits the call from its parameter. The parameter keeps any
			// later spaces for plug-in calls, while host events read it as whitespace-separated
			// words.
			int sp = line.indexOf(' ');
			String call = sp < 0 ? line : line.substring(0, sp);
			String param = sp < 0 ? null : line.substring(sp + 1).trim();
			String[] words = param == null ? new String[0] : param.split("\\s+");
			// The callback count before this line runs, so host.wait returns only on a callback
			// newer than the wait line itself.
			final int before = host.view.scripts.size();
			switch (call) {
			case "host.openSubWidget":
				// host.openSubWidget needs two words, the widget id and the app key; with fewer,
				// words[1] throws.
				org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData w = TestHost.widget(words[0], 1);
				w.m_appkey = words[1];
				listener("onSubWidgetStart", w, host.activity);
				break;
			case "host.openWindow":
				listener("onWindowOpen", words[0], words[1], 0, 0);
				break;
			case "host.closeWindow":
				listener("onWindowClose", words[0], 0);
				break;
			case "host.resume":
				listener("onAppResume");
				break;
			case "host.pause":
				listener("onAppPause");
				break;
			case "host.stop":
				listener("onAppStop");
				break;
			case "host.wait":
				TestHost.waitFor(() -> host.view.scripts.size() > before, Long.parseLong(words[0]));
				break;
			default:
				// A plug-in call must contain a dot; the text before it picks the object, the rest
				// names the method.
				int dot = call.indexOf('.');
				Object obj = plugins.get(call.substring(0, dot));
				if (obj == null) {
					System.out.println("  (no plug-in object " + call.substring(0, dot) + ")");
					// Skips the started-screen and callback printing for this line; because shown
					// is not advanced, those callbacks print after the next line.
					continue;
				}
				// Plug-in methods take String[]. The whole parameter goes in as one element, and
				// the Object cast keeps invoke from spreading the array into varargs.
				obj.getClass().getMethod(call.substring(dot + 1), String[].class)
						.invoke(obj, (Object) (param == null ? new String[0] : new String[] { param }));
			}
			// a screen a call started opens, as the system would open it
			for (Intent started; (started = shadowOf(host.activity).getNextStartedActivity()) != null;) {
				// Each started intent is taken once. Building the activity runs its onCreate,
				// which may start further screens, so the loop drains until none is left.
				System.out.println("  started " + started.getComponent().getClassName());
				Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
			}
			// Lets posted tasks run before printing, so callbacks they raise appear under this
			// line.
			TestHost.idle();
			// shown carries over between lines, so each callback is printed exactly once.
			for (; shown < host.view.scripts.size(); shown++) {
				System.out.println("  " + host.view.scripts.get(shown));
			}
		}
	}

	/** Builds a plug-in object as the engine does; a class not compiled yet is skipped. */
	private void plugin(String jsName, String className) throws Exception {
		try {
			// Same constructor shape the engine uses: (Context, EBrowserView).
			plugins.put(jsName, Class.forName(className).getConstructor(Context.class, EBrowserView.class)
					.newInstance(host.activity, host.view));
		} catch (ClassNotFoundException e) {
			System.out.println("(skipped " + jsName + ": " + className + " not compiled)");
		}
	}

	/** Calls the public static host-event method of EMMEngineEventListener by name. */
	private static void listener(String name, Object... args) throws Exception {
		// Takes the first public method with this name and argument count; invoke gets null
		// because the methods are static.
		for (Method m : Class.forName(LISTENER).getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.invoke(null, args);
				return;
			}
		}
		throw new NoSuchMethodException(LISTENER + "." + name);
	}
}
