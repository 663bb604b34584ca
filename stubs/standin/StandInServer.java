// Stand-in for the management and store back end: ONE in-process HTTP server (JDK httpserver) on the
// address of the string resource widget_startup_report_host. Its three groups register their paths:
// ReportGroup (uexEMM reports), SignInGroup (sign-in), StoreGroup (store). Shared helpers are here.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	private static HttpServer sServer;

	/** Starts the server on the port of hostUrl (e.g. http://127.0.0.1:18480); does nothing if it runs. */
	public static synchronized void start(String hostUrl) {
		if (sServer != null) {
			return;
		}
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", URI.create(hostUrl).getPort());
		try {
			// another test run may hold the port for a while: retry for up to 60 s
			for (int i = 0; sServer == null; i++) {
				try {
					sServer = HttpServer.create(address, 0);
				} catch (BindException e) {
					if (i == 600) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		ReportGroup.register(sServer);
		SignInGroup.register(sServer);
		StoreGroup.register(sServer);
		sServer.setExecutor(Executors.newCachedThreadPool());
		sServer.start();
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	/** The request body as UTF-8 text. */
	public static String readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	/** Sends body as the reply with the given status and content type (e.g. "application/json; charset=utf-8"). */
	public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** "a=1&b=x%20y" -> {a=1, b=x y}; a null or empty query gives an empty map. */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** A zip of the named entries, all with one fixed entry time, so every copy has the same bytes (resumable). */
	static byte[] zip(String[] names, byte[][] contents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < names.length; i++) {
			ZipEntry entry = new ZipEntry(names[i]);
			entry.setTime(1500000000000L);
			zip.putNextEntry(entry);
			zip.write(contents[i]);
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** A widget package: <appId>/config.xml whose <widget> element carries the version, and <appId>/index.html. */
	static byte[] widgetZip(String appId, String name, String version) throws IOException {
		String config = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<widget appId=\"" + appId + "\" version=\"" + version
				+ "\">\n<name>" + name + "</name>\n<content src=\"index.html\"/>\n</widget>\n";
		String index = "<html><body><h1>" + name + " " + version + "</h1></body></html>\n";
		return zip(new String[]{appId + "/config.xml", appId + "/index.html"},
				new byte[][]{config.getBytes(StandardCharsets.UTF_8), index.getBytes(StandardCharsets.UTF_8)});
	}

	/** Sends the file; a "Range: bytes=N-" request gets the rest from N, with Content-Range. */
	static void sendFile(HttpExchange ex, String contentType, byte[] data) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.startsWith("bytes=")) {
			from = Math.min(Integer.parseInt(range.substring(6, range.indexOf('-'))), data.length);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(range == null ? 200 : 206, data.length == from ? -1 : data.length - from);
		OutputStream out = ex.getResponseBody();
		out.write(data, from, data.length - from);
		out.close();
	}
}
