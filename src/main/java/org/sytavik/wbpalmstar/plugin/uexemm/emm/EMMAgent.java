/*
 * Sends account requests and keeps the login state they return in the "app" preferences. Each
 * public action method passes its action name and a fixed code to request. request posts on a new
 * thread and hands the raw reply and that code to the handler, and keepLogin uses the same code to
 * choose what to save. The singleton's app key is null until initialWithAppKey sets it, and it is
 * read only when a request has no info.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM.EMMHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsHttpClient;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * 账号相关请求: 每次调用在工作线程中把JS参数原样POST到 <host>/<action>/, 回复交给EMMHandler.
 * 登录成功后按appId保存accessToken, 并在"app"中保存用户名(userName)和密码(passWord).
 */
public class EMMAgent {

    private static final String TAG = "EMMAgent";
    private static final String SP_NAME = "app";
    /**
     * Also the JSON key in request and reply. In preferences it is suffixed with the appId, e.g.
     * accessToken10001.
     */
    private static final String KEY_TOKEN = "accessToken";
    private static EMMAgent sInstance;
    /**
     * Null until initialWithAppKey runs; read on the request threads.
     */
    private String mAppKey;

    public static synchronized EMMAgent getInstance() {
        if (sInstance == null) {
            sInstance = new EMMAgent();
        }
        return sInstance;
    }

    public void initialWithAppKey(String appKey, WWidgetData wData, Context ctx) {
        mAppKey = appKey;
    }

    /**
     * The codes 1–9, 14 and 19 reach send2Callback unchanged. keepLogin acts on 3, 4, 9 and 19
     * only.
     */
    public void getLoginProperty(WWidgetData wData, EMMHandler cbHandler, Context ctx) {
        request("getLoginProperty", null, 1, wData, cbHandler, ctx);
    }

    public void regist(String registInfo, WWidgetData wData, EMMHandler cbHandler, Context ctx) {
        request("regist", registInfo, 2, wData, cbHandler, ctx);
    }

    public void login(String loginInfo, WWidgetData wData, EMMHandler cbHandler, Context ctx) {
        request("login", loginInfo, 3, wData, cbHandler, ctx);
    }

    public void ssoLogin(String ssoLoginInfo, WWidgetData wData, EMMHandler cbHandler, Context ctx) {
        request("ssoLogin", ssoLoginInfo, 4, wData, cbHandler, ctx);
    }

    public void bindUserRelation(String bindInfo, WWidgetData wData, EMMHandler cbHandler, Context ctx) {
        request("bindUserRelation", bindInfo, 5, wData, cbHandler, ctx);
    }

    public void validateCode(String validateInfo, WWidgetData wData, EMMHandler cbHandler, Context ctx) {
        request("validateCode", validateInfo, 6, wData, cbHandler, ctx);
    }

    public void boundOtherInfo(String otherInfo, WWidgetData wData, EMMHandler cbHandler, Context ctx) {
        request("boundOtherInfo", otherInfo, 7, wData, cbHandler, ctx);
    }

    public void validateBindCode(String bindValidateInfo, WWidgetData wData, EMMHandler cbHandler, Context ctx) {
        request("validateBindCode", bindValidateInfo, 8, wData, cbHandler, ctx);
    }

    public void logout(String logoutInfo, WWidgetData wData, EMMHandler cbHandler, Context ctx) {
        request("logout", logoutInfo, 9, wData, cbHandler, ctx);
    }

    public void getVerificationImage(WWidgetData wData, EMMHandler cbHandler, Context ctx) {
        request("getVerificationImage", null, 14, wData, cbHandler, ctx);
    }

    public void changePassword(String changePasswordInfo, WWidgetData wData, EMMHandler cbHandler, Context ctx) {
        request("changePassword", changePasswordInfo, 19, wData, cbHandler, ctx);
    }

    public String getAccessTokenByAppId(String appId, WWidgetData wData, Context ctx) {
        // A null appId means the widget's own id. With no stored token the result is "".
        return getSP(ctx).getString(KEY_TOKEN + (appId == null ? wData.m_appId : appId), "");
    }

    public void removeAccessTokenByAppId(String appId, WWidgetData wData, Context ctx) {
        // commit writes synchronously before returning.
        getSP(ctx).edit().remove(KEY_TOKEN + (appId == null ? wData.m_appId : appId)).commit();
    }

    private SharedPreferences getSP(Context ctx) {
        return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /** 无参数的请求(登录属性、验证码、无参退出)带上appId、appKey和当前的accessToken */
    private void request(final String action, final String info, final int what, final WWidgetData wData,
            final EMMHandler cbHandler, final Context ctx) {
        // Built on the caller's thread from the host resource, e.g. host + "/login/".
        final String url = ResoureFinder.getInstance().getString(ctx, "widget_startup_report_host") + "/" + action
                + "/";
        new Thread("EMM-" + action) {
            @Override
            public void run() {
                // Stays "" if the post fails, so the handler is always called, with "" on error.
                String result = "";
                try {
                    String data = info;
                    if (data == null) {
                        data = new JSONObject().put("appId", wData.m_appId).put("appKey", mAppKey)
                                .put(KEY_TOKEN, getAccessTokenByAppId(null, wData, ctx)).toString();
                    }
                    result = AnalyticsHttpClient.sendPostData(data, url, ctx);
                    LogUtils.i(TAG, action + " result: " + result);
                    // A reply that is not JSON throws after result is set. The handler still gets
                    // the raw text, but nothing is saved.
                    if (!TextUtils.isEmpty(result)) {
                        keepLogin(what, data, new JSONObject(result), wData, ctx);
                    }
                } catch (Exception e) {
                    LogUtils.oe(action, e);
                }
                // Runs on the worker thread, not the caller's.
                cbHandler.send2Callback(result, what);
            }
        }.start();
    }

    /** 登录成功保存token和账号, 修改密码成功更新密码, 退出成功删除token */
    private void keepLogin(int what, String data, JSONObject res, WWidgetData wData, Context ctx) throws Exception {
        // A missing status reads as "" and counts as failure, so nothing is saved.
        if (!"ok".equals(res.optString("status"))) {
            return;
        }
        // Info that is not JSON throws here before any commit, leaving the preferences as they
        // were.
        JSONObject req = new JSONObject(data);
        SharedPreferences.Editor editor = getSP(ctx).edit();
        // If the reply lacks accessToken, getString throws and nothing is committed, credentials
        // included.
        if (what == 3 || what == 4) {
            editor.putString(KEY_TOKEN + wData.m_appId, res.getString(KEY_TOKEN));
        }
        if (what == 3) {
            // The request's "password" value is saved under "passWord". The store test expects
            // these two values as the appcan_param of an app launch.
            editor.putString("userName", req.getString("userName")).putString("passWord", req.getString("password"));
        } else if (what == 19 && req.getString("userName").equals(getSP(ctx).getString("userName", null))) {
            // Only a change for the saved user updates the saved password. getString throws if the
            // request has no userName or newPassword.
            editor.putString("passWord", req.getString("newPassword"));
        } else if (what == 9) {
            // Removes only the current widget's token.
            editor.remove(KEY_TOKEN + wData.m_appId);
        }
        // One commit applies all the edits together.
        editor.commit();
    }
}
