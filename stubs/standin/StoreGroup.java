// Stand-in server group: the store for AppStoreHttpClient (uexAppStoreMgr). Part of StandInServer (a stand-in for the back end).
// Paths /store/<action>/?softToken=...; the catalogue is data/apps.json (keys = AppBean property names, plus the server's own
// appType = category and version = widget version), ads, MCM titles, reviews and the update quota are in data/store.json.
// Relative downloadUrl / iconLoc get this server's address in front.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StoreGroup {

	private static final String JSON = "application/json; charset=utf-8";

	/** The catalogue in indexId order; install reports raise an entry's downloadNum. */
	static List<JSONObject> apps;
	/** ads, mcmDocuments, reviews and updateQuota. */
	static JSONObject store;
	/** Each soft token's apps ("my apps"): the catalogue's defaultApp 1 entries, plus installs, minus uninstalls. */
	static final Map<String, Set<String>> myApps = new HashMap<String, Set<String>>();
	/** Reports received, in order: "<action> <softToken> <appId>[ <strategyId> <step>]". */
	public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	/** Before-download update reports counted per strategy id; past updateQuota the reply is "fail". */
	static final Map<String, Integer> strategyCount = new HashMap<String, Integer>();

	static void register(HttpServer server) {
		try {
			JSONArray array = new JSONArray(read("apps.json"));
			apps = new ArrayList<JSONObject>();
			for (int i = 0; i < array.length(); i++) {
				apps.add(array.getJSONObject(i));
			}
			store = new JSONObject(read("store.json"));
		} catch (Exception e) {
			throw new IllegalStateException("stubs/standin/data: " + e, e);
		}
		myApps.clear();
		reports.clear();
		strategyCount.clear();
		server.createContext("/store/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					synchronized (StoreGroup.class) {
						handleStore(ex);
					}
				} catch (JSONException e) {
					StandInServer.send(ex, 500, "text/plain", e.toString());
				}
			}
		});
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs/standin/data", name)), StandardCharsets.UTF_8);
	}

	private static void handleStore(HttpExchange ex) throws IOException, JSONException {
		String[] path = ex.getRequestURI().getPath().split("/"); // "", "store", action[, name]
		String action = path.length > 2 ? path[2] : "";
		Map<String, String> q = StandInServer.parseQuery(ex.getRequestURI().getRawQuery());
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		JSONObject app = find(path.length > 3 ? path[3].replace(".png", "") : q.get("appId"));
		switch (action) {
		case "file":
		case "web":
			if (app == null || (app.getInt("type") == 1) == action.equals("file")) {
				StandInServer.send(ex, 404, "text/plain", "no " + action + " for " + ex.getRequestURI().getPath());
			} else if (action.equals("web")) {
				StandInServer.send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + app.getString("appName") + "</h1></body></html>");
			} else {
				StandInServer.sendFile(ex, "application/octet-stream", app.getInt("type") == 2 ? apk(app)
						: StandInServer.widgetZip(app.getString("appId"), app.getString("appName"), q.containsKey("version") ? q.get("version") : app.getString("version")));
			}
			return;
		case "icon":
			StandInServer.sendFile(ex, "image/png", icon(path[3]));
			return;
		case "category":
			Set<String> names = new LinkedHashSet<String>();
			for (JSONObject a : apps) {
				names.add(a.getString("appType"));
			}
			JSONArray types = new JSONArray();
			for (String name : names) {
				types.put(new JSONObject().put("id", String.valueOf(types.length() + 1)).put("appName", name));
			}
			reply(ex, new JSONObject().put("status", "ok").put("appTypeList", types));
			return;
		}
		String token = q.get("softToken");
		if (token == null || token.isEmpty()) {
			reply(ex, new JSONObject().put("status", "error").put("info", "softToken为空"));
			return;
		}
		JSONObject reply = new JSONObject().put("status", "ok");
		switch (action) {
		case "appList":
			reply.put("appList", list(page(filter(q), q), host));
			break;
		case "ranking":
			List<JSONObject> ranked = new ArrayList<JSONObject>(apps);
			ranked.sort((a, b) -> Long.compare(b.optLong("downloadNum"), a.optLong("downloadNum")));
			reply.put("appList", list(ranked.subList(0, Math.min(ranked.size(), pageSize(q, 20))), host));
			break;
		case "myAppList":
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject a : apps) {
				if (myApps(token).contains(a.getString("appId"))) {
					mine.add(a);
				}
			}
			reply.put("appList", list(mine, host));
			break;
		case "ad":
			reply.put("adList", list(items("ads"), host));
			break;
		case "mcmDocument":
			reply.put("mcmDocumentList", store.getJSONArray("mcmDocuments"));
			break;
		case "appDetail":
			if (app == null) {
				reply.put("status", "error").put("info", "应用不存在");
			} else {
				reply.put("appDetail", list(Collections.singletonList(app), host).getJSONObject(0));
			}
			break;
		case "review":
			JSONArray reviews = new JSONArray();
			for (JSONObject r : items("reviews")) {
				if (r.getString("appId").equals(q.get("appId"))) {
					reviews.put(r);
				}
			}
			reply.put("reviewList", reviews);
			break;
		case "installReport":
		case "uninstallReport":
			if (app == null) {
				reply.put("status", "error").put("info", "应用不存在");
				break;
			}
			reports.add(action + " " + token + " " + q.get("appId"));
			if (action.equals("installReport")) {
				myApps(token).add(app.getString("appId"));
				app.put("downloadNum", app.getLong("downloadNum") + 1);
			} else {
				myApps(token).remove(app.getString("appId"));
			}
			break;
		case "updateStrategy":
			reports.add(action + " " + token + " " + q.get("appId") + " " + q.get("strategyId") + " " + q.get("step"));
			if ("before".equals(q.get("step"))) {
				int count = strategyCount.merge(q.get("strategyId"), 1, Integer::sum);
				if (count > store.getInt("updateQuota")) {
					reply.put("status", "fail").put("info", "更新次数已超出限额");
				}
			}
			break;
		default:
			StandInServer.send(ex, 404, "text/plain", "unknown store action " + action);
			return;
		}
		reply(ex, reply);
	}

	private static void reply(HttpExchange ex, JSONObject reply) throws IOException {
		StandInServer.send(ex, 200, JSON, reply.toString());
	}

	private static JSONObject find(String appId) throws JSONException {
		for (JSONObject a : apps) {
			if (a.getString("appId").equals(appId) || a.getString("id").equals(appId)) {
				return a;
			}
		}
		return null;
	}

	private static Set<String> myApps(String token) throws JSONException {
		Set<String> set = myApps.get(token);
		if (set == null) {
			set = new LinkedHashSet<String>();
			for (JSONObject a : apps) {
				if (a.optInt("defaultApp") == 1) {
					set.add(a.getString("appId"));
				}
			}
			myApps.put(token, set);
		}
		return set;
	}

	private static List<JSONObject> items(String key) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = store.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/** Copies of the entries with this server's address before relative downloadUrl and iconLoc. */
	private static JSONArray list(List<JSONObject> entries, String host) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject e : entries) {
			JSONObject copy = new JSONObject(e.toString());
			for (String key : new String[]{"downloadUrl", "iconLoc"}) {
				if (copy.optString(key).startsWith("/")) {
					copy.put(key, host + copy.getString(key));
				}
			}
			out.put(copy);
		}
		return out;
	}

	/** keyWords: part of the name (any case); appType: the category. */
	private static List<JSONObject> filter(Map<String, String> q) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		String words = q.containsKey("keyWords") ? q.get("keyWords").toLowerCase() : "";
		for (JSONObject a : apps) {
			if (a.getString("appName").toLowerCase().contains(words)
					&& (!q.containsKey("appType") || a.getString("appType").equals(q.get("appType")))) {
				out.add(a);
			}
		}
		return out;
	}

	/**
	 * pageSize entries: action=down&indexId=N gives those after N, action=up&indexId=N the last ones before N,
	 * otherwise (no or non-numeric indexId) the first page.
	 */
	private static List<JSONObject> page(List<JSONObject> list, Map<String, String> q) throws JSONException {
		int size = pageSize(q, 10);
		String indexId = q.get("indexId");
		if (indexId == null || !indexId.matches("\\d+")) {
			return list.subList(0, Math.min(size, list.size()));
		}
		List<JSONObject> before = new ArrayList<JSONObject>();
		List<JSONObject> after = new ArrayList<JSONObject>();
		for (JSONObject a : list) {
			int c = Integer.compare(Integer.parseInt(a.getString("indexId")), Integer.parseInt(indexId));
			if (c < 0) {
				before.add(a);
			} else if (c > 0) {
				after.add(a);
			}
		}
		if ("up".equals(q.get("action"))) {
			return before.subList(Math.max(0, before.size() - size), before.size());
		}
		return after.subList(0, Math.min(size, after.size()));
	}

	private static int pageSize(Map<String, String> q, int size) {
		return q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : size;
	}

	/** An APK (a zip) padded to appSize ("320K") with bytes fixed by the app id. */
	private static byte[] apk(JSONObject app) throws IOException, JSONException {
		byte[] padding = new byte[Integer.parseInt(app.getString("appSize").replace("K", "")) * 1024];
		new Random(app.getString("appId").hashCode()).nextBytes(padding);
		return StandInServer.zip(new String[]{"AndroidManifest.xml", "classes.dex"},
				new byte[][]{("<manifest package=\"" + app.getString("packageName") + "\"/>").getBytes(StandardCharsets.UTF_8), padding});
	}

	/** A 96x96 PNG of one colour chosen by the name. */
	private static byte[] icon(String name) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = java.awt.Color.HSBtoRGB((name.hashCode() * 53 & 0xff) / 255f, 0.55f, 0.85f);
		for (int y = 0; y < 96; y++) {
			for (int x = 0; x < 96; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
