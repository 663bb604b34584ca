/*
 * Keeps one lazily built Apache HTTP client for the analytics code and sends GET and POST requests
 * through it, returning the body only on status 200. setCertificate stores the PKCS#12 setting and
 * closes the current client, so the next getAnalyticsHttpClientEx builds a fresh one and registers
 * an HTTPS scheme with that key store. Building and closing are both synchronized on the class, so
 * they never race over sHttpClient.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;

/**
 * One HTTP client shared by the report threads and the update download. With a client
 * certificate set (PKCS#12, from a file or an asset URL), HTTPS presents it.
 */
public class AnalyticsHttpClient {
	private static final String TAG = "AnalyticsHttpClient";
	private static final String ASSET_URL = "file:///android_asset/";
	private static DefaultHttpClient sHttpClient;
	/**
	 * These certificate settings are read only when a client is built.
	 */
	private static boolean sCertificate = false;
	private static String sPassword;
	private static String sCertPath;

	static void setCertificate(boolean enabled, String password, String certPath, Context ctx) {
		sCertificate = enabled;
		sPassword = password;
		sCertPath = certPath;
		// Closing drops the built client, so the next request rebuilds it with the new certificate
		// setting.
		close();
	}

	static synchronized HttpClient getAnalyticsHttpClientEx(Context ctx) {
		if (sHttpClient == null) {
			// A pooling connection manager lets several threads use the one client at once.
			sHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
			// A connect takes at most 5 seconds and a read stall at most 15.
			HttpConnectionParams.setConnectionTimeout(sHttpClient.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(sHttpClient.getParams(), 15000);
			if (sCertificate) {
				try {
					InputStream in = sCertPath.startsWith(ASSET_URL)
							? ctx.getAssets().open(sCertPath.substring(ASSET_URL.length()))
							: new FileInputStream(sCertPath);
					KeyStore keyStore = KeyStore.getInstance("PKCS12");
					keyStore.load(in, sPassword == null ? null : sPassword.toCharArray());
					in.close();
					sHttpClient.getConnectionManager().getSchemeRegistry()
							.register(new Scheme("https", new SSLSocketFactory(keyStore, sPassword), 443));
				} catch (Exception e) {
					// If loading fails, the client is kept with its default HTTPS scheme and no
					// client certificate.
					LogUtils.oe("setCertificate", e);
				}
			}
		}
		return sHttpClient;
	}

	/** POSTs the record text; the reply body, or null when the request fails. */
	public static String sendPostData(String data, String url, Context ctx) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(data, "UTF-8"));
			return execute(post, ctx);
		} catch (Exception e) {
			LogUtils.oe("sendPostData " + url, e);
			return null;
		}
	}

	/**
	 * Unlike sendPostData, this passes exceptions on to the caller.
	 */
	static String getGetData(String url, Context ctx) throws Exception {
		return execute(new HttpGet(url), ctx);
	}

	private static String execute(HttpUriRequest request, Context ctx) throws Exception {
		HttpResponse response = getAnalyticsHttpClientEx(ctx).execute(request);
		// Reading the body consumes the entity even on non-200, which releases the pooled
		// connection.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		LogUtils.d(TAG, request.getURI() + " -> " + response.getStatusLine().getStatusCode());
		return response.getStatusLine().getStatusCode() == 200 ? body : null;
	}

	/** Without an active network from ConnectivityManager: is any interface besides loopback up? */
	static boolean isNetWork() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback()) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any error while listing interfaces counts as no network.
			LogUtils.oe("isNetWork", e);
		}
		return false;
	}

	static synchronized void close() {
		if (sHttpClient != null) {
			// Shutdown closes the pooled connections, and clearing the field makes the next call
			// build anew.
			sHttpClient.getConnectionManager().shutdown();
			sHttpClient = null;
		}
	}
}
