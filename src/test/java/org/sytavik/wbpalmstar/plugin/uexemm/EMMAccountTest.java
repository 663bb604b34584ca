/*
 * Tests the account methods of EUExEMM against the test server. js calls each method by name, as
 * the engine does, and reads the reply from the callback it sends. Login stores the user name and
 * password in the "app" preferences and keeps an access token per app id. changePassword,
 * removeAccessToken, ssoLogin and logout change that state, and a stopped server gives failure
 * replies. js is static so that FileEncryptTest can reuse it.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.sytavik.wbpalmstar.TestHost;

import android.content.SharedPreferences;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EMMAccountTest {

	@Rule
	public TestHost host = new TestHost();
	private EUExEMM emm;

	@Before
	public void setUp() {
		emm = new EUExEMM(host.activity, host.view);
	}

	/** Calls the JS method by name as the engine does; the data of the next "uexEMM.<cb>" callback. */
	static String js(TestHost host, EUExEMM emm, String method, String cb, String... params) throws Exception {
		String prefix = "uexEMM." + cb + "(";
		// Counts the earlier callbacks of the same name, so that a repeated call, such as
		// getAccessToken several times in a row, returns the new callback and not the first one.
		long before = host.view.scripts.stream().filter(s -> s.startsWith(prefix)).count();
		// The cast to Object passes params as the single String[] argument rather than spreading
		// it as varargs.
		EUExEMM.class.getMethod(method, String[].class).invoke(emm, (Object) params);
		// Fails, with the callback name as the message, if no new callback arrives within 5 s.
		assertTrue(cb, TestHost.waitFor(() -> host.view.scripts.stream().filter(s -> s.startsWith(prefix)).count() > before, 5000));
		String s = host.view.scripts.stream().filter(x -> x.startsWith(prefix)).skip(before).findFirst().get();
		StringBuilder data = new StringBuilder();
		// The data is the quoted last argument: it starts after the first ",'" and stops before
		// the closing "')". For uexEMM.cbGetAccessToken(0,0,'abc') the loop reads a, b and c.
		for (int i = s.indexOf(",'") + 2; i < s.length() - 2; i++) {
			char c = s.charAt(i);
			// A backslash takes the next character: n gives a newline, r a carriage return, and
			// any other character stands as itself, so \" gives a quote and \\ a backslash.
			data.append(c != '\\' ? c : (c = s.charAt(++i)) == 'n' ? '\n' : c == 'r' ? '\r' : c);
		}
		return data.toString();
	}

	private JSONObject call(String method, String cb, String... params) throws Exception {
		// Throws if the callback data is not a JSON object.
		return new JSONObject(js(host, emm, method, cb, params));
	}

	private static String user(String name, String password) {
		// No escaping is done, so the name and the password must not contain quotes or
		// backslashes.
		return "{\"userName\":\"" + name + "\",\"password\":\"" + password + "\"}";
	}

	@Test
	public void loginKeepsTheTokenPerAppAndTheAccountForTheStore() throws Exception {
		// the callback carries the server's reply
		assertEquals("ok", call("regist", "cbRegist", user("u1", "p1")).getString("status"));
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("\"p1\""))); // no password in the log
		// A failed login stores no user name and leaves no token.
		assertEquals("fail", call("login", "cbLogin", user("u1", "bad")).getString("status"));
		SharedPreferences app = host.activity.getSharedPreferences("app", 0);
		assertNull(app.getString("userName", null));
		assertEquals("", js(host, emm, "getAccessToken", "cbGetAccessToken"));

		String token = call("login", "cbLogin", user("u1", "p1")).getString("accessToken");
		assertEquals(token, js(host, emm, "getAccessToken", "cbGetAccessToken"));
		// The token is kept for the logged-in app: asking with no id or with 10001 gives it, while
		// 20001 gets an empty string.
		assertEquals(token, js(host, emm, "getAccessToken", "cbGetAccessToken", "10001"));
		assertEquals("", js(host, emm, "getAccessToken", "cbGetAccessToken", "20001"));
		assertEquals("u1", app.getString("userName", null));
		assertEquals("p1", app.getString("passWord", null));
		String change = "{\"userName\":\"u1\",\"oldPassword\":\"p1\",\"newPassword\":\"p2\"}";
		assertEquals("ok", call("changePassword", "cbChangePassword", change).getString("status"));
		// A successful password change replaces the stored password.
		assertEquals("p2", app.getString("passWord", null));

		emm.removeAccessToken(new String[0]);
		assertEquals("", js(host, emm, "getAccessToken", "cbGetAccessToken"));
	}

	@Test
	public void ssoLoginKeepsItsTokenAndLogoutWithoutParameterRemovesIt() throws Exception {
		String token = call("login", "cbLogin", user("demo", "demo123")).getString("accessToken");
		// The token is removed first, so the token getAccessToken returns below can only come from
		// ssoLogin.
		emm.removeAccessToken(new String[0]);
		JSONObject sso = call("ssoLogin", "cbSsoLogin", "{\"accessToken\":\"" + token + "\"}");
		assertEquals(sso.getString("accessToken"), js(host, emm, "getAccessToken", "cbGetAccessToken"));

		assertEquals("ok", call("logout", "cbLogout").getString("status"));
		assertEquals("", js(host, emm, "getAccessToken", "cbGetAccessToken"));
	}

	@Test
	public void unreachableServerGivesTheHandlersFailure() throws Exception {
		StandInServer.stop();
		// Without a server, the login callback carries this failure reply; the other calls give
		// fail or an empty string.
		assertEquals("{\"status\":\"fail\",\"info\":\"无法连接至服务器，请检查网络\"}", js(host, emm, "login", "cbLogin", user("demo", "demo123")));
		assertEquals("fail", call("logout", "cbLogout").getString("status"));
		assertEquals("", js(host, emm, "getLoginProperty", "cbGetLoginProperty"));
		assertEquals("", js(host, emm, "getAccessToken", "cbGetAccessToken"));
	}
}
