/*
 * Runs one sub-widget's startup check and analytics reporting on a background thread. The first
 * pass posts an authorization request to the report host and acts on the parsed reply: it may show
 * an exit dialog, wait for an update decision, store parameter and disable lists in per-app
 * preferences, or erase app files. It then sets the report strategy that the later passes of the
 * loop follow to upload or store data. A broadcast receiver registered in the constructor shares
 * the update-wait and running flags with the loop, and stopSelf unregisters it. Dialogs go to the
 * UI thread through the Activity context, and showDialog blocks the worker until the user answers.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Construct it with an Activity context, which registers the receiver, then start it; it ends
 * through stopSelf or when a loop check finds either running flag cleared.
 */
public class SubWidgetAnalyticsThread extends Thread {
    public static final String TAG = "SubWidgetAnalyticsThread";
    private WWidgetData mCurWData;

    /**
     * Public, static and mutable, so a change affects every instance; each loop pass waits at
     * least twice this long, 10 seconds with the 5000 ms value.
     */
    public static int INTERVAL_TIME = 5 * 1000;

    private SubWidgetAnalyticsThread() {
    }

    private static final int TYPE_FORBIDDEN = 0;
    private static final int TYPE_NETWORK_ERROR = 1;
    /**
     * Number of silent network-error retries that showDialog allows before it shows a dialog.
     */
    private static final int MaxRetryTimes = 3;
    private BroadcastReceiver mReceiver;

    /**
     * Static, so every instance shares them; initProgressDialog shows the progress dialog only
     * while both are true, and handler messages 0 and 4 toggle dialogStatus.
     */
    public static boolean dialogStatus = true;
    public static boolean dialogShow = false;

    private static final String BROADCAST_ACTION_WIDGETUPDATE_EVENT = "org.sytavik.emm.widgetupdate.event.ack.action";
    private static final String BROADCAST_INTENT_KEY_APPID = "appId";
    private static final String BROADCAST_INTENT_KEY_TYPE = "type";
    private static final String BROADCAST_TYPE_UPDATE_EVENT_DO_WITH_CONFIRM = "doUpdateWithConfirm";
    private static final String BROADCAST_TYPE_UPDATE_EVENT_CANCELLED = "updateCancelled";

