/*
 * Runs the app store's search screen, with a keyword box, an optional category filter fetched from
 * the server, and a result list. onCreate wires the views to this activity's own listeners, builds
 * the search URL from the soft token and fills the list from the last raw result cached in shared
 * preferences. Submitting through the keyboard or the cancel/search label calls searchResult,
 * which fetches and parses on an AsyncTask, caches the response and reloads the adapter. The field
 * type is shared: the category grid sets it, the gray overlay clears it, and searchResult reads
 * it. Row buttons hand apps to the main activity's task list and ViewDataManager3.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * One instance serves as the editor-action, focus, text and click listener for its own views, so
 * onClick tells its sources apart by comparing view identity.
 */
public class AppSearchActivity extends Activity implements OnEditorActionListener, 
OnFocusChangeListener, TextWatcher, OnClickListener{
	public static final String TAG = "AppSearchActivity";
	private TextView cancel;
	/**
	 * url is the search base with the soft token appended, and searchResult adds its parameters to
	 * it starting with "&". Both fields stay null when the token is missing, because onCreate
	 * finishes early.
	 */
	private String url = null,categoryUrl;
	private ImageView imageCategory;
	private RelativeLayout categoryList;
	private TextView category;
	private GridView categoryGrid;
	private TextView delete;
	private TextView gray;
	private EditText editText;
	private AppSearchListViewAdapter adapter;
	private ListView listView;
	//搜索条中的分类
	private String type=null;
	/**
	 * Always the activity itself, which is why the async callbacks can cast it back to Activity.
	 */
	private Context mContext;
	/**
	 * Rebuilt on every searchResult call and read later by that call's background task, so a newer
	 * search overwrites the URL.
	 */
	private String myUrl;
	private FilterAdapter filterAdapter;
	private View titleLayout;
	private WWidgetData mWgtData;
	//主页前辍
	public static final String MAIN_PREFS = "main_prefs";
	/**
	 * A key inside the MAIN_PREFS file, not a file name of its own.
	 */
	public static final String SEARCH_RESULT_PREFS = "search_result_prefs";
	/**
	 * Only set and returned through the accessors at the end of the class; nothing else here reads
	 * it.
	 */
	private EUExAppStoreMgr mEUExAppStoreMgr ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("plugin_cmappstore_app_search"));
		mWgtData = getIntent().getParcelableExtra("currentWidgetData");
		titleLayout = findViewById(EUExUtil.getResIdID("search_input_layout"));
		// A positive header height recorded by the main screen overrides this layout's own height,
		// so both screens' title bars match.
		if(AppStoreMainActivity.TITLE_HEIGHT > 0){
			ViewGroup.LayoutParams lp = titleLayout.getLayoutParams();
			lp.height = AppStoreMainActivity.TITLE_HEIGHT;
			titleLayout.setLayoutParams(lp);
		} 

		mContext = this;
		cancel=(TextView) findViewById(EUExUtil.getResIdID("cancel"));
		imageCategory = (ImageView) findViewById(EUExUtil.getResIdID("imageCategory"));
		categoryList = (RelativeLayout) findViewById(EUExUtil.getResIdID("categoryList"));
		category = (TextView) findViewById(EUExUtil.getResIdID("category"));
		editText = (EditText) findViewById(EUExUtil.getResIdID("editText"));
		categoryGrid = (GridView) findViewById(EUExUtil.getResIdID("categoryGrid"));
		delete = (TextView) findViewById(EUExUtil.getResIdID("login_code_del_imageView"));
		gray= (TextView) findViewById(EUExUtil.getResIdID("gray"));
		gray.setOnClickListener(this);
		listView=(ListView) findViewById(EUExUtil.getResIdID("listView"));
		editText.setOnEditorActionListener(this);
		editText.setOnFocusChangeListener(this);
		editText.addTextChangedListener(this);
		editText.setHint("请输入关键词");
		category.setTextSize(15);
		editText.setTextSize(15);
		cancel.setOnClickListener(this);
		imageCategory.setOnClickListener(this);
		delete.setOnClickListener(this);;
		String softToken = AppStoreUtils.getSoftToken(this);
		// With no token the screen toasts and finishes, skipping the rest of setup. The adapter
		// then stays null, which is why onResume checks it.
		if (softToken == null  || softToken.length() == 0){
				Toast.makeText(this, "softToken为空!", Toast.LENGTH_SHORT).show();
				finish();
		} else{
		categoryUrl = AppStoreHttpClient.getUrlCategoryList();
		url = AppStoreHttpClient.getUrlSearchList() + softToken;
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		// The keyboard request runs 800 ms later on the timer's thread. The timer cancels itself
		// after its single run so that thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
		    public void run()
		    {
		    InputMethodManager inputManager =
		        (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.showSoftInput(editText, 0);
		    timer.cancel();
		    }
		}, 800);
		//加载搜索结果缓存数据
	    String resultCache = readSharePreferFile(SEARCH_RESULT_PREFS);
		// Nothing cached yields the default "" from readSharePreferFile. The adapter copies
		// whatever list the parser returns and accepts null or empty.
		List<AppBean> appBeanCache = AppStoreDataParser.parseAppListWithKey("appList", resultCache);
		adapter = new AppSearchListViewAdapter(this, appBeanCache);
		listView.setAdapter(adapter);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding rows re-reads each app's install state from AppBeanDao in getView, so changes
		// made on other screens show on return.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 异步加载分类列表数据
	 */
	public void performAsyncLoadAppListAction() {
		// 检测联网状态
		if (NetworkUtils.isOnline(mContext)) {
			// This load runs only when online; offline the call does nothing and the list stays
			// hidden.
			new AsyncTask<Object, Void, List<AppBean>>() {
				Dialog progressDialog = null;
				@Override
				protected void onPreExecute() {
					progressDialog = DialogView.showLoadingDialog(mContext, "加载分类列表...");
					progressDialog.show();
				}

				@Override
				protected List<AppBean> doInBackground(Object... params) {
					String response = AppStoreHttpClient.sendHttpRequestByGet(categoryUrl, mContext, mWgtData);
					// Categories come back as AppBean entries under "appTypeList"; each entry's
					// appName is the label shown and sent as the filter.
					return AppStoreDataParser.parseAppListWithKey("appTypeList", response);
				}

				@Override
				protected void onPostExecute(final List<AppBean> result) {
					// A cancelled task returns before touching the dialog or views.
					if (isCancelled()) 
						return;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (result == null || result.size() == 0) {
						Toast.makeText(mContext,"没有数据",Toast.LENGTH_SHORT).show();
					}else{
						((Activity)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								categoryList.setVisibility(View.VISIBLE);
								filterAdapter = new FilterAdapter(mContext, result);
								categoryGrid.setAdapter(filterAdapter);
								categoryGrid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int pos,
											long id) {
										// pos indexes the same list given to FilterAdapter. type
										// first holds the raw name for the label, then its
										// URL-encoded form for searchResult. If encoding throws,
										// the raw name stays.
										type = result.get(pos).getAppName();
										categoryList.setVisibility(View.GONE);
										imageCategory.setImageResource(EUExUtil.getResDrawableID("plugin_cmappstore_app_category"));
										category.setText(type);
										try {
											type = URLEncoder.encode(type, "UTF-8");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									}
								});
							}
						});
					}
				}
			}.execute();
		} 
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handle = false;
		// Accepts the keyboard's search action and IME_NULL, which an Enter key sends. Returning
		// true consumes the event, even when the empty-input toast is shown.
		if(actionId == EditorInfo.IME_ACTION_SEARCH||actionId==EditorInfo.IME_NULL)
		{
			if(editText.getText() ==null || TextUtils.isEmpty(editText.getText().toString().trim())){
				Toast.makeText(this, "请输入搜索条件！", Toast.LENGTH_SHORT).show();
				handle = true;
			}else{
				searchResult(editText.getText().toString().trim());
				handle = true;
			}
		}
		return handle;
	}

	/**
	 * The keyword is passed in before hideSoftKeyboard clears the box, so clearing does not affect
	 * it. Offline, no request is made and no message is shown.
	 */
	public void searchResult(String keyWords){
		hideSoftKeyboard(this, editText);
			if (NetworkUtils.isOnline(mContext)) {
			myUrl = null;
			try {
				// Encoded as UTF-8 form data, so "a b" becomes "a+b".
				keyWords = URLEncoder.encode(keyWords, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Example: category "tools" and keyword "map" give url +
			// "&appType=tools&keyWords=map". Without a category the appType part is left out.
			if (type != null) {
				myUrl = url + "&appType=" + type + "&keyWords=" + keyWords;
			} else {
				myUrl = url + "&keyWords=" + keyWords;
			}
			new AsyncTask<Object, Void, List<AppBean>>() {

				Dialog progressDialog = null;

				@Override
				protected void onPreExecute() {
					progressDialog = DialogView.showLoadingDialog(mContext, "加载应用列表...");
					progressDialog.show();
				}

				@Override
				protected List<AppBean> doInBackground(Object... params) {
					String response = AppStoreHttpClient.sendHttpRequestByGet(myUrl, mContext, mWgtData);
					List<AppBean> foundApps = AppStoreDataParser.parseAppListWithKey("appList", response);
					// The raw response is stored whatever it holds, even one that parses to no
					// apps, and the next onCreate shows it. commit runs here on the background
					// thread.
					writeToSharePreferFile(SEARCH_RESULT_PREFS, response);
					return foundApps;
				}

				@Override
				protected void onPostExecute(final List<AppBean> fetched) {
					// Copied into an ArrayList because reload takes that type.
					final ArrayList<AppBean> result = new ArrayList<AppBean>();
					if (fetched != null && fetched.size() > 0) {
						for (AppBean appBean : fetched) {
							result.add(appBean);
						}
					}
					if (isCancelled())
						return;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// An empty result keeps the previous rows on screen and only shows a toast.
					if (fetched == null || fetched.size() == 0) {
						Toast.makeText(mContext,"没有数据",Toast.LENGTH_SHORT).show();
					} else {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.reload(result);
							}
						});
					}
				}

			}.execute();
		} 
	}
	/**
	 * Holds its own copy of the beans. getItem returns null and getItemId returns 0, so the row
	 * listeners capture the AppBean they act on.
	 */
	class AppSearchListViewAdapter extends BaseAdapter{
		private ArrayList<AppBean> apps = new ArrayList<AppBean>();
		private LayoutInflater mInflater ;
		private Context mContext;
		/**
		 * One holder field is reassigned on each getView call and only points at the row being
		 * bound.
		 */
		private ListViewHolder holder = null;
		private ResoureFinder finder ;
		private Drawable defaultItemBg ;
		private ImageLoaderManager loaderManager;

		public AppSearchListViewAdapter(Context con, List<AppBean> result) {
			this.mContext = con;
			this.mInflater = LayoutInflater.from(mContext);
			if (result != null && result.size() > 0) {
				for (AppBean appBean : result) {
					apps.add(appBean);
				}
			}
			finder = ResoureFinder.getInstance(mContext);
			defaultItemBg = finder.getDrawable("plugin_cmappstore_icon_bg");
			// The shared image loader and default icon background are used by every row for
			// asynchronous icon loading.
			loaderManager = ImageLoaderManager.initImageLoaderManager(mContext);
			notifyDataSetChanged();
		}
		/**
		 * Clears first, so a null argument leaves the list empty.
		 */
		public void reload(ArrayList<AppBean> result) {
			apps.clear();
			if (result != null) {
				apps.ensureCapacity(result.size());
				for (AppBean app : result) {
					apps.add(app);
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the holder stored in their tag; only new rows inflate the layout
			// and look up their child views.
			if (convertView == null) {
				holder = new ListViewHolder();
				convertView = mInflater.inflate(EUExUtil.getResLayoutID("plugin_cmappstore_app_category_listview_item"), null);
				holder.appIcon = (ImageView) convertView.findViewById(EUExUtil.getResIdID("imageView"));
				holder.appName = (TextView) convertView.findViewById(EUExUtil.getResIdID("appName"));
				holder.appSize = (TextView) convertView.findViewById(EUExUtil.getResIdID("appSize"));
				holder.appScore =(RatingBar) convertView.findViewById(EUExUtil.getResIdID("appScore"));
				holder.downloadState = (Button) convertView.findViewById(EUExUtil.getResIdID("downloadState"));
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}		
			AppBean app = apps.get(position);
			holder.appName.setText(app.getAppName());
			// The size field shows the download count, not a size.
			holder.appSize.setText(app.getDownloadNum()+" 次下载");
			// A rating that fails to parse, such as null or "abc", falls back to 0 stars.
			float startLevel = 0.0f;
			try {
				startLevel = Float.parseFloat(app.getStartLevel());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.appScore.setRating(startLevel);
			String sid = app.getAppId();
			// Both listeners are rebuilt on every bind so a recycled row acts on the bean now at
			// its position.
			holder.downloadState.setOnClickListener(new AddAppListener(app));
			// Type 1 shows installed when the app has a local DAO record. Types 2 and 3 share one
			// mapping: state 4 with newApp not 2 shows installed and makes the button unclickable,
			// state 4 with newApp 2 shows pending update, state 2 shows downloading, and anything
			// else shows not installed.
			switch (app.getType()) {
			case 1:
				if (new AppBeanDao(mContext).getApp(sid) == null) holder.downloadState.setText("未安装");
				else holder.downloadState.setText("已安装");
				break;
			case 2:
				if(new AppBeanDao(mContext).getApp(sid) != null && new AppBeanDao(mContext).getApp(sid).getState() == 4 && new AppBeanDao(mContext).getApp(sid).getNewApp()!=2){
					holder.downloadState.setText("已安装");
					holder.downloadState.setClickable(false);
				}else if(new AppBeanDao(mContext).getApp(sid) != null && new AppBeanDao(mContext).getApp(sid).getState() == 4&&new AppBeanDao(mContext).getApp(sid).getNewApp()==2){
					holder.downloadState.setText("待更新");
				}else if(new AppBeanDao(mContext).getApp(sid) != null && new AppBeanDao(mContext).getApp(sid).getState() == 2){
					holder.downloadState.setText("下载中");
				}else holder.downloadState.setText("未安装");
				break;
			case 3:
				if(new AppBeanDao(mContext).getApp(sid) != null && new AppBeanDao(mContext).getApp(sid).getState() == 4 && new AppBeanDao(mContext).getApp(sid).getNewApp()!=2){
					holder.downloadState.setText("已安装");
					holder.downloadState.setClickable(false);
				}else if(new AppBeanDao(mContext).getApp(sid) != null && new AppBeanDao(mContext).getApp(sid).getState() == 4 && new AppBeanDao(mContext).getApp(sid).getNewApp()==2){
					holder.downloadState.setText("待更新");
				}else if(new AppBeanDao(mContext).getApp(sid) != null && new AppBeanDao(mContext).getApp(sid).getState() == 2){
					holder.downloadState.setText("下载中");
				}else holder.downloadState.setText("未安装");
				break;
			}
			String url = app.getIconLoc();
			CommonUtility.asyncLoadImage(holder.appIcon, url, defaultItemBg, loaderManager);
			convertView.setOnClickListener(new AppListener(app));
			return convertView;
		}
		
		private class ListViewHolder{
			public ImageView appIcon;
			public TextView appName;
			public TextView appSize;
			public RatingBar appScore;
			public Button downloadState;
		}
		/**
		 * Handles the row button by adding the app to the local list, then installing, updating,
		 * downloading or unzipping it through the main activity's shared objects.
		 */
		class AddAppListener implements OnClickListener {
			
			AppBean appBean;
			
			public AddAppListener(AppBean appBean) {
				this.appBean = appBean;
			}
			
			@Override
			public void onClick(View v) {
				HeaderGridView gridView = AppStoreMainActivity.getInstance().getmMyAppListGridView();
				Button appState = (Button) v;
				String appId = appBean.getAppId();
				// The state is taken from the bean before it is replaced by the DAO copy. The
				// native-install check below compares against it.
				int oldState = appBean.getState();
				// The first click stores the app in "app_list", then reloads it so the bean
				// carries the DAO's fields, such as the id used below.
				if (new AppBeanDao(mContext).getApp(appId) == null) {
					new AppBeanDao(mContext).addApp("app_list", appBean);
					appBean = new AppBeanDao(mContext).getApp(appId);
				} else {
					appBean = new AppBeanDao(mContext).getApp(appId);
				}
				if (apps.size() < 1) {
					AddAppActivity activity = (AddAppActivity)mContext;
					activity.setEmpty();
				}
				// Type 1 needs only the local record, so only the rows are refreshed.
				if (appBean.getType() == 1) {
					notifyDataSetChanged();
					return;
				}
				AppTaskList appsTaskList = AppStoreMainActivity.getAppsTaskList();
				// sid is the DAO id, distinct from appId; the task list and state lookups below
				// use it.
				String sid = appBean.getId();
				AppStoreMainActivity.getInstance().refreshLocalAppData();
				AppsListAdapter appsListAdapter = (AppsListAdapter)gridView.getWrapedAdapter();
				// The app's position in the main grid is passed to launch and unzip.
				int position = appsListAdapter.getItemPosition(appBean);
				// 启动Activity中实例化的ViewDataManager
				ViewDataManager3 viewDataManager = AppStoreMainActivity.getViewDataManager();
				switch (appBean.getType()) {
				case 1:
					break;
				case 2:
					AppBean app = new AppBeanDao(mContext).getApp(sid);
					// With no stored row the state counts as 0.
					int state = 0;
					if (app != null) {
						state = app.getState();
					}
					// The app is marked installed and reported only when it is natively installed
					// and not stored as state 4, while the bean held a different state before this
					// click. This keeps a repeat click from reporting again.
					if (AppUtils.isNativeAppInstalled(mContext, appBean.getPackageName()) && 4 !=state && oldState != 4) {
						new AppBeanDao(mContext).updateAppState(appBean.getId(), 4, null);
						notifyDataSetChanged();
						AppUtils.appInstallReport(appBean, mContext, mWgtData);
					//判断是否存在下载任务，如果存在则直接返回
					} else if (appsTaskList.isExistTask(sid, mContext) ) {
						return;
					} else {
						// 判断文件是否已下载完成，状态是否合法
						String[] result = viewDataManager.getFilePathFromDownload(mContext, appBean.getDownloadUrl());
						String path = null;
						String size = null;
						if (result != null) {
							path = result[0];
							size = result[1];
						}
						if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(size)) {
							// 文件大小
							int fileSize;
							fileSize = Integer.parseInt(size);
							File file = new File(path);
							if (file.exists() && file.length() == fileSize) {
								AppUtils.installApp(mContext, file);
								CommonUtility.saveApkPath(mContext, appBean.getId(), file.getAbsolutePath());
								CommonUtility.removeProgress(mContext, appBean);
								notifyDataSetChanged();
								return;
							}
						}
						// Otherwise the bean goes to launch with 0 and the button, which starts
						// the shared manager's handling.
						viewDataManager.launch(appBean, gridView, 0, position,appState);
					}
					break;
				case 3:
					//判断是否存在下载任务，如果存在则直接返回
					if (appsTaskList.isExistTask(sid, mContext) ) {
						return;
					} else if (4 == appBean.getState() || 1 == appBean.getState()) {
						if (AppUtils.isWidgetInstalled(appBean.getAppId())) {
							String[] updateInfo = new AppBeanDao(mContext).getUpdate(appBean);
							if (updateInfo != null) {
								String filePath = updateInfo[0];
								String appVer = updateInfo[1];
								if (!TextUtils.isEmpty(filePath) && filePath.endsWith(".zip") && !TextUtils.isEmpty(appVer)) {
									File file = new File(filePath);
									if (file.exists()) {
										appBean.setCurVersion(appVer);
										viewDataManager.unzip(filePath, 1, appBean, gridView, position,appState );
										notifyDataSetChanged();
										return;
									} else {
										new AppBeanDao(mContext).deleteUpdate(appBean);
									}
								}
							}
							viewDataManager.launch(appBean, gridView, 1, position,appState);
							AppSearchActivity.this.finish();
							break;
						}
					} 
					// 判断文件是否已下载完成，状态是否合法
					String[] result = viewDataManager.getFilePathFromDownload(mContext, appBean.getDownloadUrl());
					String path = null;
					String size = null;
					if (result != null) {
						path = result[0];
						size = result[1];
					}
					if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(size)) {
						int fileSize;
						fileSize = Integer.parseInt(size);
						File file = new File(path);
						if (file.exists() && file.length() == fileSize) {
							viewDataManager.unzip(path, 0, appBean, gridView, position,appState);
							notifyDataSetChanged();
							return;
						}
					}
					viewDataManager.launch(appBean, gridView, 0, position, appState);
					break;
				}
				// Reached only after the launch or native-install paths. The early returns skip
				// the main grid refresh.
				appsListAdapter.notifyDataSetChanged();
				notifyDataSetChanged();
			}
		}
		/**
		 * Row taps open AppInfoActivity with the bean as a direct extra when discussion is
		 * enabled. Otherwise they open AppDetailsActivity with the bean wrapped in a bundle under
		 * "appBeanBundel", so each receiver must read its own key.
		 */
		class AppListener implements OnClickListener{
			AppBean appBean;
			public AppListener(AppBean appBean) {
				this.appBean = appBean;
			}
			@Override
			public void onClick(View v) {
				Intent intent = null;
				if(AppStoreOption.getIsShowDiscuss()){
					intent  = new Intent(mContext,AppInfoActivity.class);
					intent.putExtra("appBean", appBean);
					intent.putExtra("currentWidgetData", mWgtData);
				} else {
					intent = new Intent(mContext, AppDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("appBean", appBean);
					intent.putExtra("appBeanBundel", bundle);
					intent.putExtra("currentWidgetData", mWgtData);
				}
				mContext.startActivity(intent);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// The cancel label doubles as state for onClick: any text shows the delete button and the
		// label "搜索", and an empty box restores "取消". Typing one letter switches the label.
		if(editText.getText().length()>0){
			delete.setVisibility(View.VISIBLE);
			cancel.setText("搜索");
		}else{
			delete.setVisibility(View.GONE);
			cancel.setText("取消");
		}
	
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus drops the hint. Losing it hides the delete button even when text remains.
		if(hasFocus){
			editText.setHint(null);
		}else{
			delete.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// hideSoftKeyboard also empties the box, so leaving the screen discards typed text.
		hideSoftKeyboard(this, editText);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		hideSoftKeyboard(this, editText);
		super.onPause();
	}
	@Override
	public void onClick(View v) {
		if (v == cancel  ) {
			// The button searches or closes depending on the label set by onTextChanged. Clearing
			// the box during searchResult sets the label back.
			if(cancel.getText().equals("搜索")){
				searchResult(editText.getText().toString().trim());
			}else{
				finish();
			}
		} else if (v == imageCategory) {
			// Opening only starts the load. The grid becomes visible later, and only if the load
			// returns categories; the arrow icon changes at once.
			if(categoryList.getVisibility() == View.GONE ){
				imageCategory.setImageResource(EUExUtil.getResDrawableID("plugin_cmappstore_app_category_up"));
				performAsyncLoadAppListAction();
			}else{
				imageCategory.setImageResource(EUExUtil.getResDrawableID("plugin_cmappstore_app_category"));
				categoryList.setVisibility(View.GONE);
			}
		}else if (v == delete) {
				editText.setText("");
		}else if (v == gray){
				categoryList.setVisibility(View.GONE);
				imageCategory.setImageResource(EUExUtil.getResDrawableID("plugin_cmappstore_app_category"));
				type = null;
				category.setText("全部类别");
		}
	
	}
	/**
	 * Empties the box, which fires onTextChanged, then drops focus and hides the keyboard for the
	 * box's window.
	 */
	public static void hideSoftKeyboard(Context context,EditText editText){
		editText.setText("");
		editText.clearFocus();
		InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	 // 将从网络上下载的json写入本地sharePreference文件
	private void writeToSharePreferFile(String key, String result) {
		// Search results share the MAIN_PREFS file with other data. Only the key keeps them
		// apart.
		SharedPreferences preferences = getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE);
		// commit writes synchronously and blocks until the value is saved.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, result);
		editor.commit();
	}

	
	// 读取用sharePreference存储的结果
	private String readSharePreferFile(String key) {
		SharedPreferences preferences = getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE);
		// A missing key returns "" rather than null.
		return preferences.getString(key, "");
	}
	public EUExAppStoreMgr getEUExAppStoreMgr() {
		return mEUExAppStoreMgr;
	}
	
	public void setEUExAppStoreMgr(EUExAppStoreMgr mEUExAppStoreMgr) {
		this.mEUExAppStoreMgr = mEUExAppStoreMgr;
	}
}
