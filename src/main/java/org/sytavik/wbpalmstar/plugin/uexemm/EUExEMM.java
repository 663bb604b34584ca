/*
 * Bridges script calls from a widget's web view to an account and device-management agent, an
 * analytics agent and a file encryption helper, then returns each result to script as a named
 * callback. Most public methods take the script's string array, pick out positional arguments and
 * forward them together with the current widget data, the shared handler and the context. Results
 * come back through send2Callback, which tags each string with an integer code.
 * EMMHandler.handleMessage later maps that code to a callback name. The widget data and a
 * per-widget preferences file name are fixed in the constructor and shared by every method.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.FileEncryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EUExEMM extends EUExBase implements EMMConsts {

    public static final String TAG = "uexEMM";
    /**
     * Script callback names. Each one is reached only through its integer case in
     * EMMHandler.handleMessage, so a new callback needs both a name here and a case there.
     */
    private static final String CB_getLoginProperty = "uexEMM.cbGetLoginProperty";
    private static final String CB_login = "uexEMM.cbLogin";
    private static final String CB_logout = "uexEMM.cbLogout";
    private static final String CB_regist = "uexEMM.cbRegist";
    private static final String CB_reportResult = "uexEMM.cbGetWidgetReportResult";
    private static final String CB_updateParams = "uexEMM.cbUpdateParams";
    private static final String CB_getAccessToken = "uexEMM.cbGetAccessToken";
    private static final String CB_getDisablePlugins = "uexEMM.cbGetDisablePlugins";
    private static final String CB_getDisableWindows = "uexEMM.cbGetDisableWindows";
    private static final String CB_getWidgetInfo = "uexEMM.cbGetWidgetInfo";
    private static final String CB_getSoftToken = "uexEMM.cbGetSoftToken";
    private static final String CB_fileEncrypt = "uexEMM.cbFileEncrypt";
    private static final String CB_fileDecrypt = "uexEMM.cbFileDecrypt";
    private static final String CB_bindUserRelation = "uexEMM.cbBindUserRelation";
    private static final String CB_ssoLogin = "uexEMM.cbSsoLogin";
    private static final String CB_validateCode = "uexEMM.cbValidateCode";
    private static final String CB_boundOtherInfo = "uexEMM.cbBoundOtherInfo";
    private static final String CB_validateBindCode = "uexEMM.cbValidateBindCode";
    private static final String CB_getVerificationImage = "uexEMM.cbGetVerificationImage";
    private static final String CB_changePassword = "uexEMM.cbChangePassword";
    private static final String CB_widgetPatchUpdate = "uexEMM.onWidgetPatchUpdate";

    /**
     * Current widget taken from the parent view. Its app id, app key, channel, version, widget
     * path and type feed the agent calls, the analytics events and path resolution.
     */
    private WWidgetData mCurWData;
    private EMMAgent mAgent;

    public static boolean startedReport = false;

    /**
     * Preferences file read by updateParams, getDisablePlugins and getDisableWindows. It is
     * "saveData" for the main widget and "saveData" plus the app id for a sub widget, so app id
     * "A1" reads "saveDataA1" and each sub widget keeps its own store.
     */
    private String mSPName;

    /**
     * Registers this instance with the analytics agent. Only for a main widget (type 0), it
     * decodes the "appkey" string resource into m_appkey, which getSoftToken later reads. A sub
     * widget keeps whatever m_appkey it already had.
     */
    public EUExEMM(Context context, EBrowserView inParent) {
        super(context, inParent);
        mAgent = EMMAgent.getInstance();
        mCurWData = inParent.getCurrentWidget();
        AnalyticsAgent.getInstance().setEUExEMMInstance(this);
        if (mCurWData.m_wgtType == 0) {// main widget
            String appKey = EUExUtil.getString("appkey");
            mCurWData.m_appkey = EMMUtility.decodeStr(appKey);
            mSPName = "saveData";
        } else {// sub widget
            mSPName = "saveData" + mCurWData.m_appId;
        }
    }

    /**
     * The field initializer runs before the constructor body, so the handler exists before any
     * method runs. A no-argument Handler binds to the Looper of the constructing thread, so
     * handleMessage and jsCallback run there even when send2Callback is called from an AsyncTask
     * worker.
     */
    public EMMHandler cbHandler = new EMMHandler();

    /**
     * Takes no arguments. Its result arrives as code 1, which handleNetError turns into an empty
     * string rather than a failure JSON.
     */
    public void getLoginProperty(String[] params) {
        LogUtils.i(TAG, "getLoginProperty");
        mAgent.getLoginProperty(mCurWData, cbHandler,mContext);
    }

    /**
     * 注册
     * @param params
     */
    public void regist(String[] params) {
        // With no arguments nothing is forwarded and no callback fires. The same holds for login,
        // changePassword, ssoLogin, bindUserRelation, validateCode, validateBindCode and
        // boundOtherInfo.
        if (params.length > 0) {
            String registInfo = params[0];
            LogUtils.i(TAG, "Regist");
            mAgent.regist(registInfo,mCurWData, cbHandler,mContext);
        }
    }

    /**
     * 登录
     * @param params
     */
    public void login(String[] params) {
        if (params.length > 0) {
            String loginInfo = params[0];
            LogUtils.i(TAG, "Login");
            mAgent.login(loginInfo, mCurWData, cbHandler,mContext);
        }
    }

    /**
     * 修改密码
     * @param params
     */
    public void changePassword(String[] params) {
        if (params.length > 0) {
            String changePasswordInfo = params[0];
            LogUtils.i(TAG, "changePassword");
            mAgent.changePassword(changePasswordInfo, mCurWData, cbHandler,mContext);
        }
    }

    /**
     * 单点登录
     * @param params
     */
    public void ssoLogin(String[] params) {
        if (params.length > 0) {
            String ssoLoginInfo = params[0];
            // The full argument string is written to the log, as in the three methods that follow.
            LogUtils.i(TAG, "ssoLogin " + ssoLoginInfo);
            mAgent.ssoLogin(ssoLoginInfo, mCurWData, cbHandler,mContext);
        }
    }

    /**
     * 绑定其他账号
     * @param params
     */
    public void bindUserRelation(String[] params) {
        if (params.length > 0) {
            String bindInfo = params[0];
            LogUtils.i(TAG, "bindUserRelation " + bindInfo);
            mAgent.bindUserRelation(bindInfo, mCurWData, cbHandler,mContext);
        }
    }

    /**
     * 根据code获取用户信息
     * @param params
     */
    public void validateCode(String[] params) {
        if (params.length > 0) {
            String validateInfo = params[0];
            LogUtils.i(TAG, "validateCode " + validateInfo);
            mAgent.validateCode(validateInfo, mCurWData, cbHandler,mContext);
        }
    }

    /**
     * 根据code绑定用户信息
     * @param params
     */
    public void validateBindCode(String[] params) {
        if (params.length > 0) {
            String bindValidateInfo = params[0];
            LogUtils.i(TAG, "validateBindCode " + bindValidateInfo);
            mAgent.validateBindCode(bindValidateInfo, mCurWData, cbHandler,mContext);
        }
    }

    /**
     * 绑定其他账号
     * @param params
     */
    public void boundOtherInfo(String[] params) {
        if (params.length > 0) {
            String otherInfo = params[0];
            LogUtils.i(TAG, "boundOtherInfo " + otherInfo);
            mAgent.boundOtherInfo(otherInfo, mCurWData, cbHandler,mContext);
        }
    }

    @Override
    protected boolean clean() {
        return false;
    }

    /**退出**/
    public void logout(String[] params) {
        LogUtils.i(TAG, "logout");
        try {
            // Unlike the other account calls, logout still goes to the agent when no argument is
            // given, with null info. Any exception is logged and swallowed, so script gets no
            // callback in that case.
            if (params.length > 0) {
                String logoutInfo = params[0];
                LogUtils.i(TAG, "logout " + logoutInfo);
                mAgent.logout(logoutInfo, mCurWData, cbHandler,mContext);
            }else {
                mAgent.logout(null, mCurWData, cbHandler,mContext);
            }
        } catch (Exception e) {
            LogUtils.oe("logout",e);
            e.printStackTrace();
        }
    }
    /**获取验证码**/
    public void getVerificationImage(String[] params) {
        // Takes no arguments. Its result maps to code 14, which counts as a network code, so an
        // empty image result becomes the failure JSON.
        try {
            mAgent.getVerificationImage(mCurWData,cbHandler,mContext);
        } catch (Exception e) {
            LogUtils.oe("getVerificationImage",e);
            e.printStackTrace();
        }
    }
    /**
     * 设置自定义事件
     * @param parm
     */
    public void setEvent(String[] parm){
        Log.i(TAG,"setEvent");

        try {
            String inEventId = null;
            String inAttri = null;
            // Accepts one argument (event id) or two (id plus a JSON object of attributes). Any
            // other count returns silently.
            if (parm.length == 2) {
                inEventId = parm[0];
                inAttri = parm[1];
            } else if (parm.length == 1) {
                inEventId = parm[0];
            } else {
                return;
            }

            if (!TextUtils.isEmpty(inEventId)) {
                Map<String, String> inMap = new HashMap<>();
                if (!TextUtils.isEmpty(inAttri)) {// Key-Value pairs are used to store
                                             // event attribute
                    try {
                        // Each attribute is copied as a string value, so
                        // {"btn":"ok","page":"home"} becomes the map btn=ok, page=home. Malformed
                        // JSON is only printed, leaving the map with whatever it held, and the
                        // event is still sent.
                        JSONObject json = new JSONObject(inAttri);
                        Iterator<String> iterator = json.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            inMap.put(key, json.getString(key));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Events are sent only while the view belongs to a browser window. Otherwise they
                // are dropped without notice, and the same check guards beginEvent, endEvent and
                // setErrorReport.
                if (mBrwView.getBrowserWindow() != null) {
                    AnalyticsAgent.setEvent(mCurWData.m_appId, inEventId, inMap);
                }
            }
        } catch (Exception e) {
            LogUtils.oe("setEvent", e);
            e.printStackTrace();
        }
    }


    /**
     * 开始自定义事件
     * @param parm
     */
    public void beginEvent(String[] parm) {
        Log.i(TAG, "beginEvent");

        try {
            String inEventId = null;
            String inKeyWord = null;
            String inAttri = null;
            // Takes one to three arguments in a fixed order: event id, keyword, attribute JSON. A
            // missing keyword is passed on as null.
            if (parm.length == 3) {
                inEventId = parm[0];
                inKeyWord = parm[1];
                inAttri = parm[2];
            } else if (parm.length == 2) {
                inEventId = parm[0];
                inKeyWord = parm[1];
            } else if (parm.length == 1) {
                inEventId = parm[0];
            } else {
                return;
            }

            if (!TextUtils.isEmpty(inEventId)) {
                Map<String, String> inMap = new HashMap<>();
                if (!TextUtils.isEmpty(inAttri)) {// Key-Value pairs are used to store
                                             // event attribute
                    try {
                        JSONObject json = new JSONObject(inAttri);
                        Iterator<String> iterator = json.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            inMap.put(key, json.getString(key));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mBrwView.getBrowserWindow() != null) {
                    AnalyticsAgent.beginEvent(mCurWData.m_appId, inEventId, inKeyWord, inMap);
                }
            }
        } catch (Exception e) {
            LogUtils.oe("beginEvent", e);
            e.printStackTrace();
        }
    }

    /**
     * 结束自定义事件
     * @param parm
     */
    public void endEvent(String[] parm) {
        Log.i(TAG, "endEvent");

        try {
            String inEventId = null;
            String inKeyWord = null;

            // Takes an event id and an optional keyword. The keyword should match the one given to
            // beginEvent for the same event.
            if (parm.length == 2) {
                inEventId = parm[0];
                inKeyWord = parm[1];
            } else if (parm.length == 1) {
                inEventId = parm[0];
            } else {
                return;
            }

            if (!TextUtils.isEmpty(inEventId) && mBrwView.getBrowserWindow() != null) {
                AnalyticsAgent.endEvent(mCurWData.m_appId, inEventId, inKeyWord);
            }
        } catch (Exception e) {
            LogUtils.oe("endEvent", e);
            e.printStackTrace();
        }
    }



    /**
     * Performs no request. It returns the stored "appParam" string through code 10, or an empty
     * string if none is stored, because code 10 is exempt from the network-error rewrite.
     */
    public void updateParams(String[] parm) {
        SharedPreferences settings = mContext.getSharedPreferences(mSPName, Context.MODE_PRIVATE);
        String result = settings.getString("appParam", "");
        cbHandler.send2Callback(result, 10);
    }

    /**
     * The app id is optional and null when absent. Code 11 is exempt from the network rewrite, so
     * an empty token reaches script as "".
     */
    public void getAccessToken(String[] parm) {
        String appId = null;
        if (parm.length > 0) {
            appId = parm[0];
        }
        String accessToken = mAgent.getAccessTokenByAppId(appId, mCurWData, mContext);
        cbHandler.send2Callback(accessToken, 11);
    }

    /**
     * Produces no callback, so script cannot observe success or failure.
     */
    public void removeAccessToken(String[] parm) {
        String appId = null;
        if (parm.length > 0) {
            appId = parm[0];
        }
        mAgent.removeAccessTokenByAppId(appId, mCurWData, mContext);
    }


    /**
     * Returns the raw stored string through code 12, with "" when the key is missing.
     * getDisableWindows does the same with "disableWindows" and code 13.
     */
    public void getDisablePlugins(String[] parm) {
        SharedPreferences settings = mContext.getSharedPreferences(mSPName, Context.MODE_PRIVATE);
        String disablePlugins = settings.getString("disablePlugins", "");
        cbHandler.send2Callback(disablePlugins, 12);
    }

    public void getDisableWindows(String[] parm) {
        SharedPreferences settings = mContext.getSharedPreferences(mSPName, Context.MODE_PRIVATE);
        String disableWindows = settings.getString("disableWindows", "");
        cbHandler.send2Callback(disableWindows, 13);
    }

    /**
     * 设置上报开关
     * @param parm
     */
    public void setErrorReport(String[] parm) {
        // Requires exactly one argument. Only the string "1" enables reporting, so values such as
        // "0", "true" or "" all disable it.
        if (parm.length != 1) {
            LogUtils.e(TAG, "setErrorReport paramsError");
            return;
        }
        if (mBrwView.getBrowserWindow() != null) {
            String errorReportInfo = parm[0];
            if ("1".equals(errorReportInfo)) {
                AnalyticsAgent.setErrorReport(true);
            } else {
                AnalyticsAgent.setErrorReport(false);
            }

        }
    }

    public void getWidgetInfo(String[] parm) {
        LogUtils.i(TAG, "getWidgetInfo");
        try {
            String appId = mCurWData.m_appId;
            String channelCode = mCurWData.m_channelCode;
            String version = mCurWData.m_ver;
            // Builds {"appId":…,"channelCode":…,"version":…} straight from the widget data. It is
            // delivered as code 17, which is exempt from the network rewrite.
            String widgetInfo = new JSONStringer().object().key("appId").value(appId).key("channelCode")
                    .value(channelCode).key("version").value(version).endObject().toString();
            cbHandler.send2Callback(widgetInfo, 17);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取上报状态
     * @param parm
     */
    public void getWidgetReportResult(String[] parm) {
        LogUtils.i(TAG, "getWidgetReportResult");
        try {
            // Delivered as code 0, the first case in handleMessage. Exceptions are printed and
            // produce no callback.
            String widgetReportResult = AnalyticsUtility.getWidgetReportResult(mContext, mCurWData);
            cbHandler.send2Callback(widgetReportResult, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getSoftToken(String[] parm) {
        LogUtils.i(TAG, "getSoftToken");
        try {
            // Uses m_appkey, which only the constructor sets, for a main widget. Code 18 is
            // treated as a network code, so an empty token reaches script as the failure JSON, not
            // "".
            String softToken = AnalyticsUtility.getSoftToken(mContext, mCurWData.m_appkey, "app");
            cbHandler.send2Callback(softToken, 18);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Encryption runs on an AsyncTask worker so file I/O stays off the calling thread. The path is
     * resolved there, and the result goes back through the handler.
     */
    public void fileEncrypt(final String[]params) {
        LogUtils.i(TAG, "fileEncrypt");
        if (params.length < 1) {
            LogUtils.e(TAG, "fileEncrypt paramsError");
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... parm) {
                String path = params[0];
                path = parsePath(path);
                if (TextUtils.isEmpty(path)) {
                    LogUtils.o("fileEncrypt: path--> " + path + " <--format error");
                    cbHandler.send2Callback("", 15);
                } else {
                    File file = new File(path);
                    boolean isSuccess = FileEncryption.encryptFile(file);
                    // On success script receives the absolute path of the encrypted file, which is
                    // the same file given. On failure it receives "".
                    cbHandler.send2Callback(isSuccess?file.getAbsolutePath():"", 15);
                }
                return null;
            }

            // Left empty because the result is already posted from doInBackground through
            // cbHandler.
            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * Needs a source and a destination path. Both are checked for emptiness before and after
     * resolution, and either failure sends "" with code 16.
     */
    public void fileDecrypt(final String[]params) {
        LogUtils.i(TAG, "fileDecrypt");
        if (params.length < 2) {
            LogUtils.e(TAG, "fileDecrypt paramsError");
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... parm) {
                String srcPath = params[0];
                String dstPath = params[1];

                if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
                    LogUtils.o("fileDecrypt: srcPath--> " + srcPath + " <--" + "  dstPath--> " + dstPath + " <--path params error");
                    cbHandler.send2Callback("",16);
                } else {
                    srcPath = parsePath(srcPath);
                    dstPath = parsePath(dstPath);
                    if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
                        LogUtils.o("fileDecrypt: srcPath--> " + srcPath + " <--" + "  dstPath--> " + dstPath + " <--format error");
                        cbHandler.send2Callback("",16);
                    } else {
                        File srcFile = new File(srcPath);
                        File dstFile = new File(dstPath);
                        boolean isSuccess = false;
                        if (srcPath.equals(dstPath)) {
                            isSuccess = FileEncryption.decryptFile(srcFile);
                        } else {// dstPath different from srcPath
                            isSuccess = FileEncryption.decryptFileInCoverly(srcFile, dstFile);
                        }
                        // On success the destination's absolute path is returned. In the in-place
                        // case that is the source path itself.
                        cbHandler.send2Callback(isSuccess?dstFile.getAbsolutePath():"", 16);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * Only a main widget starts reporting. It decodes the app key again, sets up the management
     * agent, then starts analytics and online-time tracking, in that order. A sub widget only
     * logs.
     */
    public void widgetStartReport(String[] params) {
        LogUtils.i(TAG, "widgetStartReport");
        if (mCurWData.m_wgtType == 0) {
            LogUtils.i(TAG, "main widget");
            String inAppKey = EUExUtil.getString("appkey");
            inAppKey = EMMUtility.decodeStr(inAppKey);
            EMMAgent.getInstance().initialWithAppKey(inAppKey, mCurWData, mContext);
            AnalyticsAgent.getInstance().startWithAppKey(inAppKey, mCurWData, mContext);
            AnalyticsAgent.getInstance().initAppOnlineTime();
        }else {
            LogUtils.o("widgetStartReport error: sub widget or isReported!");
        }
    }

    private String parsePath(String srcPath) {
        String path = null;
        if (srcPath.startsWith("wgt://")) {
            path = BUtility.makeRealPath(srcPath, mCurWData.m_widgetPath, mCurWData.m_wgtType);
        } else if (srcPath.startsWith("/")) {
            path = srcPath;
        }
        return path;
    }

    /**
     * Carries results as Message objects, with the callback code in what and the result string in
     * obj. Sending a message from any thread delivers it on the handler's own thread.
     */
    public class EMMHandler extends Handler {

        public void send2Callback(String result, int what) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = result;
            // Only an empty result for a network code is rewritten. A non-empty server reply or a
            // local code passes through unchanged.
            if (isNeedNetwork(what) && TextUtils.isEmpty(result)) {// need network and result is empty
                msg.obj = handleNetError(result, msg);
            }
            sendMessage(msg);
        }

        private boolean isNeedNetwork(int what) {
            // Codes 0, 10, 11, 12, 13, 15, 16 and 17 are local and never rewritten. Every other
            // code, such as 3 for login, counts as network, so send2Callback("", 3) sends the
            // failure JSON while send2Callback("", 12) sends "".
            return !(what == 10 ||what ==11||
                    what == 12 || what == 13 ||
                    what == 0 || what == 16 ||
                    what == 15 || what == 17);
        }

        private String handleNetError(String result, Message msg) {
            try {
                // Code 1 keeps an empty result. Every other network code gets
                // {"status":"fail","info":…} with a fixed message asking the user to check the
                // connection. If building the JSON throws, the empty input is returned.
                if (msg.what == 1) {
                    result = "";
                } else {
                    result = new JSONStringer().object().key("status").value("fail").key("info").value("无法连接至服务器，请检查网络").endObject()
                            .toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void handleMessage(Message msg) {
            // A code with no case, such as 21, is ignored, so script never hears of it. Each
            // branch casts obj to String, which holds because send2Callback only stores strings.
            switch (msg.what) {
                //start report success
                case 0:
                    LogUtils.i("uexEMM", "start report success!");
                    jsCallback(CB_reportResult, 0, 1, (String) msg.obj);
                    break;
                case 1:
                    jsCallback(CB_getLoginProperty, 0, 1, (String) msg.obj);
                    break;
                case 2:
                    jsCallback(CB_regist, 0, 1, (String) msg.obj);
                    break;
                case 3:
                    jsCallback(CB_login, 0, 1, (String) msg.obj);
                    break;
                case 4:
                    jsCallback(CB_ssoLogin, 0, 1, (String) msg.obj);
                    break;
                case 5:
                    jsCallback(CB_bindUserRelation, 0, 1, (String) msg.obj);
                    break;
                case 6:
                    jsCallback(CB_validateCode, 0, 1, (String) msg.obj);
                    break;
                case 7:
                    jsCallback(CB_boundOtherInfo, 0, 1, (String) msg.obj);
                    break;
                case 8:
                    jsCallback(CB_validateBindCode, 0, 1, (String) msg.obj);
                    break;
                case 9:
                    jsCallback(CB_logout, 0, 1, (String) msg.obj);
                    break;
                case 10:
                    jsCallback(CB_updateParams, 0, 1, (String) msg.obj);
                    break;
                case 11:
                    // Codes 11, 15, 16 and 18 pass 0 as the third jsCallback argument, while every
                    // other case passes 1.
                    jsCallback(CB_getAccessToken, 0, 0, (String) msg.obj);
                    break;
                case 12:
                    jsCallback(CB_getDisablePlugins, 0, 1, (String) msg.obj);
                    break;
                case 13:
                    jsCallback(CB_getDisableWindows, 0, 1, (String) msg.obj);
                    break;
                case 14:
                    jsCallback(CB_getVerificationImage, 0, 1, (String) msg.obj);
                    break;
                case 15:
                    jsCallback(CB_fileEncrypt, 0, 0, (String) msg.obj);
                    break;
                case 16:
                    jsCallback(CB_fileDecrypt, 0, 0, (String) msg.obj);
                    break;
                case 17:
                    jsCallback(CB_getWidgetInfo, 0, 1, (String) msg.obj);
                    break;
                case 18:
                    jsCallback(CB_getSoftToken, 0, 0, (String) msg.obj);
                    break;
                case 19:
                    jsCallback(CB_changePassword, 0, 1, (String) msg.obj);
                    break;
                case 20:
                    jsCallback(CB_widgetPatchUpdate, 0, 1, (String) msg.obj);
                    break;
            }
        }
    }
}