    /**
     * Registers the receiver at once, so a thread that is built but never started keeps it
     * registered until stopSelf is called.
     */
    public SubWidgetAnalyticsThread(WWidgetData data, Context context) {
        super("AppCan-SubWidgetAnalyticsThread");
        mCurWData = data;
        this.ctx = context;

        // Runs on the main thread, not the worker, and reaches the loop only through the
        // isWaittingForUpdate and isRunning flags.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String appId = intent.getStringExtra(BROADCAST_INTENT_KEY_APPID);
                    String type = intent.getStringExtra(BROADCAST_INTENT_KEY_TYPE);
                    LogUtils.i(TAG, "SubWidgetAnalyticsThread OnReceive: " + appId + " " + type);
                    // Broadcasts for other appIds are ignored; a null appId never matches, because
                    // equals(null) is false.
                    if (intent != null && data.m_appId.equals(appId)) {
                        if (BROADCAST_TYPE_UPDATE_EVENT_CANCELLED.equals(type)) {
                            isWaittingForUpdate = false;
                        }
                        if (BROADCAST_TYPE_UPDATE_EVENT_DO_WITH_CONFIRM.equals(type)) {
                            stopSelf();
                        }
                        // After the first matching broadcast of any type the receiver unregisters
                        // itself, and it takes the same lock as stopSelf so only one of them
                        // unregisters it.
                        synchronized (SubWidgetAnalyticsThread.this) {
                            if (mReceiver != null) {
                                ctx.unregisterReceiver(mReceiver);
                                mReceiver = null;
                            }
                        }
                    }
                }
            }

        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION_WIDGETUPDATE_EVENT);
        // The three-argument form with the not-exported flag exists only from API 33 (TIRAMISU),
        // so older releases use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Ends the thread from any caller. The loop only notices on its next check, after the current
     * wait, so this can take up to two INTERVAL_TIME periods. The null check, under the thread's
     * lock, stops a second unregister, which would throw. The thread calls it too when it ends.
     */
    public synchronized void stopSelf() {
        if (mReceiver != null) {
            ctx.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        isRunning = false;
    }

    /**
     * Cleared by a missing network, analytics being off, or the user choosing exit; set again by a
     * retry or restart. It is volatile because the UI thread and the handler write it.
     */
    private volatile boolean isRun = true;
    private volatile boolean isWait = false;
    /**
     * Set only by the verification pass and cleared only by a cancel broadcast; while it is true
     * the worker polls every 2.5 seconds.
     */
    private volatile boolean isWaittingForUpdate = false;
    private int curRetryTimes = 0;
    /**
     * Cleared only by stopSelf, which the confirm broadcast, a forced update, a forbidden reply or
     * the loop's end check calls.
     */
    private boolean isRunning = true;
    /**
     * Makes the start strategy upload the stored data on only the first pass of case 0 during this
     * thread's run.
     */
    private boolean strategyStartReport = false;
    /**
     * -1 means verification is still pending; after a good reply it holds the server's
     * reportMethod, which picks the switch case on each pass.
     */
    private int m_strategy;
    public Context ctx = null;
    private String url_start = null;
    private String url_error = null;
    private String url_report = null;

    @Override
    public void run() {
        // Lowers this thread's priority, then posts the IP location lookup to the UI thread; ctx
        // must be an Activity, or the cast throws.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IPLocation.getIPLocation(ctx, mCurWData.m_appId);
            }
        });

        curRetryTimes = 0;
        // All three endpoints share the same host string resource; only the start and event URLs
        // are used below, each with the widget soft token appended.
        url_start = ResoureFinder.getInstance().getString(ctx, "widget_startup_report_host") + "/widgetStartup/postData/";
        url_error = ResoureFinder.getInstance().getString(ctx,
                "widget_startup_report_host") + "/anError/byFile/";
        url_report = ResoureFinder.getInstance().getString(ctx,
                "widget_startup_report_host") + "/anEvent/byFile/";

        // Starting at -1 makes the first pass run verification; m_strategy keeps -1 after a failed
        // reply, so the next pass retries.
        m_strategy = -1;
        while (true) {
            switch (m_strategy) {
                // With no network, showMAMFail shows its dialog without blocking, and clearing
                // isRun ends the thread at the end check after the shared wait.
                case -1:
                    // 验证
                    if (!AnalyticsUtility.isNetworkAvailable(ctx)) {
                        showMAMFail(ctx);
                        isRun = false;
                        break;
                    }
                    try {
                        // The token derived from the app key becomes the last part of the start
                        // URL, and the body comes from the widget data.
                        String url = url_start + AnalyticsUtility.getWidgetSoftToken(ctx, mCurWData.m_appkey);
                        String reportDataStr = AnalyticsAgent.getStartAuthorizeMsgEx(ctx, mCurWData);
                        String result = AnalyticsHttpClient.sendPostData(reportDataStr, url, ctx);
                        if (!TextUtils.isEmpty(result)) {
                            // The raw reply is saved before it is parsed, so it is stored even if
                            // parsing throws and the catch below runs.
                            AnalyticsUtility.saveWidgetReportResult(ctx, mCurWData, result);
                            EMMWidgetStatus emmStatus = AnalyticsUtility.parseStartReportJsonResult(result);

                            AnalyticsUtility.saveWidgetStatus(ctx, emmStatus, reportDataStr, url, mCurWData);

                            // A status of "error" always ends the thread; a usable info text shows
                            // the forbidden message only in forced-connect mode, and otherwise the
                            // exit_message_appid string is shown.
                            if ("error".equalsIgnoreCase(emmStatus.status)) {
                                if (!TextUtils.isEmpty(emmStatus.info)
                                        && !emmStatus.info
                                        .equalsIgnoreCase("error")) {
                                    if (AnalyticsAgent.isForceConnected) {
                                        showDialog(
                                                ctx,
                                                EResources.display_mamforbidden_msg,
                                                mCurWData, TYPE_FORBIDDEN);
                                    } else {
                                        Log.w("EMM SubWidgetReport",
                                                "Verify Cancelled ===Error Network");
                                    }
                                } else {
                                    showDialog(
                                            ctx,
                                            ResoureFinder.getInstance()
                                                    .getString(ctx,
                                                            "exit_message_appid"),
                                            mCurWData, TYPE_FORBIDDEN);
                                }
                                // For TYPE_FORBIDDEN, showDialog returns only after the user taps
                                // exit, so stopSelf runs once the widget has been told to finish.
                                stopSelf();
                                return;
                            }
                            // Update handling needs an update URL, forceUpdate or needConfirm not
                            // equal to "false", and the app-store plugin class; for example,
                            // forceUpdate "true" with needConfirm "false" passes this check but
                            // skips the wait and goes on.
                            if (!TextUtils.isEmpty(emmStatus.newAppUrl)
                                    && (!"false".equals(emmStatus.forceUpdate) || !"false".equals(emmStatus.needConfirm))
                                    && isAppStorePluginExist()) {
                                // With both needConfirm and forceUpdate "true" the thread stops at
                                // once; with needConfirm "true" alone it waits for the receiver.
                                if ("true".equals(emmStatus.needConfirm)) {
                                    if ("true".equals(emmStatus.forceUpdate)) {
                                        LogUtils.i(TAG, "force updating sub widget, analytics thread stop!");
                                        // 强制更新则停掉线程
                                        stopSelf();
                                        return;
                                    }
                                    isWaittingForUpdate = true;
                                    LogUtils.i(TAG, "waiting for user's update selection!");
                                }
                                // A cancel broadcast clears the flag and verification continues; a
                                // confirm broadcast calls stopSelf, and this check then returns
                                // without another stopSelf, since the receiver has already
                                // unregistered itself.
                                while (isWaittingForUpdate) {
                                    try {
                                        sleep(2500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (!isRun || !isRunning) {
                                        LogUtils.i(TAG, "updating sub widget, analytics thread stop!");
                                        // 停止更新则停掉线程
                                        return;
                                    }
                                }
                            }

                            LogUtils.i(TAG, "checking sub widget status...");
                            // "000" from the server with widgetStatus enabled blocks the widget
                            // behind an exit dialog, and the thread stops, as after "error".
                            if (AnalyticsAgent.widgetStatus && "000"
                                    .equalsIgnoreCase(emmStatus.widgetStatus)) {
                                if (!TextUtils.isEmpty(emmStatus.closeHints)
                                        && !emmStatus.closeHints
                                        .equalsIgnoreCase("error")) {
                                    showDialog(ctx, emmStatus.closeHints,
                                            mCurWData, TYPE_FORBIDDEN);
                                } else {
                                    showDialog(ctx, "该子应用暂停服务",
                                            mCurWData, TYPE_FORBIDDEN);
                                }
                                stopSelf();
                                return;
                            }
                            // Per-app preferences file; the name is the prefix plus the appId, in
                            // private mode.
                            SharedPreferences sp = ctx.getSharedPreferences("saveData" + mCurWData.m_appId, Context.MODE_PRIVATE);
                            // With widget parameters off, an empty appParam is still written, so
                            // the value stored from an earlier run is always replaced.
                            if (!AnalyticsAgent.widgetParam) {
                                emmStatus.appParam = "";
                            }
                            sp.edit().putString("appParam", emmStatus.appParam).commit();

                            // The disable lists are written only when the reply has them, so a
                            // list saved earlier stays in place if a later reply leaves it out.
                            if (!TextUtils.isEmpty(emmStatus.widgetPlugins)) {
                                SharedPreferences.Editor e = sp.edit();
                                e.putString("disablePlugins", emmStatus.widgetPlugins);
                                e.commit();
                            }
                            if (!TextUtils.isEmpty(emmStatus.widgetWnds)) {
                                SharedPreferences.Editor e = sp.edit();
                                e.putString("disableWindows", emmStatus.widgetWnds);
                                e.commit();
                            }
                            if (AnalyticsAgent.widgetAnalytics) {
                                // reportMethod picks the case on the next pass: 0 at start (also
                                // when the reply has none), 1 realtime, 2 daily, 3 Wi-Fi only; any
                                // other number waits idle. Any other value that is not an integer
                                // throws, and the catch below treats it like a network failure.
                                if (TextUtils.isEmpty(emmStatus.reportMethod)) {
                                    emmStatus.reportMethod = "0";
                                }
                                m_strategy = Integer.valueOf(emmStatus.reportMethod);
                                isRun = true;
                            } else {
                                isRun = false;
                            }
                            // Only the exact string "true" erases app data, and this happens after
                            // the strategy has been chosen.
                            if ("true".equals(emmStatus.eraseData)) {
                                eraseCurAppData();
                            }
                        } else {
                            // Empty reply: in forced-connect mode this goes through the retry
                            // count in showDialog; otherwise it is only logged, and isRun stays
                            // true, so verification runs again on the next pass.
                            if (AnalyticsAgent.isForceConnected) {
                                showDialog(ctx, EResources.display_mamfail_msg, mCurWData,
                                        TYPE_NETWORK_ERROR);
                            } else {
                                Log.w("EMM SubWidgetReport",
                                        "Verify Cancelled : Error Network");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AnalyticsUtility.log("EMM SubWidgetReport "
                                + e.getMessage());
                        // Any exception in the verification steps, including a bad reportMethod
                        // number, is handled the same way as an empty reply.
                        if (AnalyticsAgent.isForceConnected) {
                            showDialog(ctx, EResources.display_mamfail_msg, mCurWData,
                                    TYPE_NETWORK_ERROR);
                        } else {
                            Log.w("EMM SubWidgetReport",
                                    "Verify Cancelled : Error Network");
                        }
                    }

                    try {
                        // Object.wait needs this object's monitor, and stopSelf uses the same
                        // monitor; with nothing calling notify, each wait runs for the full
                        // timeout.
                        synchronized (this) {
                            wait(INTERVAL_TIME);
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 0:
                    // Empty stored data only adds a wait, but the flag is still set, so stored
                    // data saved later is never uploaded by this case during this run.
                    if (!strategyStartReport) {
                        Log.i("subWidgetReportThread", "REPORT_STRATEGY_START");
                        String reportData = AnalyticsUtility.getReportData(ctx,
                                mCurWData.m_appId);
                        if (TextUtils.isEmpty(reportData)) {
                            try {
                                synchronized (this) {
                                    wait(INTERVAL_TIME);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            String res = AnalyticsHttpClient.sendPostData(reportData,
                                    url_report + AnalyticsUtility.getWidgetSoftToken(ctx, mCurWData.m_appkey), ctx);
                            AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, res);
                        }
                        strategyStartReport = true;
                    } else {
                        // After the first pass, newly collected data is only saved locally, with a
                        // null server result.
                        String reportData = AnalyticsUtility.collectReportData(mCurWData);
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, null);
                    }
                    try {
                        synchronized (this) {
                            wait(INTERVAL_TIME);
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }

                case 1:
                    LogUtils.i("subWidgetReportThread", "REPORT_STRATEGY_REALTIME");
                    String reportData = AnalyticsUtility.collectReportData(mCurWData);
                    // Realtime sends the newly collected data together with the stored data on
                    // every pass, then saves it with the server result.
                    reportData = reportData + AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                    if (reportData != null && reportData.length() != 0) {
                        String res = AnalyticsHttpClient.sendPostData(reportData, url_report
                                + AnalyticsUtility.getWidgetSoftToken(ctx, mCurWData.m_appkey), ctx);
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, res);
                        LogUtils.d("debug", "REPORT_STRATEGY_REALTIME res == " + res);
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                case 2:
                    Log.i("subWidgetReportThread", "REPORT_STRATEGY_DAILY");
                    // The last daily send time is stored per app; null means no send has been
                    // recorded yet, so the data is sent now.
                    String time = AnalyticsUtility.getReportTime(ctx,
                            mCurWData.m_appId);
                    String res = null;
                    String reportData1 = AnalyticsUtility
                            .collectReportData(mCurWData);
                    reportData1 = reportData1
                            + AnalyticsUtility.getReportData(ctx,
                            mCurWData.m_appId);
                    if (reportData1 == null || reportData1.length() == 0) {
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (time == null) {
                            res = AnalyticsHttpClient.sendPostData(reportData1,
                                    url_report
                                            + AnalyticsUtility.getWidgetSoftToken(ctx, mCurWData.m_appkey), ctx);
                            String status = AnalyticsUtility.saveReportData(ctx,
                                    mCurWData.m_appId, reportData1, res);
                            if ("success".equals(status)) {
                                AnalyticsUtility.setReportTime(ctx,
                                        mCurWData.m_appId);
                            }
                            // This break skips the case's own wait, so a first daily send is
                            // followed only by the shared wait at the end of the loop.
                            break;
                        } else {
                            String newTime = AnalyticsUtility.getNowTime();
                            Date dt = new Date(time);

                            // The day is measured in milliseconds: 24*60*60*1000 = 86,400,000,
                            // which still fits in an int; for example, a last send at 09:00 and
                            // now 09:00:05 the next day gives 86,405,000, so the data is sent.
                            long elapsed = new Date(newTime).getTime() - dt.getTime();
                            if (elapsed > (24 * 60 * 60 * 1000)) {
                                res = AnalyticsHttpClient
                                        .sendPostData(reportData1, url_report
                                                + AnalyticsUtility
                                                .getWidgetSoftToken(ctx, mCurWData.m_appkey), ctx);
                                String status = AnalyticsUtility.saveReportData(
                                        ctx, mCurWData.m_appId, reportData1,
                                        res);
                                if ("success".equals(status)) {
                                    AnalyticsUtility.setReportTime(ctx,
                                            mCurWData.m_appId);
                                }
                            } else {
                                // Between daily sends, the collected and stored data are kept for
                                // the next upload.
                                AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData1);
                            }
                            LogUtils.d("debug", "REPORT_STRATEGY_DAILY res == " + res);
                        }
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    Log.i("subWidgetReportThread", "REPORT_STRATEGY_WIFI");
                    // Data is sent only when the network name is exactly "WIFI"; on other networks
                    // the collected data is stored with a null result.
                    if ("WIFI".equals(AnalyticsUtility.getNetName(ctx))) {
                        String reportData2 = AnalyticsUtility
                                .collectReportData(mCurWData);
                        reportData2 = reportData2
                                + AnalyticsUtility.getReportData(ctx,
                                mCurWData.m_appId);
                        if (TextUtils.isEmpty(reportData2)) {
                            try {
                                synchronized (this) {
                                    wait(INTERVAL_TIME);
                                }
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        String res1 = AnalyticsHttpClient.sendPostData(reportData2,
                                url_report + AnalyticsUtility.getWidgetSoftToken(ctx, mCurWData.m_appkey), ctx);
                        AnalyticsUtility.saveReportData(ctx,
                                mCurWData.m_appId, reportData2, res1);
                        LogUtils.d("debug", "REPORT_STRATEGY_WIFI res == " + res1);
                    } else {
                        String reportData4 = AnalyticsUtility
                                .collectReportData(mCurWData);
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData4, null);
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    // After a Wi-Fi send, this break skips a per-case wait, leaving only the
                    // shared wait at the end of the loop.
                    break;
                // A strategy number other than -1 to 3 does no reporting and only idles, so the
                // thread keeps running until it is stopped.
                default:
                    try {
                        synchronized (this) {
                            wait(INTERVAL_TIME);
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
            }
            try {
                // Every pass ends with this wait, even after a case that has already waited, and
                // then with the running check.
                synchronized (this) {
                    wait(INTERVAL_TIME);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Calling stopSelf here unregisters the receiver if no broadcast or earlier call has
            // done so, then the thread ends.
            if (!isRun || !isRunning) {
                stopSelf();
                return;
            }
        }
    }

    /**
     * Built once by initProgressDialog and reused; handler message 4 and showMAMFail's continue
     * button dismiss it.
     */
    Dialog progressDialog;

    /**
     * Closing or displaying progressDialog
     */
    public void initProgressDialog() {
        LogUtils.i(TAG, "initProgressDialog");
        // This touches views, so it must run on the main thread, as it does through handler
        // message 0.
        if (dialogShow && dialogStatus) {
            String showText = EUExUtil.getString("plugin_emm_progressbar_hint");
            // The dialog is inflated only the first time; later calls show the same instance
            // again, at window alpha 0.8.
            if (progressDialog == null) {

                LayoutInflater inflater = LayoutInflater.from(ctx);

                View view = inflater.inflate(
                        EUExUtil.getResLayoutID("plugin_emm_shieldlayer_layout"), null);
                TextView m_progress_dialog_text = (TextView) view.findViewById(EUExUtil
                        .getResIdID("mam_progress_dialog_text"));
                m_progress_dialog_text.setText(showText);
                System.out.println("initProgressDialog===============");
                progressDialog = new MyDialog(ctx);
                progressDialog.setContentView(view);

                Window window = progressDialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.alpha = 0.8f; // 透明度
                window.setAttributes(lp);

                progressDialog.setCancelable(true); // if decide by user, or
                // false
            }
            progressDialog.show();
        }else {
            LogUtils.i(TAG,"closeProgressDialog");
        }
    }

    /**
     * Bound to the main looper, so its cases run on the UI thread whichever thread sends the
     * message; what 0 shows the progress dialog, 4 hides it and clears dialogStatus, and 1, 2 and
     * 5 only log.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    dialogStatus = true;
                    isRun = true;
                    initProgressDialog();
                    LogUtils.i("EMM", "case0");
                    break;
                case 1:
                    LogUtils.i("EMM", "case1");
                    break;
                case 2:
                    LogUtils.i("EMM", "case2");
                    break;
                case 4:
                    dialogStatus = false;

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    LogUtils.i("EMM", "case4");
                    break;
                case 5:
                    LogUtils.i("EMM", "case5");
                    break;
            }
        }

    };

    public void showMAMFail(final Context m_activity) {
        // Message 4 first closes any progress dialog and blocks it from showing again until
        // message 0 arrives.
        handler.sendEmptyMessage(4);
        if (m_activity instanceof Activity) {
            Activity uiThread = (Activity) m_activity;
            Runnable showDialog = new Runnable() {

                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                    builder.setMessage(EResources.display_network_error_msg)
                            .setTitle(EResources.display_network_error_title)
                            .setCancelable(false)
                            .setPositiveButton(EResources.display_button_sub_exit,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Exit finishes the widget with a no-network reason;
                                            // both buttons leave the worker unblocked, because
                                            // this method does not wait for the user.
                                            AnalyticsAgent.getInstance().finishWidget("无可用网络", mCurWData.m_appId);
                                        }
                                    })
                            .setNegativeButton(EResources.display_button_contiue,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    }).show();
                }
            };
            uiThread.runOnUiThread(showDialog);
        }
    }

    private void showDialog(final Context m_activity, final String text, final WWidgetData data,
                            final int type) {
        LogUtils.i("EMM", "retry times == " + curRetryTimes);
        // A network error stays silent three times: curRetryTimes goes 0, 1, 2 to 3, and only the
        // fourth call shows a dialog. Each silent call sets isRun so the loop retries
        // verification.
        if (type == TYPE_NETWORK_ERROR && curRetryTimes < MaxRetryTimes) {
            curRetryTimes++;
            isRun = true;
            return;
        }
        isWait = true;
        if (m_activity instanceof Activity) {
            Activity uiThread = (Activity) m_activity;
            Runnable showDialog = new Runnable() {

                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                    builder.setTitle(EResources.display_error_title).setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton(EResources.display_button_sub_exit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    AnalyticsAgent.getInstance().finishWidget(text, data.m_appId);
                                    isWait = false;
                                    isRun = false;
                                }
                            });
                    // Only network errors get a restart button; it resets the retry count, so
                    // three more silent retries come before the next dialog.
                    if (type == TYPE_NETWORK_ERROR) {
                        builder.setNegativeButton(EResources.display_button_restart, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                isWait = false;
                                isRun = true;
                                curRetryTimes = 0;
                                dialog.dismiss();
                            }
                        });
                    }
                    builder.show();
                }
            };

            // The worker then polls isWait once a second until a button clears it; with a context
            // that is not an Activity, no dialog is shown and the call returns at once.
            uiThread.runOnUiThread(showDialog);

            // block this thread until the user answers the dialog
            while (isWait) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks whether the app-store manager plugin class can be loaded; only ClassNotFoundException
     * is caught, and it gives false.
     */
    private boolean isAppStorePluginExist() {
        boolean isExist = false;
        String className = "org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr";
        try {
            Class.forName(className);
            isExist = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return isExist;
    }

    /**
     * The path is the SD-card root plus widgetone/apps/ and the appId; it is passed to
     * AnalyticsUtility.deleteFile together with its lib and widget subpaths.
     */
    private void eraseCurAppData() {
        String widgetonePath = BUtility.getSdCardRootPath() + "widgetone/apps/"
                + mCurWData.m_appId;
        Log.i("SubWidgetAnalyticsThread", "eraseData path: " + widgetonePath);
        File widgetoneFile = new File(widgetonePath);
        AnalyticsUtility.deleteFile(widgetoneFile, widgetonePath, widgetonePath
                + "/lib", widgetonePath + "/widget");
    }
}
