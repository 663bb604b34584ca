/*
 * Shows a paged list of store apps fetched over HTTP, with pull-down refresh and pull-up
 * load-more. onCreate finishes the activity when there is no soft token; otherwise it builds the
 * base search URL and starts the first load. Each of the three loaders keeps its own AsyncTask
 * field, so a second request of the same kind is ignored while one runs. All three save the last
 * item's indexId as the cursor for the next page. The adapter takes each row's button label from
 * AppBeanDao, and a button click either installs from a complete local file or starts work through
 * ViewDataManager3 and the AppStoreMainActivity grid.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.base.cache.ImageLoaderManager;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppStoreDataParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager3;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreHttpClient;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppStoreOption;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.DialogView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.HeaderGridView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.XListView;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AppListActivity extends Activity {

	public static final String TAG = "AppListActivity";
	private Context mContext;
	private AppListViewAdapter adapter;
	private XListView list;
	private WWidgetData mWgtData;
	/**
	 * Non-null while the first-load task runs and set back to null in its onPostExecute;
	 * performAsyncLoadAppListAction does nothing while it is set.
	 */
	private AsyncTask<Void, Void, ArrayList<AppBean>> asyncTask = null;
	/**
	 * Guards refreshData the same way: a pull-down made while this task runs is dropped.
	 */
	private AsyncTask<Void, Void, ArrayList<AppBean>> asyncTaskPullDown = null;
	/**
	 * Guards loadMoreData the same way as the pull-down field.
	 */
	private AsyncTask<Void, Void, ArrayList<AppBean>> asyncTaskPullUp = null;
	/**
	 * indexId of the last item in the most recent non-empty result; onLoadMore sends it as the
	 * page cursor.
	 */
	private String indexIdDown;
	/**
	 * Search-list URL with the soft token and a page size of 10; the listener adds the action and
	 * cursor parameters.
	 */
	private String baseUrl;
	private EUExAppStoreMgr mEUExAppStoreMgr;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("plugin_cmappstore_app_category_listview"));
		mContext = this;
		setmEUExAppStoreMgr(EUExAppStoreMgr.sInstance);
		mWgtData = getIntent().getParcelableExtra("currentWidgetData");
		String softToken = AppStoreUtils.getSoftToken(this);
		// A null or empty token ends the activity at once, so the list, baseUrl and first load are
		// never set up.
		if (softToken == null || softToken.length() == 0) {
			Toast.makeText(this, "softToken为空!", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			list = (XListView) findViewById(EUExUtil.getResIdID("listView"));
			list.setPullLoadEnable(true);
			list.setPullRefreshEnable(true);
			list.setXListViewListener(new ListViewIXListViewListener(list));
			// The refresh time is shown as hours and minutes, e.g. 14:05.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String time = sdf.format(new java.util.Date());
			list.setRefreshTime(time);
			findViewById(EUExUtil.getResIdID("title")).setVisibility(View.GONE);
			baseUrl = AppStoreHttpClient.getUrlSearchList() + softToken + "&pageSize=" + 10;
	
			// On a new instance the adapter is still null, so the first page always loads here.
			if (adapter == null) {
				performAsyncLoadAppListAction(baseUrl);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding the rows reads each app's state from AppBeanDao again, so install changes made
		// on other screens show up on return.
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * @Description : 异步请求应用列表
	 */
	public void performAsyncLoadAppListAction(final String url) {
		// When offline it returns before any task or loading dialog is created.
		if (!NetworkUtils.isOnline(mContext)) {
			Toast.makeText(mContext, "网络故障", Toast.LENGTH_SHORT).show();
			return;
		}
		if (null == asyncTask) {
			asyncTask = new AsyncTask<Void, Void, ArrayList<AppBean>>() {
				Dialog progressDialog = null;

				@Override
				protected void onPreExecute() {
					progressDialog = DialogView.showLoadingDialog(mContext, "加载应用列表...");
					progressDialog.show();
				}

				@Override
				protected ArrayList<AppBean> doInBackground(Void... params) {

					String response = AppStoreHttpClient.sendHttpRequestByGet(
							url, mContext,mWgtData);
					ArrayList<AppBean> categoryApps = AppStoreDataParser
							.parseAppListWithKey("appList", response);

					// Network loss, a null parse and an empty list all give null, and
					// onPostExecute shows "no data" for each of them.
					if (!NetworkUtils.isOnline(mContext)
							|| null == categoryApps || 0 == categoryApps.size()) {
						return null;
					}

					return categoryApps;
				}

				@Override
				protected void onPostExecute(final ArrayList<AppBean> result) {
					// Clearing the field lets a later call start a new first-load task.
					if (isCancelled()) {
						asyncTask = null;
						return;
					}
					if (null != progressDialog) {
						progressDialog.dismiss();
					}
					if (null == result || 0 == result.size()) {
						Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT)
								.show();
						asyncTask = null;
						return;
					} else {
						try {
							// The last item's indexId becomes the load-more cursor; for a full
							// page of 10 that is item 9.
							indexIdDown = result.get(result.size() - 1).getIndexId();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// onPostExecute already runs on the UI thread, so runOnUiThread runs the
						// Runnable at once. When an adapter already exists, this result only moves
						// the cursor.
						if (null == adapter) {

							((Activity) mContext).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (null!=adapter) {
										adapter.reload(result);
									} else {
										adapter = new AppListViewAdapter(mContext, result);
										list.setAdapter(adapter);
									}
								}
							});
						}
						asyncTask = null;
					}
				}
			};
			asyncTask.execute();
		}
	}
	
	/**
	 * Pull-down refresh: requests the URL with action=up, replaces all rows with the result, stops
	 * the refresh animation and stamps the refresh time. An empty or null result keeps the old
	 * rows and only stops the animation.
	 */
	public void refreshData(final XListView listView,final String url){
		if (!NetworkUtils.isOnline(mContext)) {
			Toast.makeText(mContext, "网络故障", Toast.LENGTH_SHORT).show();
			listView.stopRefresh();
			return;
		}
		if(null == asyncTaskPullDown){
			asyncTaskPullDown = new AsyncTask<Void, Void, ArrayList<AppBean>>() {
				@Override
				protected ArrayList<AppBean> doInBackground(Void... params) {
					String response = AppStoreHttpClient.sendHttpRequestByGet(url,mContext,mWgtData);
					return AppStoreDataParser.parseAppListWithKey("appList",response);
				}
				@Override
				protected void onPostExecute(final ArrayList<AppBean> result) {
					if (isCancelled()) {
						asyncTaskPullDown = null;
						return;
					}
					// Called from the UI thread, so the Runnable finishes before the field is
					// cleared below.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(null == result || result.size() == 0){
								listView.stopRefresh();
								asyncTaskPullDown = null;
							}else{
								// The cursor is reset to the end of the refreshed page, so the
								// next load-more follows it.
								indexIdDown = result.get(result.size()-1).getIndexId();
								if(null!=adapter){
									adapter.reload(result);
								}else{
									adapter = new AppListViewAdapter(mContext, result);
									listView.setAdapter(adapter);
								}
								listView.stopRefresh();
								SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
								String time = sdf.format(new java.util.Date());
								listView.setRefreshTime(time);
							}
						}
					});
					asyncTaskPullDown = null;
				}
			};
			asyncTaskPullDown.execute();
		}

	}
	
	/**
	 * Pull-up load-more: requests the next page after indexIdDown and appends it to the adapter.
	 * An empty result stops the footer animation and shows a "no more data" toast.
	 */
	public void loadMoreData(final XListView listView,final String url){
		if (!NetworkUtils.isOnline(mContext)) {
			Toast.makeText(mContext, "网络故障", Toast.LENGTH_SHORT).show();
			listView.stopLoadMore();
			return;
		}
		if(null == asyncTaskPullUp){
			asyncTaskPullUp = new AsyncTask<Void, Void, ArrayList<AppBean>>() {
				@Override
				protected ArrayList<AppBean> doInBackground(Void... params) {
					String response = AppStoreHttpClient.sendHttpRequestByGet(url,mContext,mWgtData);
					return AppStoreDataParser.parseAppListWithKey("appList",response);
				}
	
				@Override
				protected void onPostExecute(final ArrayList<AppBean> result) {
					if (isCancelled()) {
						asyncTaskPullUp = null;
						return;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(null == result || result.size() == 0){
								listView.stopLoadMore();
								Toast.makeText(mContext, "没有更多数据", Toast.LENGTH_SHORT).show();
								asyncTaskPullUp = null;
							}else{
								// Moving the cursor to the new last item makes each load-more ask
								// for the page after the previous one.
								indexIdDown = result.get(result.size()-1).getIndexId();
								if(null != adapter){
									adapter.addList(result);
								}else{
									adapter = new AppListViewAdapter(mContext, result);
									listView.setAdapter(adapter);
								}
								listView.stopLoadMore();
							}
						}
					});
					asyncTaskPullUp = null;
				}
			};
			asyncTaskPullUp.execute();
		}
	}
	
	/**
	 * Maps the list's two pull gestures onto refreshData and loadMoreData, using baseUrl as it is
	 * when the gesture happens.
	 */
	class ListViewIXListViewListener implements XListView.IXListViewListener{
		XListView mListView;
		public ListViewIXListViewListener(XListView listView) {
			mListView = listView;
		}
		@Override
		public void onRefresh() {
			String urlPullDown = baseUrl + "&action=up";
			refreshData(mListView, urlPullDown);
		}

		@Override
		public void onLoadMore() {
			// E.g. baseUrl + "&action=down&indexId=" + the current indexIdDown value.
			String urlPullUp = baseUrl + "&action=down" + "&indexId="+ indexIdDown;
			loadMoreData(mListView,urlPullUp);
		}
	}

	/**
	 * Holds the rows in order; reload replaces them for a refresh and addList appends them for
	 * load-more, and both redraw the list.
	 */
	class AppListViewAdapter extends BaseAdapter {
		private LinkedList<AppBean> apps = new LinkedList<AppBean>();
		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * One holder field serves all rows; getView sets it again on every call before use.
		 */
		private ListViewHolder holder = null;
		private ImageLoaderManager loaderManager;
		private Drawable defaultItemBg;
		private ResoureFinder finder;

		public AppListViewAdapter(Context con, ArrayList<AppBean> result) {
			mContext = con;
			mInflater = LayoutInflater.from(mContext);
			// A null or empty result gives an adapter with zero rows.
			if (null != result && result.size() > 0) {
				for (AppBean appBean : result) {
					apps.add(appBean);
				}
			}
			finder = ResoureFinder.getInstance(mContext);
			defaultItemBg = finder.getDrawable("plugin_cmappstore_icon_bg");
			loaderManager = ImageLoaderManager.initImageLoaderManager(mContext);
		}
		
		/**
		 * A null list leaves the rows as they are and does not redraw.
		 */
		public void addList(List<AppBean> more) {
			if (more != null) {
				for (AppBean app : more) {
					apps.addLast(app);
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * The rows are cleared first, so a null result leaves the list empty.
		 */
		public void reload(ArrayList<AppBean> result) {
			apps.clear();
			if (result != null) {
				for (AppBean app : result) {
					apps.addLast(app);
				}
			}
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the positions, so they change when rows are replaced.
			return position;
		}

		/**
		 * Reuses a recycled row through the holder kept in its tag, then fills in name, download
		 * count and rating, and sets the button label from the app type and its stored record.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				holder = new ListViewHolder();
				convertView = mInflater.inflate(EUExUtil.getResLayoutID("plugin_cmappstore_app_category_listview_item"), null);
				holder.appIcon = (ImageView) convertView.findViewById(EUExUtil.getResIdID("imageView"));
				holder.appName = (TextView) convertView.findViewById(EUExUtil.getResIdID("appName"));
				holder.appSize = (TextView) convertView.findViewById(EUExUtil.getResIdID("appSize"));
				holder.appScore = (RatingBar) convertView.findViewById(EUExUtil.getResIdID("appScore"));
				holder.downloadState = (Button) convertView.findViewById(EUExUtil.getResIdID("downloadState"));
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			AppBean app = apps.get(position);
			holder.appName.setText(app.getAppName());
			holder.appSize.setText(app.getDownloadNum() + " 次下载");
			// The rating stays 0 when startLevel is null or not a number, since the parse
			// exception is caught.
			float startLevel = 0;
			try {
				startLevel = Float.parseFloat(app.getStartLevel());
			} catch (Exception e) {
				e.printStackTrace();
			}
			holder.appScore.setRating(startLevel);
			
			String sid = app.getAppId();
			// The click listener is set before the label, so it is attached whatever state the
			// button shows.
			holder.downloadState.setOnClickListener(new AddAppListener(app));
			// Type 1 looks only at whether a stored record exists. Types 2 and 3 read the stored
			// state: 4 with newApp other than 2 is installed and not clickable, 4 with newApp 2 is
			// waiting for an update, 2 is downloading, and anything else is not installed.
			switch (app.getType()) {
			case 1:
				if (null != new AppBeanDao(mContext).getApp(sid)) {
					holder.downloadState.setText("已安装");
					holder.downloadState.setClickable(false);
				}else {
					holder.downloadState.setText("未安装");
				}
				break;
			case 2:
				if (null != new AppBeanDao(mContext).getApp(sid) && new AppBeanDao(mContext).getApp(sid).getState() == 4) {
					if(new AppBeanDao(mContext).getApp(sid).getNewApp() != 2){
						holder.downloadState.setText("已安装");
						holder.downloadState.setClickable(false);
					}else{
						holder.downloadState.setText("待更新");
					}
				} else if ((null != new AppBeanDao(mContext).getApp(sid) && new AppBeanDao(mContext).getApp(sid).getState() == 2)) {
					holder.downloadState.setText("下载中");
					holder.downloadState.setClickable(true);
				} else {
					holder.downloadState.setText("未安装");
					holder.downloadState.setClickable(true);
				}
				break;
			case 3:
				if (null != new AppBeanDao(mContext).getApp(sid) && new AppBeanDao(mContext).getApp(sid).getState() == 4) {
					if(new AppBeanDao(mContext).getApp(sid).getNewApp() != 2){
						holder.downloadState.setText("已安装");
						holder.downloadState.setClickable(false);
					}else{
						holder.downloadState.setText("待更新");
						holder.downloadState.setClickable(true);
					}
				} else if ((null != new AppBeanDao(mContext).getApp(sid) && new AppBeanDao(mContext).getApp(sid).getState() == 2)) {
					holder.downloadState.setText("下载中");
					holder.downloadState.setClickable(true);
				} else {
					holder.downloadState.setText("未安装");
					holder.downloadState.setClickable(true);
				}
				break;
			default:
				break;
			}
			
			// The icon loads in the background, with the default background drawable shown until
			// it arrives.
			String url = app.getIconLoc();
			CommonUtility.asyncLoadImage(holder.appIcon, url, defaultItemBg, loaderManager);
			// A click on the row opens the app's details; only the button starts a download or
			// install.
			convertView.setOnClickListener(new AppListener(app));
			return convertView;
		}

		/**
		 * @Description : 跳转到应用详情页的监听事件
		 */
		class AppListener implements View.OnClickListener {
			AppBean appBean;

			public AppListener(AppBean appBean) {
				this.appBean = appBean;
			}

			@Override
			public void onClick(View v) {
				// When the option to show all views in the web is off, a native screen opens:
				// AppInfoActivity gets the bean as an extra, and AppDetailsActivity gets it inside
				// a bundle under "appBeanBundel". When the option is on, the click goes to the
				// plugin instance, if one is set.
				if(!AppStoreOption.getIsShowAllViewsInWeb()){
					Intent intent;
					if(AppStoreOption.getIsShowDiscuss()){
						intent = new Intent(mContext, AppInfoActivity.class);
						intent.putExtra("appBean", appBean);
						intent.putExtra("currentWidgetData", mWgtData);
					}else{
						intent = new Intent(mContext, AppDetailsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("appBean", appBean);
						intent.putExtra("appBeanBundel", bundle);
						intent.putExtra("currentWidgetData", mWgtData);
					}
					mContext.startActivity(intent);
				}else if(null != mEUExAppStoreMgr){
					mEUExAppStoreMgr.onAppDetialClick(appBean);
				}
			}
		}

		/**
		 * Adds the app to AppBeanDao if it is absent. It then installs from a complete local file
		 * when one exists, or else starts a download through ViewDataManager3.
		 */
		class AddAppListener implements View.OnClickListener {
			AppBean appBean;

			public AddAppListener(AppBean appBean) {
				this.appBean = appBean;
			}

			@Override
			public void onClick(View v) {
				// Needs the AppStoreMainActivity instance, whose grid adapter gives the position
				// passed to ViewDataManager3.
				HeaderGridView gridView = AppStoreMainActivity.getInstance()
						.getmMyAppListGridView();
				Button appState = (Button) v;
				//添加应用列表
				String appId = appBean.getAppId();
				// The state is read from the list item before appBean is swapped for the stored
				// record below.
				int oldState = appBean.getState();
				// An app with no record is stored under "app_list" and read back, so the steps
				// below use the stored copy.
				if (null == new AppBeanDao(mContext).getApp(appId)) {
					new AppBeanDao(mContext).addApp("app_list", appBean);
					appBean = new AppBeanDao(mContext).getApp(appId);
				} else {
					appBean = new AppBeanDao(mContext).getApp(appId);
				}
				if (AppListViewAdapter.this.apps.size() < 1) {
					AddAppActivity addAppActivity = (AddAppActivity) mContext;
					addAppActivity.setEmpty();
				}
				// Type 1 apps only redraw their label here; no download or install starts.
				if (appBean.getType() == 1) {
					AppListViewAdapter.this.notifyDataSetChanged();
					return;
				}
				AppTaskList appsTaskList = AppStoreMainActivity
						.getAppsTaskList();
				// From here on the app's getId value, not getAppId, is the key for the task list
				// and state lookups.
				String sid = appBean.getId();
				// The main screen's local data is refreshed before the app's grid position is
				// looked up.
				AppStoreMainActivity.getInstance().refreshLocalAppData();
				AppsListAdapter appsListAdapter = (AppsListAdapter) gridView
						.getWrapedAdapter();
				final int position = appsListAdapter.getItemPosition(appBean);
				ViewDataManager3 viewDataManager = AppStoreMainActivity
						.getViewDataManager();
				switch (appBean.getType()) {
				case 2:
					// State stays 0 when there is no stored record under sid.
					int state = 0;
					if (null != new AppBeanDao(mContext).getApp(sid)) {
						state = new AppBeanDao(mContext).getApp(sid).getState();
					}
					// The package is present but not stored as state 4, nor was it state 4 at click
					// time. The install is recorded and reported instead of downloading again.
					if (AppUtils.isNativeAppInstalled(mContext,appBean.getPackageName())
							&& 4 != state && oldState != 4) {
						new AppBeanDao(mContext).updateAppState(appBean.getId(),
								4, null);
						AppListViewAdapter.this.notifyDataSetChanged();
						AppUtils.appInstallReport(appBean, mContext,mWgtData);
						break;
					}
					// A running task for this app ends the click without redrawing either list.
					if (appsTaskList.isExistTask(sid,mContext)) {
						return;
					}
					// The download record gives a file path and its expected size. The file is
					// installed only if it exists and its length matches, e.g. a recorded "2048"
					// and a 2048-byte file; any other case starts a download.
					String apkPath[] = viewDataManager.getFilePathFromDownload(mContext, appBean.getDownloadUrl());
					if (apkPath != null) {
						String fileLoc = apkPath[0];
						String fileSize = apkPath[1];
						if (!TextUtils.isEmpty(fileLoc)
								&& !TextUtils.isEmpty(fileSize)) {
							int size = Integer.parseInt(fileSize);
							File apk = new File(fileLoc);
							if (apk.exists()	&& apk.length() == size) {
								AppUtils.installApp(mContext, apk);
								CommonUtility.saveApkPath(mContext,	appBean.getId(),apk.getAbsolutePath());
								CommonUtility.removeProgress(mContext, appBean);
								AppListViewAdapter.this.notifyDataSetChanged();
								return;
							}
						}
					}
					// Mode 0 here and in the type 3 fresh-install path; the update path below
					// passes 1.
					viewDataManager.launch(appBean, gridView, 0, position, appState);
					break;
				case 3:
					// Same rule as type 2: a running task for this app ends the click.
					if (appsTaskList.isExistTask(sid, mContext)) {
						return;
					}
					// an installed widget goes through the update path
					if (4 == appBean.getState() || 1 == appBean.getState()) {
						if (AppUtils.isWidgetInstalled(appBean.getAppId())) {
							String[] s = new AppBeanDao(mContext).getUpdate(appBean);
							if (s != null) {
								String updateFileLoc = s[0];
								String updateVer = s[1];
								if (!TextUtils.isEmpty(updateFileLoc)
										&& updateFileLoc.endsWith(".zip")
										&& !TextUtils.isEmpty(updateVer)) {
									if (new File(updateFileLoc).exists()) {
										appBean.setCurVersion(updateVer);
										viewDataManager
												.unzip(updateFileLoc,1,
														appBean, gridView,position, appState);
										AppListViewAdapter.this.notifyDataSetChanged();
										return;
									} else {
										new AppBeanDao(mContext).deleteUpdate(appBean);
									}
								}
							}
							viewDataManager.launch(appBean, gridView,
									1, position,
									appState);
							break;
						}
					}
					// Not installed: a complete downloaded package is unzipped in mode 0;
					// otherwise a fresh download starts.
					String apkPath2[] = viewDataManager.getFilePathFromDownload(
							mContext, appBean.getDownloadUrl());
					if (apkPath2 != null) {
						String fileLoc = apkPath2[0];
						String fileSize = apkPath2[1];
						if (!TextUtils.isEmpty(fileLoc)	&& !TextUtils.isEmpty(fileSize)) {
							int size = Integer.parseInt(fileSize);
							File apk = new File(fileLoc);
							if (apk.exists() && apk.length() == size) {
								viewDataManager.unzip(fileLoc,
										0, appBean,	gridView, position,appState);
								AppListViewAdapter.this.notifyDataSetChanged();
								return;
							}
						}
					}
					viewDataManager.launch(appBean, gridView, 0, position,
							appState);
					break;
				
				default:
					break;
				}
				// Only the paths that reach a break redraw both the grid and this list; the early
				// returns above skip the grid.
				appsListAdapter.notifyDataSetChanged();
				AppListViewAdapter.this.notifyDataSetChanged();
			}
		}

		/**
		 * Caches a row's child views so a recycled row needs no new findViewById lookups.
		 */
		private class ListViewHolder {
			public ImageView appIcon;
			public TextView appName;
			public RatingBar appScore;
			public TextView appSize;
			public Button downloadState;
		}
	}

	/**
	 * onCreate passes the plugin's static instance; AppListener uses it only when the web-view
	 * option is on.
	 */
	public void setmEUExAppStoreMgr(EUExAppStoreMgr mEUExAppStoreMgr) {
		this.mEUExAppStoreMgr = mEUExAppStoreMgr;
	}
}
