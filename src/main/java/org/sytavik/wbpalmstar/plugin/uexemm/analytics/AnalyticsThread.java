/*
 * Runs a background thread that first verifies the app with a server, applies the policy in the
 * response, and then keeps sending analytics data according to analyticsAgent.m_strategy (-1
 * verify, 0 upload at start, 1 every pass, 2 at most daily, 3 only on Wi-Fi; any other value only
 * waits). Report data the server does not accept is appended to the "reportData" entry of the
 * "app" preferences, then drained and resent on a later pass. Dialogs are posted to the main
 * thread, either through runOnUiThread or through a main-looper handler whose message 4 hides the
 * progress overlay and whose message 0 restarts verification. When the server announces an update,
 * the report thread waits on its own monitor until a dialog button or the MyAsyncTask download
 * calls notify. Between passes it waits INTERVAL_TIME on that same monitor, and finish() ends the
 * loop and saves what was collected.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.platform.push.PushService;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AnalyticsThread extends Thread {

	/**
	 * Limits how many times an empty verification response schedules a retry through handler
	 * message 0. curRetryTimes counts these retries, and the restart button in showMAMFail() sets
	 * it back to zero.
	 */
	private static final int RETRY_TIMES = 3;
	public Context m_activity = null;
	private String url_start = null;
	private String url_error = null;
	private String url_report = null;
	/**
	 * Used by strategy 0: false makes the next pass upload the stored data, and after that pass it
	 * is true, so later passes only collect and store locally.
	 */
	public boolean strategyStartReport = false;
	private AnalyticsAgent analyticsAgent = null;
	private boolean mIsMam = true;
	/**
	 * Volatile because the no-argument showMAMFail() polls it on the report thread while handler
	 * message 0 clears it on the main thread.
	 */
	private volatile boolean isMAMRun=false;
	/**
	 * Set before an update flow starts and cleared by updateWidget() when nothing will call
	 * notify. The report thread checks it inside its synchronized block so that it does not wait
	 * forever.
	 */
	private boolean isWaitingForUpdate = false;
	private WWidgetData mCurWData;
	public static HashMap<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String, Event>>();
	private Dialog progressDialog;
	/**
	 * initProgressDialog() shows the overlay only while both dialogShow and dialogStatus are true.
	 * Handler message 4 clears dialogStatus and message 0 sets it again.
	 */
	public static boolean dialogStatus = true;
	public static boolean dialogShow = false;
	public static boolean isReportSuccess = false;
	/**
	 * Milliseconds between loop passes. Each wait is on this thread's monitor, so any notify on
	 * the thread object ends it early.
	 */
	public static int INTERVAL_TIME = 5000;
	/**
	 * Message codes for the handler below. Code 4 has no constant; it clears dialogStatus and
	 * dismisses the progress overlay.
	 */
	public final static int uncommitted_audit = 0;
	public final static int committed_audit = 1;

	public final static int bind = 2;
	public final static int notNet = 3;

	public static final String TAG = "EMMAnalyticsThread";
	private int curRetryTimes = 0;
	private static final String SERVER_ERROR = "error";
	/**
	 * Bound to the main looper, so dialog work sent from the report thread or from button
	 * listeners runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case uncommitted_audit:
					// Setting the strategy back to -1 makes the report loop run verification again
					// on its next pass. Clearing isMAMRun ends the one-second polling in the
					// no-argument showMAMFail(), which is waiting for exactly this message.
					analyticsAgent.m_strategy=-1;
					dialogStatus = true;
					mIsRun = true;
					initProgressDialog();
					isMAMRun = false;
					LogUtils.i("EMM", "case0");

					break;
				case committed_audit:
					LogUtils.i("EMM", "case1");

					break;
				case bind:
					LogUtils.i("EMM", "case2");
					break;
				case notNet:
					if (alertDialog != null) {
						alertDialog.dismiss();
					}

					LogUtils.i("EMM", "case3");
					break;
				case 4:
					// Also stops later initProgressDialog() calls from showing the overlay until
					// message 0 sets dialogStatus again.
					dialogStatus = false;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					LogUtils.i("EMM", "case4");
					break;
				case 5:
					LogUtils.i("EMM", "case5");
					break;
				default:
					break;
			}
		}

	};
	/**
	 * Current download task. A new one is created only after any previous task is cancelled, and
	 * finish() cancels it as well.
	 */
	MyAsyncTask netAsyncTask = null;
	/**
	 * Dialog used when the server asks for confirmation. MyAsyncTask updates its progress and
	 * state only when needConfirm is true.
	 */
	DownloadDialog downloadDialog = null;
	int notNet1 = notNet;
	int notNet2 = bind + 2;
	AlertDialog.Builder builder = null;
	AlertDialog alertDialog = null;

	/**
	 * All three endpoints share the host from the "widget_startup_report_host" resource. Each
	 * request appends a soft token for the app key to the chosen endpoint.
	 */
	public AnalyticsThread(Context inActivity, AnalyticsAgent inAnalyticsAgent,
                           boolean isMam, WWidgetData wData) {
		this.m_activity = inActivity;
		this.mIsMam = isMam;
		this.analyticsAgent = inAnalyticsAgent;
		this.url_start = ResoureFinder.getInstance().getString(inActivity,
				"widget_startup_report_host")
				+ "/widgetStartup/postData/";
		this.url_error = ResoureFinder.getInstance().getString(inActivity,
				"widget_startup_report_host")
				+ "/anError/byFile/";
		this.url_report = ResoureFinder.getInstance().getString(inActivity,
				"widget_startup_report_host")
				+ "/anEvent/byFile/";
		this.mCurWData = wData;
		this.setName("AppCan-Analytics");
	}

	private boolean mIsRun;

	@Override
	public void run() {
		// Background priority keeps this polling loop from competing with the UI thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		String data = null;
		String res = null;
		String time = null;

		((Activity) m_activity).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IPLocation.getIPLocation(AnalyticsThread.this.m_activity,
						mCurWData.m_appId);
			}
		});

		mIsRun = true;
		try {
			// Each pass reads the stored daily-report time and then dispatches on m_strategy. A
			// successful verification replaces m_strategy with the server's reportMethod.
			while (mIsRun) {
				time = getReportTime();
				switch (analyticsAgent.m_strategy) {
					// Verification. It runs once per -1, because the strategy is moved to -2
					// straight away. If nothing sets a new strategy, later passes fall to the
					// default branch and only wait.
					case -1:
						LogUtils.i("EMM", "starting verify report: "+ analyticsAgent.m_strategy
								);

						// Without network, the error dialog lets the user exit or continue, and
						// the loop ends after this pass.
						if (!AnalyticsUtility.isNetworkAvailable(m_activity)) {
							showMAMFail(m_activity);
							mIsRun = false;
							break;
						}
						analyticsAgent.m_strategy = -2;
						String baseMsg = AnalyticsAgent
								.getStartAuthorizeMsgEx(m_activity, mCurWData);
						String url = url_start+ AnalyticsUtility.getSoftToken(
								m_activity, AnalyticsAgent.s_appKey, "app");
						res = AnalyticsHttpClient.sendPostData(baseMsg, url,
								m_activity);
						// The root check runs after the request has been sent. On a rooted device
						// with checkRoot enabled, it shows an exit dialog, waits five seconds so
						// the dialog can be read, and then kills the process.
						if (AnalyticsAgent.checkRoot && EUtil.deviceBeRoot()) {
							showDialog("本应用仅适用于未Root机，即将关闭。");
							Thread.sleep(5 * 1000);
							Process.killProcess(Process.myPid());
						}
						// Both the raw response and the parsed status are saved before any branch
						// acts on them, so the persisted result matches what the server sent.
						if (!TextUtils.isEmpty(res)) {
							try {
								AnalyticsUtility.saveWidgetReportResult(m_activity, mCurWData, res);
								EMMWidgetStatus emmStatus = AnalyticsUtility.parseStartReportJsonResult(res);

								AnalyticsUtility.saveWidgetStatus(m_activity, emmStatus, baseMsg, url, mCurWData);
								// A server "error" ends this pass with continue. Because the
								// strategy is already -2, the next passes only wait. The forbidden
								// message appears only in force-connected mode; otherwise the user
								// sees the app-id exit message.
								if ("error".equals(emmStatus.status)) {
									if (!TextUtils.isEmpty(emmStatus.info) && !emmStatus.info.equalsIgnoreCase("error")) {
										if (AnalyticsAgent.isForceConnected) {
											showDialog(EResources.display_mamforbidden_msg);
										}  else {
											Log.w("EMM MainWidgetReport", "Verify Cancelled ===Error Network");
										}
										continue;
									} else {
										showDialog(ResoureFinder.getInstance()
												.getString(m_activity,
														"exit_message_appid"));
									}
									continue;
								} else {
									// widget update:
									// newAppUrl points to the new update file,
									// forceUpdate and needConfirm are given by the server
									if(AnalyticsAgent.widgetUpdate && !TextUtils.isEmpty(emmStatus.newAppUrl) && (!"false".equals(emmStatus.forceUpdate) || !"false".equals(emmStatus.needConfirm))){
										// Reached when updates are enabled, newAppUrl is not
										// empty, and forceUpdate or needConfirm is not exactly
										// "false". For example, forceUpdate null with needConfirm
										// "false" still qualifies, because null is not "false".
										isWaitingForUpdate = true;
										// patch package update
										if("patch".equals(emmStatus.pkgType)){
											// Patch packages go through updateWidget() after a
											// warning toast when no config.xml is found. Other
											// package types get the plain update prompt from
											// showNewAppUrl().
											try {
												if(!checkWidgetUpdateFiles()){
													((Activity) m_activity).runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(m_activity, "检测到本应用可能不支持补丁包升级，因此补丁包升级可能不生效", Toast.LENGTH_LONG).show();
														}
													});
												}
											} catch (Exception e) {
												AnalyticsUtility.log("checkWidgetUpdateFiles Exception: " + e.getMessage());
												e.printStackTrace();
											}
											updateWidget(emmStatus,this);
										}else{
											showNewAppUrl(emmStatus.updateHints, emmStatus.newAppUrl,this, emmStatus.forceUpdate);
										}
										// Checking the flag under the same monitor that notify
										// uses prevents a missed wakeup. The update code passes
										// this thread as the object it notifies. Message 4 hides
										// the overlay first so the update dialogs are visible.
										synchronized (this) {
											if(isWaitingForUpdate){
												AnalyticsUtility.log("waitingForWidgetUpdateFiles");
												handler.sendEmptyMessage(4);
												wait();
											}
										}
									}
									// Widget status "000" with the widgetStatus switch on closes
									// the app through a dialog. continue skips the success
									// handling, and later passes only wait.
									if (AnalyticsAgent.widgetStatus && "000".equals(emmStatus.widgetStatus)) {
										if (!TextUtils.isEmpty(emmStatus.closeHints)&& !emmStatus.closeHints.equalsIgnoreCase("error")) {

											showDialog(emmStatus.closeHints);
										} else {
											showDialog(ResoureFinder.getInstance().
													getString(m_activity,"exit_message_server"));
										}
										continue;
									} else {
										// Success path. It applies each policy field from the
										// response and then chooses the reporting strategy.
										isReportSuccess = true;
										Log.i("EMMAnalyticsThread","widgetstartreport finish");
										//发送信息给service，换种push方式
										SharedPreferences sp_data = m_activity.getSharedPreferences("saveData", Context.MODE_PRIVATE);
										// Push type is 1 only when the server's pushMes and the
										// stored "localPushMes" are both "1". localPushMes
										// defaults to the server value, so server "1" with nothing
										// stored gives type 1, while a disabled widgetPush forces
										// "0" and type 0.
										if (!AnalyticsAgent.widgetPush) {
											emmStatus.pushMes = "0";
										}
										sp_data.edit().putString("pushMes",emmStatus.pushMes).commit();
										String localPushMes = sp_data.getString("localPushMes", emmStatus.pushMes);
										int type = 0;
										if("1".equals(emmStatus.pushMes) && "1".equals(localPushMes)){
											type = 1;
										}
										Intent myIntent = new Intent(m_activity, PushService.class);
										myIntent.putExtra("type", type);
										m_activity.startService(myIntent);
										// With the widgetParam switch off, an empty appParam is
										// stored, replacing any earlier value.
										if (!AnalyticsAgent.widgetParam) {
											emmStatus.appParam = "";
										}
										sp_data.edit().putString("appParam",emmStatus.appParam).commit();

										// widgetPlugins is a JSON array of objects, and each
										// "name" becomes an entry in disablePlugins. The raw
										// string is stored even when parsing fails, because the
										// store call sits outside the try block.
										if(!TextUtils.isEmpty(emmStatus.widgetPlugins)){
											try {
												JSONArray jsonArray = new JSONArray(emmStatus.widgetPlugins);
												AnalyticsAgent.s_rootWgt.disablePlugins = new String[jsonArray.length()];
												for(int i=0; i<jsonArray.length(); i++){
													AnalyticsAgent.s_rootWgt.disablePlugins[i]=jsonArray.getJSONObject(i).getString("name");
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											sp_data.edit().putString("disablePlugins", emmStatus.widgetPlugins).commit();
										}
										if(!TextUtils.isEmpty(emmStatus.widgetWnds)){
											try {
												// Entries that contain ":" are child windows with
												// every colon removed; the others are root windows.
												// For "main,list:", root gets ["main"] and son gets
												// ["list"]. split drops the trailing empty entry
												// left by the last comma. An array is replaced only
												// when at least one entry of its kind exists.
												String[] windows = emmStatus.widgetWnds.split(",");
												StringBuilder disableRootWindowsString = new StringBuilder();
												StringBuilder disableSonWindowsString = new StringBuilder();
												for (String window : windows) {
													if(window.contains(":")){
														disableSonWindowsString.append(window.replaceAll(":", ""));
														disableSonWindowsString.append(",");
													}else{
														disableRootWindowsString.append(window);
														disableRootWindowsString.append(",");
													}
												}
												if(disableRootWindowsString.length()>0){
													AnalyticsAgent.s_rootWgt.disableRootWindows = disableRootWindowsString.toString().split(",");
												}
												if(disableSonWindowsString.length()>0){
													AnalyticsAgent.s_rootWgt.disableSonWindows = disableSonWindowsString.toString().split(",");
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											sp_data.edit().putString("disableWindows", emmStatus.widgetWnds).commit();
										}
										//据需抹数据
										if("true".equals(emmStatus.eraseData)){
											// Erasing runs only when eraseData is exactly "true".
											eraseCurAppData();
										}
										//spaceStatus
										int spaceStatus = 0;
										// Bit flags: 2 when mySpaceStatus is "000", otherwise 1,
										// then OR 8 when mySpaceMoreApp is "000", otherwise 4. For
										// example, "000" and "001" give 2 | 4 = 6. The widget
										// table row is rewritten only when the value changes.
										spaceStatus = "000".equals(emmStatus.mySpaceStatus) ? 2 : 1;
										spaceStatus |= "000".equals(emmStatus.mySpaceMoreApp) ? 8 : 4;
										// Ad status 0 for "000" and 1 for any other value,
										// including null.
										if("000".equals(emmStatus.widgetAdStatus)){
											AnalyticsAgent.s_rootWgt.m_widgetAdStatus = 0;
										}else{
											AnalyticsAgent.s_rootWgt.m_widgetAdStatus = 1;
										}
										if (AnalyticsAgent.s_rootWgt.m_spaceStatus != spaceStatus) {
											AnalyticsAgent.s_rootWgt.m_spaceStatus = spaceStatus;
											String upSql = "UPDATE widget SET spaceStatus = " + spaceStatus;
											upSql += " WHERE appId = '" + AnalyticsAgent.s_rootWgt.m_appId + "'";
											WDBAdapter db = new WDBAdapter(m_activity);
											db.open();
											db.update(upSql);
											db.close();
										}
										// Callback code 0 passes the raw verification response to
										// the plugin's callback handler.
										analyticsAgent.getEUExEMMInstance().cbHandler.send2Callback(res, 0);

										// Default "0" maps to the start strategy. A non-numeric
										// reportMethod makes Integer.valueOf throw, and the catch
										// below then ends the loop.
										if (TextUtils.isEmpty(emmStatus.reportMethod)) {
											emmStatus.reportMethod = "0";
										}

										LogUtils.i("EMM", "status == " + emmStatus.status);
										analyticsAgent.m_status = 0;
										//统计开关-->start
										if (AnalyticsAgent.widgetAnalytics) {
											// With the analytics switch off, the loop ends after
											// this pass. Otherwise the chosen strategy runs from
											// the next pass.
											analyticsAgent.m_strategy = Integer.valueOf(emmStatus.reportMethod);
											mIsRun = true;
										} else {
											mIsRun = false;
										}
										//统计开关-->end
									}
								}
							} catch (Exception e) {
								// Any failure while applying the response ends the loop. In
								// force-connected mode, showMAMFail() then blocks this thread
								// until the user restarts verification or exits.
								e.printStackTrace();
								AnalyticsUtility.log(e.getMessage());
								mIsRun = false;
								if (AnalyticsAgent.isForceConnected) {
									showMAMFail();
								}  else {
									LogUtils.oe("Verify Cancelled ===Error Network: ", e);
								}
							}
						} else {
							// An empty response stops the loop and asks the handler to verify
							// again. With RETRY_TIMES 3, counts 0, 1 and 2 each schedule a retry,
							// and the fourth empty response shows the failure dialog or only logs.
							mIsRun = false;
							LogUtils.i("EMM", "startReport res == " + res);
							handler.sendEmptyMessage(4);
							LogUtils.i(TAG, "retry times == " + curRetryTimes);
							if (curRetryTimes < RETRY_TIMES) {
								handler.sendEmptyMessage(uncommitted_audit);
								curRetryTimes++;
							} else {
								if (AnalyticsAgent.isForceConnected) {
									showMAMFail();
								} else {
									LogUtils.w(TAG, "Verify Cancelled ===Error Network");
								}
							}
						}
						// After verification, any error text gathered by the agent is posted to
						// the error endpoint. This token uses mCurWData.m_appkey rather than
						// AnalyticsAgent.s_appKey.
						handler.sendEmptyMessage(4);
						String stringError = analyticsAgent.getError();
						if (!TextUtils.isEmpty(stringError)) {
							url = url_error
									+ AnalyticsUtility.getSoftToken(
									m_activity, mCurWData.m_appkey, "app");
							res = AnalyticsHttpClient.sendPostData(stringError,
									url, m_activity);
							LogUtils.i("EMM", "error res == " + res);
						}
						try {
							// The wait is released by timeout or by a notify on this thread
							// object.
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					case 0:
						// The first pass uploads only the data stored earlier, without collecting
						// fresh data. Later passes collect and store, so new data stays local
						// under this strategy.
						if (!strategyStartReport) {
							LogUtils.i("AnalyticsThread", "REPORT_STRATEGY_START");
							data = getReportData();
							if (TextUtils.isEmpty(data)) {
								try {
									synchronized (this) {
										wait(INTERVAL_TIME);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								url = url_report
										+ AnalyticsUtility.getSoftToken(
										m_activity,
										AnalyticsAgent.s_appKey,
										"app");
								res = AnalyticsHttpClient.sendPostData(data, url,
										m_activity);
								// Returns the data to storage unless the server answered with
								// status "success".
								saveReportData(data, res);
								LogUtils.d("debug",
										"REPORT_STRATEGY_START res == " + res);
							}
							strategyStartReport = true;
						} else {
							data = AnalyticsUtility.collectReportData(mCurWData);
							saveReportData(data, null);
						}
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 1:
						// Each pass sends freshly collected data together with whatever was
						// stored, so stored data is resent as soon as the next pass runs.
						Log.i("AnalyticsThread", "REPORT_STRATEGY_REALTIME");
						data = AnalyticsUtility
								.collectReportData(mCurWData)
								+ getReportData();
						if (data != null && data.length() != 0) {
							url = url_report
									+ AnalyticsUtility.getSoftToken(m_activity,
									AnalyticsAgent.s_appKey, "app");
							res = AnalyticsHttpClient.sendPostData(data, url,
									m_activity);
							saveReportData(data, res);
							LogUtils.d("debug",
									"REPORT_STRATEGY_REALTIME res == " + res);
							try {
								synchronized (this) {
									wait(INTERVAL_TIME);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								synchronized (this) {
									wait(INTERVAL_TIME);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					case 2:
						// Uploads when no report time is stored or when more than 86400000 ms (one
						// day) has passed since it. For example, yesterday 10:00 to today 10:01 is
						// 86,460,000 ms, so it sends. The time is updated only on "success".
						Log.i("AnalyticsThread", "REPORT_STRATEGY_DAILY");
						data = AnalyticsUtility
								.collectReportData(mCurWData)
								+ getReportData();
						if (data != null && data.length() != 0) {
							if (time == null) {
								url = url_report
										+ AnalyticsUtility.getSoftToken(
										m_activity,
										AnalyticsAgent.s_appKey,
										"app");
								res = AnalyticsHttpClient.sendPostData(data, url,
										m_activity);
								String status = saveReportData(data, res);
								if ("success".equals(status)) {
									setReportTime();
								}
							} else {
								String newTime = AnalyticsUtility.getNowTime();
								Date oldDate = new Date(time);
								if (new Date(newTime).getTime() - oldDate.getTime() > 86400000) {
									url = url_report
											+ AnalyticsUtility
											.getSoftToken(
													m_activity,
													AnalyticsAgent.s_appKey,
													"app");
									res = AnalyticsHttpClient
											.sendPostData(data, url, m_activity);
									String status = saveReportData(data, res);
									if ("success"
											.equals(status)) {
										setReportTime();
									}
								} else {
									// Within the day, the combined data goes back to storage,
									// which getReportData() had just cleared.
									saveReportData(data);
								}

								LogUtils.d("debug",
										"REPORT_STRATEGY_DAILY res == " + res);
							}
							try {
								synchronized (this) {
									wait(INTERVAL_TIME);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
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
						Log.i("AnalyticsThread", "REPORT_STRATEGY_WIFI");
						// Sends only when the network name is "WIFI". On any other network, fresh
						// data is collected and stored until a Wi-Fi pass.
						if ("WIFI".equals(AnalyticsUtility
								.getNetName(m_activity))) {
							data = AnalyticsUtility
									.collectReportData(mCurWData)
									+ getReportData();
							if (TextUtils.isEmpty(data)) {

								try {
									synchronized (this) {
										wait(INTERVAL_TIME);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
							url = url_report
									+ AnalyticsUtility.getSoftToken(m_activity,
									AnalyticsAgent.s_appKey, "app");
							res = AnalyticsHttpClient.sendPostData(data,
									url, m_activity);
							saveReportData(data, res);
							LogUtils.d("debug", "REPORT_STRATEGY_WIFI res == " + res);
						} else {
							data = AnalyticsUtility
									.collectReportData(mCurWData);
							saveReportData(data, null);
						}
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						// Covers -2 and any unknown strategy: the loop idles until verification or
						// the handler sets a new value.
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
				}
			}
		} catch (Exception e) {
			// Any exception that escapes a branch, including an interrupt during the update wait
			// or a killProcess delay, ends the thread.
			e.printStackTrace();
			LogUtils.oe("reportThreadException", e);
		}
	}

	public void finish() {
		// The loop checks mIsRun only at the top of a pass. finish() does not notify, so a waiting
		// thread leaves when its INTERVAL_TIME wait ends.
		mIsRun = false;
		String data = AnalyticsUtility.collectReportData(mCurWData);
		saveReportData(data, null);
		m_activity = null;
		if (netAsyncTask != null) {
			netAsyncTask.cancel(true);
			netAsyncTask = null;
		}
		AnalyticsHttpClient.close();
	}

	/**
	 * Unlike the no-argument showMAMFail(), this variant does not block. "Exit" kills the process
	 * and "continue" only dismisses this dialog and the overlay. The parameter hides the
	 * m_activity field inside the method.
	 */
	public void showMAMFail(final Context m_activity) {
		handler.sendEmptyMessage(4);
		if (m_activity instanceof Activity) {
			Activity uiThread = (Activity) m_activity;
			Runnable showDialog = new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							m_activity);
					builder.setMessage(EResources.display_network_error_msg)
							.setTitle(EResources.display_network_error_title)
							.setCancelable(false)
							.setPositiveButton(EResources.display_button_exit,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) {
									Process.killProcess(Process.myPid());
								}
									}
                            )
							.setNegativeButton(EResources.display_button_contiue,
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.dismiss();
									if (progressDialog!=null) {
										progressDialog.dismiss();
									}
								}
									}).show();
				}
			};
			uiThread.runOnUiThread(showDialog);
		}
	}


	private void showDialog(final String text) {
		handler.sendEmptyMessage(4);
		// Nothing is shown once the loop has stopped. The only button kills the process, so this
		// dialog ends the app.
		if (mIsRun) {
			if (m_activity instanceof Activity) {
				Activity uiThread = (Activity) m_activity;
				Runnable showDialog = new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								m_activity);
						builder.setMessage(text)
								.setCancelable(false)
								.setPositiveButton("退出应用",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												Process.killProcess(Process
														.myPid());
												dialog.dismiss();
											}
										}).show();
					}
				};
				uiThread.runOnUiThread(showDialog);

			}
		}
	}
	// handle authentication error; blocks until the user restarts the verification
	private void showMAMFail() {
		if (m_activity instanceof Activity) {
			Activity uiThread = (Activity) m_activity;
			Runnable showDialog = new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							m_activity);
					builder.setMessage(EResources.display_mamfail_msg)
							.setTitle(EResources.display_error_title)
							.setCancelable(false)
							.setPositiveButton(EResources.display_button_exit,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            Process.killProcess(Process.myPid());
                                        }
                                    }).setNegativeButton(
                    EResources.display_button_restart,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            curRetryTimes = 0;
                            handler.sendEmptyMessage(uncommitted_audit);
                        }
                    }).show();
				}
			};
			uiThread.runOnUiThread(showDialog);
			// The loop below holds the report thread here. Only handler message 0, sent by the
			// restart button, clears isMAMRun; the exit button kills the process instead. A
			// context that is not an Activity returns at once.
			if(!isMAMRun)
			{
				isMAMRun=true;
			}
			while(isMAMRun)
			{
				try
				{
					Thread.sleep(1000);
				}catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Prompt for non-patch updates. "Update" opens a DownloadDialog that is given object to
	 * notify. The other button notifies object, waking the report thread that waits on it, and
	 * kills the process when forceUpdate is "true".
	 */
	private void showNewAppUrl(final String text, final String inUrl, final Object object, final String forceUpdate) {
		if (mIsRun) {
			if (m_activity instanceof Activity) {
				Activity uiThread = (Activity) m_activity;
				Runnable showDialog = new Runnable() {
					@Override
					public void run() {
						// A blank or whitespace-only hint falls back to a fixed prompt.
						String tex = text;
						if(tex == null || tex.trim().length() == 0){
							tex = "发现新版本,是否升级?";
						}
						String positiveButtonText = "更新";
						String negativeButtonText = "取消";
						if("true".equals(forceUpdate)){
							negativeButtonText = "退出";
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								m_activity);
						builder.setMessage(tex)
								.setTitle("提示")
								.setCancelable(false)
								.setPositiveButton(positiveButtonText,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
												DownloadDialog downloadDialog = new DownloadDialog(m_activity,inUrl,object);
												downloadDialog.show();
											}
										})
								.setNegativeButton(negativeButtonText,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
												synchronized (object) {
													object.notify();
												}
												if("true".equals(forceUpdate)){
													Process.killProcess(Process.myPid());
												}
											}
										}).show();
					}
				};
				uiThread.runOnUiThread(showDialog);
			}
		}
	}
	// checks whether the widget directory contains config.xml (needed for patch updates)
	private boolean checkWidgetUpdateFiles(){
		boolean isExistConfigFile = false;
		String widgetDir = m_activity.getFilesDir().getAbsolutePath()+File.separator+"widget";
		File file = new File(widgetDir);
		// listFiles() returns null when the widget directory is missing, which counts as no config
		// file. Only the top-level names are checked.
		File[] fileList = file.listFiles();
		try {
			if(fileList != null){
				for (int i = 0; i < fileList.length; i++) {
					if("config.xml".equals(fileList[i].getName())){
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExistConfigFile;
	}
	private void updateWidget(final EMMWidgetStatus emmStatus, final Object object){
		if(!mIsRun || TextUtils.isEmpty(emmStatus.newAppUrl)){
			return;
		}
		// The flags are parsed case-insensitively here. Three outcomes follow: a forced update
		// without confirmation downloads at once, needConfirm "true" opens a DownloadDialog, and
		// anything else starts nothing.
		final boolean forceUpdate = "true".equalsIgnoreCase(emmStatus.forceUpdate);
		final boolean needConfirm = "true".equalsIgnoreCase(emmStatus.needConfirm);
		final UpdateInfo updateInfo = new UpdateInfo();
		// Fills updateInfo from the stored progress so that a download of the same URL can resume.
		isContinue(emmStatus.newAppUrl, updateInfo);

		// A forced update on a widget the server has closed ("000") starts no download and leaves
		// the report thread free to reach the close dialog.
		if(forceUpdate && !needConfirm){
			if(AnalyticsAgent.widgetStatus && "000".equals(emmStatus.widgetStatus)){
				isWaitingForUpdate = false;
			}else{
				((Activity)m_activity).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The task is created and executed on the UI thread, as AsyncTask
						// requires. A resume passes the offset and total as extra parameters,
						// which makes doInBackground see three parameters.
						if (netAsyncTask != null) {
							netAsyncTask.cancel(true);
							netAsyncTask = null;
						}
						netAsyncTask = new MyAsyncTask(forceUpdate, needConfirm, object);
						if(updateInfo.isContinue){//继续下载
							netAsyncTask.execute(emmStatus.newAppUrl, updateInfo.downloaded, updateInfo.totalSize);
						}else{//全新下载
							netAsyncTask.execute(emmStatus.newAppUrl);
						}

					}
				});
			}
		}else if("true".equals(emmStatus.needConfirm) && m_activity instanceof Activity){
			// Button listeners are attached before the first updateUI call, and each action ends
			// by notifying object or by starting a task that will.
			Activity uiThread = (Activity) m_activity;
			Runnable showDialog = new Runnable() {
				@Override
				public void run() {
					downloadDialog = new DownloadDialog(m_activity,emmStatus.newAppUrl, object, emmStatus.pkgType, forceUpdate);
					downloadDialog.updateUI(0, emmStatus.updateHints);
					downloadDialog.setPositiveListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(netAsyncTask !=null){
								netAsyncTask.cancel(true);
								netAsyncTask = null;
							}
							// Resume state is read again at click time, so progress saved by a
							// cancelled task is picked up. updateType 0 or 2, or no resumable
							// state, restarts the download from byte zero.
							isContinue(emmStatus.newAppUrl, updateInfo);
							netAsyncTask = new MyAsyncTask(forceUpdate, needConfirm, object);
							if(downloadDialog.updateType == 0 || downloadDialog.updateType == 2||(!updateInfo.isContinue)){
								netAsyncTask.execute(emmStatus.newAppUrl);
							}else{
								netAsyncTask.execute(emmStatus.newAppUrl, updateInfo.downloaded, updateInfo.totalSize);
							}
							//更新为下载中的UI
							downloadDialog.updateUI(1, null);
						}
					});
					downloadDialog.setNegativeListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining a forced update kills the process. Otherwise the waiting
							// report thread is released to continue verification handling.
							downloadDialog.dismiss();
							if("true".equals(emmStatus.forceUpdate)){
								Process.killProcess(Process.myPid());
							}
							if(object != null){
								synchronized (object) {
									object.notify();
								}
							}
						}
					});
					downloadDialog.setCancelledListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling makes doInBackground stop and save its progress for a
							// later resume. onPostExecute is then skipped, so this listener does
							// the notify itself.
							netAsyncTask.cancel(true);
							downloadDialog.dismiss();
							synchronized (object) {
								object.notify();
							}
						}
					});
					// State 3 is used when stored progress exists; otherwise state 0 with the
					// server's hints.
					if(updateInfo.isContinue){
						downloadDialog.updateUI(3,null);
					}else{//默认为第一次更新
						downloadDialog.updateUI(0, emmStatus.updateHints);
					}

				}
			};
			uiThread.runOnUiThread(showDialog);
		}else{
			// nothing was started that would wake the report thread, so it does not wait
			isWaitingForUpdate = false;
		}
	}

	/**
	 * Resume state read from the "updateInfo" preferences. downloaded and totalSize matter only
	 * when isContinue is true.
	 */
	class UpdateInfo{
		public String url;
		public boolean isContinue = false;
		public int downloaded = 0;
		public int totalSize = 0;
	}
	// erase the current app data, keeping lib and widget directories
	private void eraseCurAppData(){
		// Deletes under three roots: the parent of the internal files directory, the parent of the
		// external files directory, and the widget path. Each call also passes that root's lib and
		// widget paths.
		String boxPath = m_activity.getFilesDir().getParent();
		String sdBoxPath = m_activity.getExternalFilesDir(null).getParent();
		String widgetonePath = mCurWData.m_widgetPath;
		Log.i(TAG, "eraseData path: " + boxPath);
		File file = new File(boxPath);
		AnalyticsUtility.deleteFile(file, boxPath, boxPath + "/lib", boxPath + "/widget");
		Log.i(TAG, "eraseData path: " + sdBoxPath);
		File sdfile = new File(sdBoxPath);
		AnalyticsUtility.deleteFile(sdfile, sdBoxPath, sdBoxPath + "/lib", sdBoxPath + "/widget");
		Log.i(TAG, "eraseData path: " + widgetonePath);
		File widgetonefile = new File(widgetonePath);
		AnalyticsUtility.deleteFile(widgetonefile, widgetonePath, widgetonePath + "/lib", widgetonePath + "/widget");

	}

	// checks whether a previous download of the same url can be resumed
	private UpdateInfo isContinue(String inUrl,UpdateInfo updateInfo) {
		if(updateInfo == null){
			updateInfo = new UpdateInfo();
		}
		SharedPreferences preferences = m_activity.getSharedPreferences("updateInfo",
                Context.MODE_PRIVATE);
		String url = preferences.getString("url", "");
		updateInfo.url = inUrl;
		// Resumable only when the stored URL equals inUrl, the file at the stored path exists, and
		// both counts are non-zero. For example, totalSize 1000 with downloaded 0 is not
		// resumable. The passed object is filled in place and returned.
		if (url.equals(inUrl)) {
			File file = new File(preferences.getString("filePath", ""));
			if (!file.exists()) {
					updateInfo.isContinue = false;
			}else{
				int totalSize = preferences.getInt("totalSize", 0);
				int downloaded = preferences.getInt("downloaded", 0);
				if (0 != totalSize && 0 != downloaded) {
					updateInfo.isContinue = true;
					updateInfo.downloaded = downloaded;
					updateInfo.totalSize = totalSize;
				}else{
					updateInfo.isContinue = false;
				}
			}

		} else {
			updateInfo.isContinue = false;
		}

		return updateInfo;
	}

	/**
	 * Saves progress under the same key set that isContinue() reads. filePath is derived from the
	 * URL exactly as the download target is, so the two always point at the same file.
	 */
	private void updateInfo(String url,int totalSize,int downloaded){
		LogUtils.o("saveUpdateInfo: "+url+" totalSize: "+totalSize+" downloaded: "+downloaded);
		SharedPreferences preferences = m_activity.getSharedPreferences("updateInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("url", url);
		editor.putInt("totalSize", totalSize);
		editor.putInt("downloaded", downloaded);
		editor.putString("filePath", getExternalCacheDir(url));
		editor.commit();
	}

	/**
	 * The target is the SD-card root plus "widgetone/down/" and everything after the URL's last
	 * "/", including any query string. For example, ".../pkg/app.zip" becomes
	 * ".../widgetone/down/app.zip". The directory is created when missing.
	 */
	private String getExternalCacheDir(String url) {
		String path = BUtility.getSdCardRootPath() + "widgetone/down/";
		File filePath = new File(path);
		if(!filePath.exists()){
			filePath.mkdirs();
		}
		path += url.substring(url.lastIndexOf("/")+1);
		return  path;
	}
	/**
	 * Downloads an update into the shared cache file, resuming with an HTTP Range header. The
	 * result is an Integer code: 0 success, 1 bad HTTP status, -1 any exception.
	 */
	class MyAsyncTask extends AsyncTask<Object, Integer, Object> {
		private static final int SUCCESS = 0;
		private static final int UNKNOWN_ERROR = -1;
		private static final int NETWORK_ERROR = 1;
		int mTotalSize = 0;
		int mDownloaded = 0;
		String url = null;
		boolean forceUpdate = true;
		boolean needConfirm = true;
		Object object;
		public MyAsyncTask(boolean forceUpdate,boolean needConfirm,Object object) {
			super();
			this.object = object;
			this.forceUpdate = forceUpdate;
			this.needConfirm = needConfirm;
		}
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			int resCode = UNKNOWN_ERROR;
			InputStream is = null;
			RandomAccessFile raf = null;
			url = (String)params[0] ;
			// Three parameters mean a resume: the byte offset and the earlier total. A single URL
			// starts at offset 0.
			if(params.length == 3){
				mDownloaded = (Integer)params[1];
				mTotalSize = (Integer)params[2];
			}
			HttpClient httpClient = null;
			try {
				HttpGet httpGet = new HttpGet(url);
                AnalyticsUtility.log("updatePatch url: "+url+" mDownloaded: "+mDownloaded+" mTotalSize:"+mTotalSize);
                // Plain http gets a fresh DefaultHttpClient, which the finally block shuts down.
                // Other schemes use the shared analytics client, which finish() closes.
                if (url != null && url.startsWith("http://")) {
					httpClient = new DefaultHttpClient();
				} else {
					httpClient = AnalyticsHttpClient
							.getAnalyticsHttpClientEx(m_activity);
				}
				HttpConnectionParams
						.setConnectionTimeout(httpClient.getParams(), 5000);
				// With mDownloaded 0 this asks for the whole file, "bytes=0-".
				httpGet.setHeader("RANGE", "bytes=" + mDownloaded + "-");
				HttpResponse response = httpClient.execute(httpGet);
				int responseCode = response.getStatusLine().getStatusCode();
                AnalyticsUtility.log("updatePatch responseCode: "+responseCode);
                // Both 200 and 206 are accepted. A missing Content-Range means the server ignored
                // the range, so writing restarts at offset 0 over the old bytes.
                if (HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_PARTIAL == responseCode) {
                    Header header = response.getFirstHeader("Content-Range");
					if (null != header) {
						LogUtils.o(header.getName() + " = "+ header.getValue());
					} else {
						mDownloaded = 0;
						LogUtils.o("Server doesn't support Resuming Broken Transfer!");
					}
					String tempPath = getExternalCacheDir(url);
					raf = new RandomAccessFile(tempPath, "rw");
					// The content length here is the remaining byte count, so the total is that
					// plus the offset. For example, resuming at 400 with 600 remaining gives 1000.
					// An unknown length (-1 or 0) disables progress tracking.
					long totalSize = response.getEntity().getContentLength();
					boolean canRecvProgress = totalSize>0;
					mTotalSize = (int) totalSize + mDownloaded;
					if(needConfirm){
						downloadDialog.setMax(mTotalSize);
					}
					AnalyticsUtility.log("updatePatch mTotalSize: "+mTotalSize);
					is = response.getEntity().getContent();
					long downloaded = mDownloaded;
					byte buffer[] = new byte[4096];
					int actulSize;
					// Mode "rw" keeps the existing bytes, so seeking to the offset appends after
					// what was already downloaded.
					raf.seek(downloaded);
					while (!isCancelled() && ((actulSize = is.read(buffer)) != -1) && !isCancelled()) {
						raf.write(buffer, 0, actulSize);
						if(canRecvProgress){
							downloaded += actulSize;
							mDownloaded = (int)downloaded;
							onProgressUpdate(mDownloaded);
						}
					}
                    AnalyticsUtility.log("updatePatch downloaded: "+downloaded);
                    // The stream reached its end without cancellation, so the download is
                    // complete. On cancellation the reached offset is saved so isContinue() can
                    // resume it later.
                    if(!isCancelled()){//download completed
						resCode = SUCCESS;
					}else{//update info
						updateInfo(url, mTotalSize, mDownloaded);
					}
				} else {
					resCode = NETWORK_ERROR;
				}
			}catch (Exception e) {
				e.printStackTrace();
				LogUtils.oe("updatePatchPkg",e);
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
			}finally {
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(raf != null){
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Only the client created in this method is shut down. The shared client stays
				// open for other requests.
				if(httpClient != null && url.startsWith("http://")){//a client of its own
					httpClient.getConnectionManager().shutdown();
				}
			}
			return resCode;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if(needConfirm){
				downloadDialog.setProgress(values[0]);
			}
		}

		@Override
		protected void onCancelled(Object result) {
			// Called instead of onPostExecute after cancel(). Progress was already saved in
			// doInBackground.
			if(result != null && isCancelled()){//user cancelled download
				LogUtils.o("on user cancelled download patch");
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result != null) {
				// Records the final counts for this URL, whether the download succeeded or failed.
				updateInfo(url, mTotalSize, mDownloaded);
				if(isCancelled()){//user cancelled download
					LogUtils.o("user cancelled download patch");
				}else{
					try {
						int res = (Integer)result;
						if(res == SUCCESS){
							if(needConfirm){
								downloadDialog.dismiss();
							}
							//wake up the waiting report thread
							if(object != null){
								synchronized (object) {
									object.notify();
								}
							}
							LogUtils.o("download patch completed");
							Toast.makeText(m_activity, "更新完成，请重启应用！",Toast.LENGTH_LONG).show();
							String updateResultString = new JSONStringer().object().key("status").value("ok")
									.key("msg").value("").key("forceUpdate").value(forceUpdate)
									.key("needConfirm").value(needConfirm).endObject().toString();
							//update result callback code is 20
							analyticsAgent.getEUExEMMInstance().cbHandler.send2Callback(updateResultString,20);
						}else{
							// Failure with a dialog leaves the retry or cancel choice to the user,
							// and the dialog's listeners notify the report thread later.
							if(needConfirm){
								downloadDialog.updateUI(2, null);
							}else if(object != null){
								//no dialog to retry or cancel from: wake the waiting report thread
								synchronized (object) {
									object.notify();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.oe("UpdateWidgetAsyncTask",e);
					}
				}
			}
		}
	}
	/**
	 * Stored under "reportTime" in the "app" preferences. The daily strategy compares it with the
	 * current time.
	 */
	private void setReportTime() {
		SharedPreferences preferences = m_activity.getSharedPreferences("app",
                Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("reportTime", AnalyticsUtility.getNowTime());
		editor.commit();
	}

	/**
	 * Returns null when no report time is stored, which makes the daily strategy upload on its
	 * next pass.
	 */
	private String getReportTime() {
		SharedPreferences preferences = m_activity.getSharedPreferences("app",
                Context.MODE_PRIVATE);
		return preferences.getString("reportTime", null);
	}

	/**
	 * Appends to the pending data without a separator. Null or empty data leaves the store
	 * unchanged.
	 */
	private void saveReportData(String data) {
		if (!TextUtils.isEmpty(data)) {
			SharedPreferences preferences = m_activity.getSharedPreferences(
                    "app", Context.MODE_PRIVATE);
			String oldData = preferences.getString("reportData", "");
			SharedPreferences.Editor editor = preferences.edit();
			LogUtils.d("debug", "oldData + data == " + oldData + data);
			editor.putString("reportData", oldData + data);
			editor.commit();
		}
	}

	/**
	 * Returns the server's status, or null. The data is kept for a later resend when the response
	 * is empty, is not JSON, has no "status" (getString throws), or has any status but "success".
	 * For example, {"status":"fail"} returns "fail" and stores the data.
	 */
	private String saveReportData(String data, String res) {
		String status = null;
		if (res != null && res.length() > 0) {
			try {
				JSONObject object = new JSONObject(res);
				status = object.getString("status");
				if (!"success".equals(status)) {
					saveReportData(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				saveReportData(data);
			}
		} else {
			saveReportData(data);
		}
		return status;
	}

	/**
	 * Drains the store: the data is returned and cleared at once, so a failed upload must go back
	 * through saveReportData(). Returns "" when nothing is pending.
	 */
	private String getReportData() {
		SharedPreferences preferences = m_activity.getSharedPreferences("app",
                Context.MODE_PRIVATE);
		String data = preferences.getString("reportData", "");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("reportData", "");
		editor.commit();
		return data;
	}

	/**
	 * The dialog is built once and reused on later calls. It inflates views, so it runs on the UI
	 * thread, which the handler ensures for message 0.
	 */
	public void initProgressDialog(){
		LogUtils.i(TAG, "initProgressDialog");
		if(dialogShow&&dialogStatus){
			String showText = EUExUtil.getString("plugin_emm_progressbar_hint");
			if (progressDialog==null) {
				LayoutInflater inflater = LayoutInflater.from(m_activity);
				View view = inflater.inflate(EUExUtil.getResLayoutID("plugin_emm_shieldlayer_layout"), null);
				TextView text = (TextView) view.findViewById(EUExUtil.getResIdID("mam_progress_dialog_text"));
				text.setText(showText);
				System.out.println("initProgressDialog===============");
				progressDialog = new MyDialog(m_activity);
				progressDialog.setContentView(view);
				Window dialogWindow = progressDialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				// 0.8 alpha lets the screen behind show through the shield overlay.
				lp.alpha = (float) 0.8;
				dialogWindow.setAttributes(lp);
				progressDialog.setCancelable(true);
			}
			progressDialog.show();
		}else{
			LogUtils.i(TAG, "closeProgressDialog");
		}
	}
}
