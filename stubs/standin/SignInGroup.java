// Stand-in for the sign-in service that uexEMM's EMMAgent calls (not a real server): users, access tokens,
// verification codes and bound accounts, seeded from data/users.json plus what clients post.
// Every action is POST <host>/<action>/ with a JSON body; replies are JSON with "status" ("ok"/"fail") and "info".
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SignInGroup {

	static final String[] ACTIONS = { "getLoginProperty", "regist", "login", "logout", "changePassword",
			"getVerificationImage", "ssoLogin", "bindUserRelation", "validateCode", "validateBindCode", "boundOtherInfo" };
	/** userName -> {"userName","password","bound":{otherType: otherId}} */
	private static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	/** accessToken -> userName */
	private static final Map<String, String> tokens = new HashMap<String, String>();
	/** third-party code -> {"otherType","otherId"} */
	private static final Map<String, JSONObject> codes = new HashMap<String, JSONObject>();
	/** verifyId -> the digits drawn on the verification image */
	private static final Map<String, String> imageCodes = new HashMap<String, String>();
	static JSONObject loginProperty;
	/** 7-segment digits: segments a..g as bits, and each segment's rectangle x,y,w,h */
	private static final int[] SEG = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
	private static final int[][] RECT = { { 2, 0, 8, 2 }, { 10, 2, 2, 8 }, { 10, 12, 2, 8 }, { 2, 20, 8, 2 },
			{ 0, 12, 2, 8 }, { 0, 2, 2, 8 }, { 2, 10, 8, 2 } };

	static void register(HttpServer server) {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/standin/data/users.json")
					.toPath()), StandardCharsets.UTF_8));
			synchronized (users) {
				users.clear();
				tokens.clear();
				codes.clear();
				imageCodes.clear();
				loginProperty = data.getJSONObject("loginProperty");
				JSONArray list = data.getJSONArray("users");
				for (int i = 0; i < list.length(); i++) {
					users.put(list.getJSONObject(i).getString("userName"), list.getJSONObject(i));
				}
				JSONObject c = data.getJSONObject("codes");
				for (Iterator<String> it = c.keys(); it.hasNext();) {
					String code = it.next();
					codes.put(code, c.getJSONObject(code));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (final String action : ACTIONS) {
			server.createContext("/" + action + "/", ex -> handle(action, ex));
		}
	}

	private static void handle(String action, HttpExchange ex) throws IOException {
		String body = StandInServer.readBody(ex);
		String reply;
		try {
			synchronized (users) {
				reply = answer(action, new JSONObject(body.isEmpty() ? "{}" : body)).toString();
			}
		} catch (JSONException e) {
			reply = "{\"status\":\"fail\",\"info\":\"请求格式错误\"}";
		}
		StandInServer.send(ex, 200, "application/json; charset=utf-8", reply);
	}

	static JSONObject answer(String action, JSONObject req) throws JSONException, IOException {
		String name = req.optString("userName");
		JSONObject user = users.get(name);
		// the user a valid access token stands for
		JSONObject tokenUser = users.get(tokens.containsKey(req.optString("accessToken")) ? tokens.get(req
				.optString("accessToken")) : "");
		JSONObject other = codes.get(req.optString("code"));
		switch (action) {
		case "getLoginProperty":
			return reply("ok", loginProperty);
		case "getVerificationImage":
			String digits = String.format("%04d", new Random().nextInt(10000));
			String verifyId = UUID.randomUUID().toString();
			imageCodes.put(verifyId, digits);
			return reply("ok", new JSONObject().put("verifyId", verifyId).put("image", drawDigits(digits)));
		case "regist":
			if (name.isEmpty() || req.optString("password").isEmpty()) {
				return reply("fail", "用户名和密码不能为空");
			}
			if (user != null) {
				return reply("fail", "用户名已存在");
			}
			users.put(name, new JSONObject().put("userName", name).put("password", req.getString("password"))
					.put("bound", new JSONObject()));
			return reply("ok", "注册成功");
		case "login":
			if (user == null || !user.getString("password").equals(req.optString("password"))) {
				return reply("fail", "用户名或密码错误");
			}
			if (req.has("verifyId") && !req.optString("verifyCode").equals(imageCodes.remove(req.getString("verifyId")))) {
				return reply("fail", "验证码错误");
			}
			return reply("ok", "登录成功").put("accessToken", issueToken(name));
		case "logout":
			tokens.remove(req.optString("accessToken"));
			tokens.values().removeIf(n -> n.equals(name));
			return reply("ok", "已退出");
		case "changePassword":
			if (user == null || !user.getString("password").equals(req.optString("oldPassword"))
					|| req.optString("newPassword").isEmpty()) {
				return reply("fail", "原密码错误");
			}
			user.put("password", req.getString("newPassword"));
			return reply("ok", "密码修改成功");
		case "ssoLogin":
			if (tokenUser == null) {
				return reply("fail", "登录已失效");
			}
			String ssoName = tokenUser.getString("userName");
			return reply("ok", "登录成功").put("accessToken", issueToken(ssoName)).put("userName", ssoName);
		case "validateCode":
			if (other == null) {
				return reply("fail", "code无效");
			}
			for (JSONObject u : users.values()) {
				if (other.getString("otherId").equals(u.getJSONObject("bound").optString(other.getString("otherType")))) {
					return reply("ok", new JSONObject().put("userName", u.getString("userName")).put("bound",
							u.getJSONObject("bound")));
				}
			}
			return reply("fail", "该账号未绑定用户");
		case "validateBindCode":
		case "bindUserRelation":
			if (tokenUser == null) {
				return reply("fail", "登录已失效");
			}
			if ("validateBindCode".equals(action) ? other == null : req.optString("otherId").isEmpty()) {
				return reply("fail", "绑定信息无效");
			}
			JSONObject bind = other != null ? other : req;
			tokenUser.getJSONObject("bound").put(bind.getString("otherType"), bind.getString("otherId"));
			return reply("ok", "绑定成功");
		default: // boundOtherInfo
			if (tokenUser == null) {
				return reply("fail", "登录已失效");
			}
			return reply("ok", tokenUser.getJSONObject("bound"));
		}
	}

	private static JSONObject reply(String status, Object info) throws JSONException {
		return new JSONObject().put("status", status).put("info", info);
	}

	private static String issueToken(String userName) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, userName);
		return token;
	}

	/** The digits as a PNG (Base64), drawn as 7-segment figures without fonts. */
	private static String drawDigits(String digits) throws IOException {
		BufferedImage img = new BufferedImage(16 * digits.length() + 4, 26, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.DARK_GRAY);
		for (int i = 0; i < digits.length(); i++) {
			for (int s = 0; s < 7; s++) {
				if ((SEG[digits.charAt(i) - '0'] >> s & 1) != 0) {
					g.fillRect(4 + 16 * i + RECT[s][0], 2 + RECT[s][1], RECT[s][2], RECT[s][3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}
}
