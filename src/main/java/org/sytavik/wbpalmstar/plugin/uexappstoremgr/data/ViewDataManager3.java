/*
 * Loads app-store lists and app details over HTTP, starts downloads or opens widgets, installs
 * downloaded archives, and runs the version-update flow. Network loads run in AsyncTasks behind a
 * loading dialog and hand their result to the caller's callback on the UI thread. launch starts an
 * AppDownTask that is registered in AppTaskList; when it completes, type-2 beans go to the system
 * installer and other beans go to unzip, which extracts the archive, writes the bean to AppBeanDao
 * and reports through EUExAppStoreMgr.cbLoadWidget. checkUpdate parses startup info for the bean
 * of the last launch and either downloads silently through update or shows a dialog whose confirm
 * button re-enters launch with the new URL. Callers usually reach the manager through getInstance,
 * and its fields mAppBean, type and strategyId carry state between these calls.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.AppStoreMainActivity;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.AppsListAdapter;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreHttpClient;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.EmmStartUpInfo;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.AppStoreDialog;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.DialogView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.HeaderGridView;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class ViewDataManager3 {
	
	/**
	 * Static, so the static detail loader and every instance share it. Only the three-argument
	 * getInstance assigns it, and it does so on every call, so HTTP calls made before that call
	 * send null.
	 */
	static WWidgetData mWgtData;
	
	private static final String TAG = "ViewDataManager3";
	private static final boolean DEBUG = true;
	/**
	 * Created lazily by either getInstance. Later calls return it unchanged, so the context and
	 * task list given on the first call are the ones kept.
	 */
	private static ViewDataManager3 sInstance;
    Context mContext;
    /**
     * Registry of download tasks. launch adds each new AppDownTask before executing it, and the
     * task removes itself on completion or cancel. The grid-based launch scans it to attach a grid
     * position.
     */
    AppTaskList mAppTaskList;
    /**
     * A single toast reused for every message. Callers change its text with setText before show,
     * so a newer message replaces one still on screen.
     */
    Toast mToast;
    /**
     * Last type passed to launch; checkUpdate forwards it to showUpdateDialog.
     */
    private int type;
    /**
     * Download started by update. With type 1, launch reads its status and does not open the
     * widget while it is not FINISHED.
     */
    AppDownTask updateDownTask;
    /**
     * checkUpdate sets this when a new version is reported, and the strategy reports send it. The
     * completion report's onPostExecute resets it to empty; while it is empty, no completion
     * report is sent.
     */
    String strategyId = ""; // 策略返回的id
    
	/**
	 * Bean of the most recent launch call. checkUpdate and its silent path act on this bean, so
	 * launch must have run for the intended app before checkUpdate.
	 */
	private AppBean mAppBean;
	
	public AppBean getAppBean() {
        return mAppBean;
    }


    private LinkedList<AsyncTask<Void, Void, Object>> unzipTaskList = new LinkedList<AsyncTask<Void, Void, Object>>();

    public ViewDataManager3(Context context, AppTaskList appTaskList) {
        this.mContext = context;
        mAppTaskList = appTaskList;
        mToast = Toast.makeText(mContext, "网络不给力", Toast.LENGTH_SHORT);
        EUExUtil.init(mContext);
    }
    
    /**
     * Replaces the shared widget data on every call, even when the instance already exists.
     */
    public static ViewDataManager3 getInstance(Context context, AppTaskList appTaskList, WWidgetData widgetData) {
    	if(sInstance == null) {
    		sInstance = new ViewDataManager3(context,appTaskList);
    	}
    	mWgtData = widgetData;
    	return sInstance;
    }

    /**
     * Leaves mWgtData unchanged, so widget data must have come from the three-argument overload.
     */
    public static ViewDataManager3 getInstance(Context context, AppTaskList appTaskList) {
        if (sInstance == null) sInstance = new ViewDataManager3(context,appTaskList);
        return sInstance;
    }
    
    /**
     * Carries the three lists delivered together to AppStoreDataCallback. mcmTitleList stays null
     * when the MCM titles are not requested.
     */
    public static class AppStoreData{
    	public List<AppBean> appList;
    	public List<AppBean> adList;
    	public List<AppBean> mcmTitleList;
    	
    	public AppStoreData(List<AppBean> appList,List<AppBean> adList,List<AppBean> mcmTitleList){
    		this.appList = appList;
    		this.adList = adList;
    		this.mcmTitleList = mcmTitleList;
    	}
    }
    
    public interface AppStoreDataCallback{
    	public void callBackAllRes(AppStoreData data);
    }
    
    public interface AppDetailDataCallback{
    	public void callBackRes(AppBean appBean);
    }
    
    /**
     * 加载我的应用列表数据
     * @param dataCallback
     * @param requestUrl
     * @param isMCMExist 是否加载暖心点击小标题
     */
    public void performAsyncLoadMyAppListDataAction(final AppStoreDataCallback dataCallback,final String requestUrl,final boolean isMCMExist){
    	// When offline, the callback receives null at once and no task is started.
    	if(false == NetworkUtils.isOnline(mContext)){
    		dataCallback.callBackAllRes(null);
    		mToast.show();
    	}else {
			// The loading dialog is shown on the UI thread in onPreExecute. Up to three GET
			// requests then run one after another on the worker thread.
			AsyncTask<Object, Void, AppStoreData> dataTask = new AsyncTask<Object, Void, AppStoreData>() {

				Dialog progressDialog = null;

				@Override
				protected void onPreExecute() {
					progressDialog = DialogView.showLoadingDialog(mContext,
							"加载应用列表...");
					progressDialog.show();
				}

				@Override
				protected AppStoreData doInBackground(Object... params) {
					// 拿到所有数据的汇总
					AppStoreData result = null;
					// Connectivity is checked again on the worker thread. If the connection is
					// gone, result stays null and the callback gets null in onPostExecute.
					if (false == NetworkUtils.isOnline(mContext)) {
						LogUtils.i(TAG, "No Network!");
					} else {
						// 拿到我的应用列表
						String responseJson = AppStoreHttpClient
								.sendHttpRequestByGet(requestUrl, mContext,
										mWgtData);
						List<AppBean> appList = AppStoreDataParser
								.parseAppListWithKey(
										"appList",
										responseJson);

						// 根据需要拿取暖心点击小标题
						List<AppBean> mcmTitle = null;
						if (isMCMExist) {
							// The MCM title and ad requests append the soft token to a base URL.
							// The app list request uses the caller's requestUrl exactly as given.
							String mcmTitleRequestUrl = AppStoreHttpClient.getUrlMcmAd()
									+ AppStoreUtils.getSoftToken(mContext);
							String mcmTitleJson = AppStoreHttpClient
									.sendHttpRequestByGet(mcmTitleRequestUrl,
											mContext, mWgtData);
							mcmTitle = AppStoreDataParser
									.parseMCMDocumentInfoJsonArray(mcmTitleJson);
						}

						
						// 拿取首页广告列表
						String adRequestUrl = AppStoreHttpClient.getUrlAdList() + AppStoreUtils.getSoftToken(mContext);
						String adJson = AppStoreHttpClient.sendHttpRequestByGet(adRequestUrl, mContext, mWgtData) ;
						List<AppBean> ads = AppStoreDataParser.parseAdJsonArray(adJson);
						// Bundled even when isMCMExist is false, in which case the title list is
						// null.
						result = new AppStoreData(appList, ads, mcmTitle);
					}
					return result;
				}

				// On cancel, the callback gets null in place of a result, so the caller also hears
				// back on the cancel path.
				protected void onCancelled() {
					super.onCancelled();
					if (isCancelled()) {
						dataCallback.callBackAllRes(null);
					}
				}

				// Dismisses the loading dialog, then forwards the data, which is null when the
				// worker found no network.
				protected void onPostExecute(AppStoreData data) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					dataCallback.callBackAllRes(data);
				};
			};
			dataTask.execute();
		}
    }
    
    /**
     * 加载应用详情数据
     * @param context
     * @param dataCallback
     * @param appId
     */
    static public void performLoadAppDetailDataAction(final Context context,final AppDetailDataCallback dataCallback,final String appId){
    	// Static, so it builds its own toast. When offline, only the toast shows and dataCallback
    	// is not called.
    	final Toast toast = Toast.makeText(context, "网络不给力", Toast.LENGTH_SHORT);

    	if(false == NetworkUtils.isOnline(context)){
    		toast.show();
    	}else {
			AsyncTask<Object, Void, AppBean> getDetailTask = new AsyncTask<Object, Void, AppBean>() {

				Dialog progressDialog = null;

				@Override
				protected void onPreExecute() {
					progressDialog = DialogView.showLoadingDialog(context,
							"加载应用详情...");
					progressDialog.show();
				}

				@Override
				protected AppBean doInBackground(Object... params) {
					AppBean result = null;

					if (false == NetworkUtils.isOnline(context)) {
						LogUtils.i(TAG, "No Network!");
					} else {
						// Uses the static mWgtData, so the value from the last three-argument
						// getInstance call applies.
						String jsonStr = AppUtils.getAppDetail(appId, context,mWgtData);
						result = AppStoreDataParser.parseAppBeanWithKey(
								"appDetail", jsonStr);
					}
					return result;
				}

				// A cancelled request shows a toast and does not call the callback.
				protected void onCancelled() {
					super.onCancelled();
					if (isCancelled()) {
						Toast.makeText(context, "取消请求", Toast.LENGTH_SHORT).show();
					}
				}

				protected void onPostExecute(AppBean appBean) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// A null bean, for example from the offline check on the worker, shows an
					// error toast and skips the callback. Callers therefore only receive non-null
					// beans.
					if (appBean == null) {
						Toast.makeText(context, "网络数据异常", Toast.LENGTH_SHORT)
								.show();
					} else {
						dataCallback.callBackRes(appBean);
					}
				};
			};
			getDetailTask.execute();
		}
    }
    
	/** 与服务器数据同步*/
    public List<AppBean> syncLocalListWithServer(List<AppBean> localApps, List<AppBean> serverApps){
    	
    	// A null or empty server list returns the local list as is, which may itself be null.
    	if (serverApps == null || serverApps.size() == 0) return localApps;
    	
    	if(localApps != null && localApps.size() != 0){
    		
    		int count = serverApps.size();//服务器列表
    		for (int i = 0; i < count; i++) {
    			AppBean serverApp = serverApps.get(i);
    			
    			// indexOf pairs entries through AppBean.equals. Example: local [A(state 4, path
    			// p)] and server [A, B]. Server A takes state 4, path p and A's current version, B
    			// keeps its server values, and [A, B] is returned. Local-only entries are dropped.
    			int index = localApps.indexOf(serverApp);//本地列表
    			if(index >= 0){
    				//同步本地状态
    				serverApp.setState(localApps.get(index).getState());
    				serverApp.setInstallPath(localApps.get(index).getInstallPath());
    				serverApp.setCurVersion(localApps.get(index).getCurVersion());
    			}
			}
    	}
    	return serverApps;
    }
    
    /**
     * 下载或者是打开混合应用
     * @param appBean
     * @param context
     * @param type:0表示下载，1表示打开
     * @param pakType 系统分发安装包类型(新版本)
     */
    public void launch(final AppBean appBean, final Context context,int type,final boolean isUpdate,final String pakType) {
    	// Both are stored before anything else, so checkUpdate and the dialog listeners see this
    	// bean and type even if no task is started below.
    	mAppBean = appBean;
    	this.type = type;


        switch (type) {
        case 0:
            
            // For a download while offline, the toast shows and the switch breaks, so no task
            // starts and the stored state is unchanged.
            if(false == NetworkUtils.isOnline(mContext)){
                mToast.setText("网络不给力");
                mToast.show();
                break;
            }else
                new AppBeanDao(mContext).updateAppState(appBean.getId(), 2, null);

        // When online, case 0 writes state 2 and then, with no break, falls through into this
        // branch to start the download. Any other type comes here directly.
        default:
            
            // Allows one task per appId. If a download for this appId is already running, the call
            // only logs.
            if (AppStoreMainActivity.isDownloadRunning(appBean.getAppId())) {
                LogUtils.o(LogUtils.getLineInfo() + "update downloadTask is Running: " + appBean.getAppId());
            } else {
                AppDownTask appDownTask = new AppDownTask(appBean, context) {
                    @Override
                    protected Object doInBackground(Object... params) {
                        Object result = null;

                        switch (type) {

                        case 0:
                            String downloadUrl = appBean.getDownloadUrl();
                            // The install report is sent before the download only when
                            // AppDownLoadDb.isInstallReport approves this URL.
                            if (AppDownLoadDb
                                    .isInstallReport(ViewDataManager3.this.mContext,downloadUrl)) {
                                String reportResult = AppUtils.appInstallReport(appBean, ViewDataManager3.this.mContext,mWgtData);
                                System.out.println("=====Widget,Native安装（下载）上报===== : " + reportResult);
                            }
                            // The File returned by AppDownTask's download, or null, becomes the
                            // result passed to handleOnCompleted.
                            result = super.doInBackground(downloadUrl, "0",pakType);
                            break;
                        case 1://open widget

                            //如果更新的任务在进行中，不打开
                            if (DEBUG) {
                                if (updateDownTask != null) {
                                    System.out.println("=========update downTask status:   " + updateDownTask.getStatus());
                                }
                            }

                            // While an update download from update() is not FINISHED, the widget
                            // is not opened and result stays null.
                            if (updateDownTask != null && AsyncTask.Status.FINISHED != updateDownTask.getStatus()) {
                                result = null;
                            } else {
                                EUExAppStoreMgr.cbLoadWidget(1, appBean);
                            }

                            break;
                        }
                        return result;
                    }

                    public void handleOnCanceled(MyAsyncTask asyTask) {
                        super.handleOnCanceled(asyTask);
                        mAppTaskList.removeTask(this);
                        System.out.println("lll ===========cancel " + this.getStatus());

                    }

                    public void handleOnCompleted(MyAsyncTask asyTask, Object result) {
                        super.handleOnCompleted(asyTask, result);

                        mAppTaskList.removeTask(this);
                        System.out.println(LogUtils.getLineInfo() + "lll ===========complete " + this.getStatus());

                        // Beans of type 2 hand the downloaded file to the system installer through
                        // AppUtils.installApp. All other beans go through unzip below.
                        if (2 == appBean.getType()) {

                            if (result instanceof File) {
                                File file = (File) result;

                                // On a file: state 1 is written, the installer is launched, the
                                // file path is saved for the bean id, and the grid progress is
                                // removed. A non-null result that is not a File changes nothing.
                                if (file != null && file.exists()) {
                                    new AppBeanDao(ViewDataManager3.this.mContext).updateAppState(appBean.getId(), 1, null);
                                    AppUtils.installApp(ViewDataManager3.this.mContext, file);
                                    CommonUtility.saveApkPath(ViewDataManager3.this.mContext, appBean.getId(), file.getAbsolutePath());
                                    CommonUtility.removeProgress(ViewDataManager3.this.mContext, appBean);//删除下载进度条
                                }
                            } else if (null == result) {
                                mToast.setText("下载失败");
                                mToast.show();
                                new AppBeanDao(ViewDataManager3.this.mContext).updateAppState(appBean.getId(), 0, null);
                                if (AppStoreMainActivity.getInstance() != null) {// 收起网格上的进度圈
                                    AppStoreMainActivity.getInstance().refreshLocalAppData();
                                }
                            }

                        } else {
                            // Only type 0 is handled here. An open (type 1) completes with no
                            // further action.
                            switch (type) {
                            case 0:
                                // On failure: a toast shows, cbLoadWidget(0) reports the error,
                                // and the stored state resets to 0.
                                if (null == result) {
                                    mToast.setText("下载失败");
                                    mToast.show();

                                    EUExAppStoreMgr.cbLoadWidget(0, appBean);
                                    new AppBeanDao(ViewDataManager3.this.mContext).updateAppState(appBean.getId(), 0, null);
                                } else {//download complete
                                    if (result instanceof File) {
                                        // The completion report is sent only while a strategy id
                                        // from checkUpdate is pending. The id is cleared once the
                                        // report returns, so later downloads do not report against
                                        // it.
                                        if (!TextUtils.isEmpty(strategyId)) {// 安装策略
                                            // 下载完成上报
                                            AsyncTask<Void, Void, Object> asyncTask = new AsyncTask<Void, Void, Object>() {

                                                protected Object doInBackground(Void... arg0) {
                                                    return AppStoreHttpClient.updateStrategyReportDownLoadCompleted(ViewDataManager3.this.mContext, appBean, strategyId);
                                                }

                                                protected void onPostExecute(Object result) {
                                                    strategyId = "";// 清除策略id
                                                    LogUtils.logDebug(DEBUG, "updateStrategyReport appId:" + appBean.getAppId() + " result:" + (String) result);
                                                }

                                            };
                                            asyncTask.execute();
                                        }
                                        File file = (File) result;
                                        // State 1 is recorded before extraction; unzip moves the
                                        // bean to state 4 on success.
                                        new AppBeanDao(ViewDataManager3.this.mContext).updateAppState(appBean.getId(), 1, null);
                                        unzip(file.getAbsolutePath(), type, appBean, isUpdate);
                                    }
                                }
                                break;
                            }
                        }

                    }
                };

                // The task is added before execute, so the grid-based launch finds it as soon as
                // this method returns.
                mAppTaskList.addTask(appDownTask);
                appDownTask.execute();
            }

            break;
        }
    }
    
    /** 检查软件新版本并更新应用状态*/
    public void checkUpdate(String checkResJson, boolean isCheckAppStatus) {
        
        // 拿到升级策略的json，进行相应的操作
        if (!(TextUtils.isEmpty(checkResJson) || checkResJson.equals("{}"))) {
            try {
                // Any exception from parsing or from the steps below is printed and swallowed.
                // This line is reached only when the JSON is non-empty and not "{}".
                EmmStartUpInfo mEmmStartUpInfo = AppStoreDataParser
                        .parseEmmStartUpInfo(checkResJson);
                boolean isPatchUpdate = false;
                boolean isSoftUpdate = mEmmStartUpInfo.isNewVersion();
                if (isSoftUpdate) {// 新版本更新弹出对话框，点击更新按钮的时候再进行上报
                    // Kept for the reports sent on the silent path, on dialog confirmation, and
                    // after the download completes.
                    strategyId = mEmmStartUpInfo.getStrategyId();
                }
                // The silent path: when no confirmation is needed, the update is forced, and a new
                // version exists, the code reports and then downloads without a dialog.
                if (!mEmmStartUpInfo.getNeedConfirm()
                        && mEmmStartUpInfo.getForceUpdate() && isSoftUpdate
                        || (!isSoftUpdate && !mEmmStartUpInfo.getNeedConfirm() && isPatchUpdate)) {// 不需要弹框提示的强制更新，软件或者补丁进行安装策略提醒
                    AsyncTask<Void, Object, Object> asyncTask = new AsyncTask<Void, Object, Object>() {

                        protected Object doInBackground(Void... arg0) {
                            // widget静默上报（下载）
                            return AppStoreHttpClient
                                    .updateStrategyReportBeforeDownLoad(
                                            mContext, mAppBean, strategyId);
                        }

                        protected void onPostExecute(Object result) {
                            String response = (String) result;
                            boolean isDownLoad = true;
                            try {
                                // A non-empty reply whose status is not "ok" shows the over-limit
                                // dialog and cancels the download. An empty reply, or one that is
                                // not valid JSON, leaves isDownLoad true. Example: {"status":"ok"}
                                // downloads, and {"status":"fail"} shows the dialog.
                                if (!TextUtils.isEmpty(response)
                                        && !"ok".equals(new JSONObject(
                                                response).optString("status"))) {//超额提醒
                                    AppStoreDialog.showBeyondUpdateCountDialog(mContext);

                                    isDownLoad = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // update is given type 0, the only type its completion handler acts
                            // on.
                            if (isDownLoad)
                                update(mAppBean,
                                        0,
                                        mEmmStartUpInfo);
                        }

                    };
                    asyncTask.execute();
                }

                // When confirmation is needed, the status check runs later through the dialog's
                // dismiss listener. Otherwise it runs here when isCheckAppStatus is set.
                if (mEmmStartUpInfo.getNeedConfirm()) {
                    //用户确认下载
                    showUpdateDialog(false, isPatchUpdate, mAppBean, type,
                            mEmmStartUpInfo, isCheckAppStatus);
                    
                } else if (isCheckAppStatus)
                    AppUtils.checkAppStatus(mContext, mAppBean,
                            mEmmStartUpInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /** 显示更新提示*/
    private void showUpdateDialog(boolean cancel, boolean patchUpgrade,
            final AppBean appBean, int type,
            final EmmStartUpInfo mEmmStartUpInfo, final boolean isCheckAppStatus) {

        // Both button handlers dismiss the dialog first. The dismiss listener set below therefore
        // runs the app status check after either choice when isCheckAppStatus is true.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("更新提示");
        String msg = mEmmStartUpInfo.getUpdateHints();
        // An empty hint falls back to a string resource chosen by patchUpgrade and looked up by
        // name through EUExUtil.
        if (TextUtils.isEmpty(msg)) {
            String key;
            if (patchUpgrade) {
                key = "plugin_app_market_update_patch_default_msg";// 补丁文件更新
            } else {
                key = "plugin_app_market_update_file_default_msg";
            }
            msg = mContext.getString(EUExUtil.getResStringID(key));
        }
        builder.setMessage(msg);

        builder.setPositiveButton("更新", new PositiveListener(appBean,
                mContext, type, mEmmStartUpInfo));

        // For an optional update, the negative button only broadcasts a cancel. For a forced
        // update it also closes the widget.
        if (!mEmmStartUpInfo.getForceUpdate()) {
            builder.setNegativeButton("取消", new NegativeListener(appBean,
                    false));
        } else {// 如果是强制更新
            builder.setNegativeButton("退出", new NegativeListener(appBean,
                    true));
        }
        AlertDialog dialog = builder.create();
        // With cancel false, as checkUpdate passes it, touching outside the dialog does not close
        // it.
        dialog.setCanceledOnTouchOutside(cancel);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isCheckAppStatus) {
                    AppUtils.checkAppStatus(mContext, appBean, mEmmStartUpInfo);
                }
            }
        });
        dialog.show();
    }

    /**
     * Reads the new URL and package type when the dialog is built. The type argument is not
     * stored.
     */
    class PositiveListener implements DialogInterface.OnClickListener {
        private AppBean appBean;
        /**
         * Shadows the manager's mContext, so inside this class mContext is the context given to
         * the constructor.
         */
        private Context mContext;
        private String updateUrl;
        private String pkgType;

        
        public PositiveListener(AppBean bean, Context mContext, int type,EmmStartUpInfo mEmmStartUpInfo) {
            this.mContext = mContext;
            appBean = bean;
            updateUrl = mEmmStartUpInfo.getNewAppUrl();
            pkgType = mEmmStartUpInfo.getPkgType();
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            // widget静默上报（下载）
            AsyncTask<Void, Object, Object> asyncTask = new AsyncTask<Void, Object, Object>() {

                // The report sends the manager's mAppBean and strategyId. The broadcast and
                // relaunch below use this listener's appBean.
                protected Object doInBackground(Void... arg0) {
                    return AppStoreHttpClient
                            .updateStrategyReportBeforeDownLoad(mContext,
                                    mAppBean, strategyId);
                }

                protected void onPostExecute(Object result) {
                    String response = (String) result;
                    boolean isDownLoad = true;
                    try {
                        // Same rule as the silent path: a non-empty reply without status "ok"
                        // stops the download, and anything else lets it proceed.
                        if (!TextUtils.isEmpty(response)
                                && !"ok".equals(new JSONObject(response)
                                        .optString("status"))) {//超额提醒
                            AppStoreDialog.showBeyondUpdateCountDialog(mContext);

                            isDownLoad = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (isDownLoad) {

                        // The acknowledgement is sent only to this app's package through
                        // setPackage.
                        Intent intentUpdateResult = new Intent(
                                "org.sytavik.emm.widgetupdate.event.ack.action");
                        intentUpdateResult.putExtra("appId",
                                appBean.getWgtAppId());
                        intentUpdateResult.putExtra("type",
                                "doUpdateWithConfirm");
                        intentUpdateResult.setPackage(mContext
                                .getPackageName());
                        mContext.sendBroadcast(intentUpdateResult);

                        // The widget is closed first. The bean is then switched to the new URL
                        // with state 0, saved, and relaunched as a type 0 download with isUpdate
                        // true, so a successful unzip reports cbLoadWidget(2).
                        finishWidget(appBean.getAppId());
                        appBean.setDownloadUrl(updateUrl);
                        appBean.setState(0);
                        new AppBeanDao(mContext).updateAppState(appBean.getId(),  0, appBean.getInstallPath());
                        launch(appBean, mContext,
                                0, true,pkgType);

                    }
                }

            };
            asyncTask.execute();

        }
    }

    class NegativeListener implements DialogInterface.OnClickListener {
        private AppBean appBean;
        private boolean isForceUpdate;

        public NegativeListener(AppBean bean, boolean forceUpdate) {
            appBean = bean;
            isForceUpdate = forceUpdate;
        }

        /**
         * Broadcasts "updateCancelled" on either button label. The widget is closed only for a
         * forced update.
         */
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intentUpdateCancelled = new Intent("org.sytavik.emm.widgetupdate.event.ack.action");
            intentUpdateCancelled.putExtra("appId", appBean.getWgtAppId());
            intentUpdateCancelled.putExtra("type", "updateCancelled");
            intentUpdateCancelled.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intentUpdateCancelled);
            if (isForceUpdate) {
                finishWidget(appBean.getAppId());
            }
        }
    }
    
    /**
     * Does nothing when EUExAppStoreMgr.sInstance is null.
     */
    private void finishWidget(String appId) { // 关闭widget
        if (EUExAppStoreMgr.sInstance != null)
            EUExAppStoreMgr.sInstance.cbToFinishWidget(appId);
    }
    
    /**
     * Checks the SD card and free space, then extracts the archive in the background into
     * AppStoreConstant.WIDGET_SAVE_PATH and records the result. onPostExecute deletes the archive
     * and reports through cbLoadWidget.
     */
    public void unzip(final String filePath, final int type,
            final AppBean appBean, final boolean isUpdate) {

        if (!CommonUtility.isExistSdcard()) {
            mToast.setText("内存卡不存在");
            mToast.show();
        } else {
            // The value from getSDFreeSize is multiplied by 1024*1024 to compare with the file
            // length in bytes. For example, 50 gives 52,428,800, so a 60,000,000-byte archive
            // stops here with the storage toast.
            long sdFree = CommonUtility.getSDFreeSize() * 1024L * 1024L;
            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                long fileSize = new File(filePath).length();
                if (sdFree < fileSize) {
                    mToast.setText("存储空间不足!");
                    mToast.show();
                    return;
                }
            }

            // A missing or empty path only logs a warning, and no callback is made.
            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                AsyncTask<Void, Void, String> unzipTask = new AsyncTask<Void, Void, String>() {

                    Dialog dialog;

                    @Override
                    protected void onPreExecute() {
                        dialog = DialogView.showLoadingDialog(mContext,
                                "正在安装, 请稍候...");
                        dialog.show();
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        // 解压
                        FileInputStream is;
                        String widgetPath = null;
                        try {
                            is = new FileInputStream(new File(filePath));
                            // An empty returned path, or one that does not exist, makes the task
                            // return null, and onPostExecute reports that as a failure.
                            widgetPath = CommonUtility.unzip(is,
                                    AppStoreConstant.WIDGET_SAVE_PATH, null);
                            if (TextUtils.isEmpty(widgetPath)
                                    || !new File(widgetPath).exists()) {
                                LogUtils.w(TAG, "unzip failed");
                                return null;
                            }
                            // The path is joined directly to "config.xml", so it must end with a
                            // separator. For example, ".../abc/" becomes ".../abc/config.xml".
                            String configFile = new StringBuilder(widgetPath)
                                    .append("config.xml").toString();
                            String versionName = AppUtils
                                    .getWidgetLocalVersion(configFile);
                            // The version from config.xml, state 4 and the install path are set on
                            // the bean before the database writes below read them.
                            appBean.setInstallVersion(versionName);
                            appBean.setState(4);
                            appBean.setInstallPath(widgetPath);
                            System.out.println("==========path : " + filePath);

                            // delete file from DB
                            deleteUpdateFromDb(appBean.getDownloadUrl());

                            // Type 0 inserts the bean and then writes its state, version and
                            // new-app state 3. Type 1 updates the version, removes the pending
                            // update and sets new-app state 3 without inserting.
                            switch (type) {
                            case 0:
                                new AppBeanDao(mContext).addAppBean(appBean);
                                new AppBeanDao(mContext).updateAppState(
                                        appBean.getId(), appBean.getState(),
                                        appBean.getInstallPath());
                                new AppBeanDao(mContext).updateAppVer(
                                        appBean.getAppId(), versionName,
                                        widgetPath);
                                new AppBeanDao(mContext).updateNewAppState(
                                        appBean.getAppId(),
                                        3);
                                break;
                            case 1:
                                System.out.println("============Version: "
                                        + appBean.getInstallVersion());

                                new AppBeanDao(mContext).updateAppVer(
                                        appBean.getAppId(), versionName,
                                        widgetPath);
                                new AppBeanDao(mContext).deleteUpdate(appBean);
                                new AppBeanDao(mContext).updateNewAppState(
                                        appBean.getAppId(),
                                        3);
                                break;

                            }

                        } catch (FileNotFoundException e) {
                            // The stream fails to open before widgetPath is assigned, so null is
                            // returned and reported as a failure.
                            e.printStackTrace();
                        }

                        return widgetPath;

                    }

                    @Override
                    protected void onPostExecute(String result) {

                        // delete temp file
                        new File(filePath).delete(); // 删除原文件
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // For type 0: null reports 0, and success reports 2 when isUpdate is true,
                        // otherwise 1. For type 1 a null result only logs, so no callback is made.
                        switch (type) {
                        case 0:
                            if (result == null) {
                                LogUtils.e(TAG,
                                        "TYPE_DOWNLOAD unZip error: " + result);
                                EUExAppStoreMgr.cbLoadWidget(
                                        0, appBean);
                            } else if (isUpdate) {
                                EUExAppStoreMgr.cbLoadWidget(
                                        2, appBean);
                            } else {
                                EUExAppStoreMgr.cbLoadWidget(
                                        1, appBean);

                            }

                            break;
                        case 1:
                            if (result == null) {
                                LogUtils.e(TAG,
                                        "TYPE_OPEN unZip error: " + result);
                            } else {
                                if (isUpdate) {
                                    EUExAppStoreMgr.cbLoadWidget(
                                            2, appBean);
                                } else {
                                    EUExAppStoreMgr.cbLoadWidget(
                                            1,
                                            appBean);
                                }


                            }

                            break;

                        }

                    }
                };
                unzipTask.execute();
            } else {
                LogUtils.w(TAG, "unzip filePath is invalid");
            }
        }
    }

    void addTask(AsyncTask<Void, Void, Object> asyTask) {
        unzipTaskList.add(asyTask);
    }

    /**
     * Downloads the new version named in EmmStartUpInfo after an install report. The task is held
     * in updateDownTask, not in mAppTaskList, so launch with type 1 can check it. The call is
     * skipped while a download for the same appId runs.
     */
    private void update(AppBean appBean, int type, EmmStartUpInfo mEmmStartUpInfo) {
        if (AppStoreMainActivity.isDownloadRunning(appBean.getAppId())) {
            LogUtils.o(LogUtils.getLineInfo() + "update downloadTask is Running: " + appBean.getAppId());
        } else {
            updateDownTask = new AppDownTask(appBean, mContext) {
                @Override
                protected Object doInBackground(Object... params) {
                    String reportResult = AppUtils.appInstallReport(appBean, ViewDataManager3.this.mContext,mWgtData);
                    System.out.println("=====Widget补丁包安装（下载）上报===== : " + reportResult);

                    // Passes "1" as the second argument, where launch passes "0", and no package
                    // type.
                    return super.doInBackground(mEmmStartUpInfo.getNewAppUrl(), "1");
                }

                public void handleOnCompleted(MyAsyncTask asyTask, Object result) {
                    // Only non-null File results with type 0 reach unzip, and they always go with
                    // isUpdate true.
                    if (result != null) {
                        switch (type) {

                        case 0://update complete

                            if ((result instanceof File)) {
                                File appFile = (File) result;
                                unzip(appFile.getAbsolutePath(), type, appBean, true);
                            }
                            break;
                        }
                    }

                }

                public void handleOnCanceled(MyAsyncTask asyTask) {
                    super.handleOnCanceled(asyTask);
                }

            };
            updateDownTask.execute();
        }
    }

    /**
     * Returns {filePath, fileSize} from the first Downloader row for url, or null when no row
     * matches. String.valueOf queries a null url as the text "null" instead of failing.
     */
    public String[] getFilePathFromDownload(Context context, String url) {
        String[] result = null;
        SQLiteDatabase db = AppDownLoadDbHelper.getInstance(context).getReadableDatabase();
        String sql = "SELECT * FROM Downloader WHERE url=?";
        System.out.println("ViewDataManager3 =========== sql====  " + sql);
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(url)});

        if (c != null && c.getCount() > 0) {
            // moveToNext from before the first row lands on the first row; any further rows are
            // ignored.
            c.moveToNext();
            String path = c.getString(c.getColumnIndex("filePath"));
            String fileSize = c.getString(c.getColumnIndex("fileSize"));
            result = new String[]{path, fileSize};
        }
        if (c != null) {
            c.close();
        }

        return result;
    }


    /**
     * Synchronized on the manager, so this method and getDownFileFromDb do not run at once. The
     * database is closed after each call, and errors are printed.
     */
    public synchronized void deleteUpdateFromDb(String url) {
        SQLiteDatabase db = AppDownLoadDbHelper.getDB(mContext);
        try {
            String sql = "DELETE FROM Downloader WHERE url=?";
            db.execSQL(sql, new Object[]{String.valueOf(url)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns null when no row matches or the query throws. The cursor and database are closed in
     * finally either way.
     */
    public synchronized String getDownFileFromDb(String url) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String path = null;
        try {
            db = AppDownLoadDbHelper.getDB(mContext);
            String sql = "SELECT * FROM Downloader WHERE url=?";
            c = db.rawQuery(sql, new String[]{String.valueOf(url)});
            if (c.getCount() > 0) {
                c.moveToNext();
                path = c.getString(c.getColumnIndex("filePath"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }

        return path;
    }

    /** type 0 下载，1 打开或更新；position 是应用在网格适配器中的位置，可以为 -1；下载开始时显示该应用的进度圈 */
    public void launch(AppBean bean, GridView grid, int type, int position, Button button) {
        // launch runs first with isUpdate false and no package type, and it registers its task
        // synchronously, so the loop below can find it. Each task with this bean's id gets the
        // grid position. For a download with a real position, that cell is reset to 0 percent.
        launch(bean, mContext, type, false, null);
        for (int i = 0; i < mAppTaskList.size(); i++) {
            AppDownTask task = mAppTaskList.getTask(i);
            if (bean.getId().equals(task.getTaskId())) {
                task.position = position;
                if (0 == type && position > -1) {
                    getAdapter(grid).updateViewProgress(position, 0, false, false);
                }
            }
        }
    }

    /** type 0 新安装，1 更新（调用者已把新版本设在 bean 上）；解压（安装）时收起进度圈。button 可以为 null，这里不使用 */
    public void unzip(String filePath, int type, AppBean bean, GridView grid, int position, Button button) {
        // A position of -1 skips the grid. Otherwise progress is set to 100 before extraction
        // begins.
        if (position > -1) {
            getAdapter(grid).updateViewProgress(position, 100, false, false);
        }
        // isUpdate is derived from type. Type 1 gives true, so success reports cbLoadWidget(2).
        // Type 0 gives false, so success reports cbLoadWidget(1).
        unzip(filePath, type, bean, 1 == type);
    }

    /**
     * The cast requires a HeaderGridView wrapping an AppsListAdapter; any other grid throws
     * ClassCastException.
     */
    private static AppsListAdapter getAdapter(GridView grid) {
        return (AppsListAdapter) ((HeaderGridView) grid).getWrapedAdapter();
    }
}
