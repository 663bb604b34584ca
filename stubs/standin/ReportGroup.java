// Stand-in server group: uexEMM start and usage reports (/widgetStartup, /anEvent, /anError) and the IP location
// service IPLocation asks (/ipLocation). Part of StandInServer (a stand-in for the back end).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ReportGroup {

	private static final String JSON = "application/json; charset=utf-8";
	/** Each app's start status, keyed by appId; the keys are EMMWidgetStatus's field names. */
	static final File WIDGETS = new File("stubs/standin/data/widgets.json");
	private static final Pattern PACKAGE = Pattern.compile("/widgetStartup/package/(\\w+)_([\\w.]+)\\.zip");
	/** Places by caller address, one "addressPrefix;country;region;city" a line. */
	private static final File PLACES = new File("stubs/standin/data/places.txt");

	/** What the server received, in order: start-authorize records, usage reports, error reports. */
	public static final List<String> startRecords = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> eventReports = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> errorReports = Collections.synchronizedList(new ArrayList<String>());
	/** The soft token at the end of each request path, in the order of the lists above. */
	public static final List<String> startTokens = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> eventTokens = Collections.synchronizedList(new ArrayList<String>());

	static void register(HttpServer server) {
		server.createContext("/widgetStartup/postData/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				startTokens.add(token(ex));
				StandInServer.send(ex, 200, JSON, startReply(StandInServer.readBody(ex), ex.getRequestHeaders().getFirst("Host")));
			}
		});
		server.createContext("/anEvent/byFile/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				eventTokens.add(token(ex));
				eventReports.add(StandInServer.readBody(ex));
				System.out.println("[server] usage report: " + eventReports.get(eventReports.size() - 1).trim());
				StandInServer.send(ex, 200, JSON, "{\"status\":\"success\"}");
			}
		});
		server.createContext("/anError/byFile/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				errorReports.add(StandInServer.readBody(ex));
				StandInServer.send(ex, 200, JSON, "{\"status\":\"success\"}");
			}
		});
		server.createContext("/ipLocation", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				StandInServer.send(ex, 200, JSON, location(ex.getRemoteAddress().getAddress().getHostAddress()));
			}
		});
		server.createContext("/widgetStartup/package/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				sendPackage(ex);
			}
		});
	}

	private static JSONObject widgets() throws IOException {
		try {
			return new JSONObject(new String(Files.readAllBytes(WIDGETS.toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static String token(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The start-authorize record is "4;appId;..."; the reply is the app's entry of widgets.json, with
	 * a relative newAppUrl made absolute on this server, or status "error" for an unknown app.
	 */
	private static String startReply(String record, String host) throws IOException {
		startRecords.add(record);
		System.out.println("[server] start report: " + record);
		String appId = record.split(";", -1)[1];
		try {
			JSONObject status = widgets().optJSONObject(appId);
			if (status == null) {
				return new JSONObject().put("status", "error").put("info", "应用" + appId + "未注册，禁止使用").toString();
			}
			String url = status.optString("newAppUrl");
			if (url.length() > 0 && !url.startsWith("http")) {
				status.put("newAppUrl", "http://" + host + "/widgetStartup/" + url);
			}
			return status.toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** {"data":{country, region, city}} from the first line of PLACES whose prefix the address has; {"data":{}} if none. */
	private static String location(String address) throws IOException {
		for (String line : Files.readAllLines(PLACES.toPath(), StandardCharsets.UTF_8)) {
			String[] place = line.split(";");
			if (!line.startsWith("#") && address.startsWith(place[0])) {
				return "{\"data\":{\"country\":\"" + place[1] + "\",\"region\":\"" + place[2] + "\",\"city\":\"" + place[3] + "\"}}";
			}
		}
		return "{\"data\":{}}";
	}

	/** An update package "<appId>_<version>.zip" of a known app, built on the fly (StandInServer.widgetZip). */
	private static void sendPackage(HttpExchange ex) throws IOException {
		Matcher m = PACKAGE.matcher(ex.getRequestURI().getPath());
		if (!m.matches() || !widgets().has(m.group(1))) {
			StandInServer.send(ex, 404, JSON, "{\"status\":\"error\",\"info\":\"not found\"}");
			return;
		}
		StandInServer.sendFile(ex, "application/zip", StandInServer.widgetZip(m.group(1), m.group(1), m.group(2)));
	}
}
