/*
 * Backs the app-store grid: it holds the app beans plus one blank placeholder bean for the add-app
 * cell, builds each cell in getView, and records each bound cell view by app id in viewMap so that
 * progress updates can find it later. Display options come as JSON in the constructor and are kept
 * in static flags that every instance shares. The context must be an AppStoreMainActivity; the
 * adapter reads that activity's static task list, pause list and data manager on each bind and
 * click. Click handlers open, install, download or unzip apps according to their type and state. A
 * long press enters a delete mode, which the activity's confirm button ends, and deleting an app
 * clears its files, database rows and cached progress.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.base.cache.ImageLoaderManager;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppDownTask;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager3;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreHttpClient;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppStoreOption;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.Arcs;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.HeaderGridView;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AppsListAdapter extends BaseAdapter {
	
	public static final String TAG = "AppsListAdapter";
	/**
	 * Adapter rows: the app beans plus, when enabled, one empty AppBean that stands for the
	 * add-app cell, placed at the head or the tail as isAddAppIconFirst says.
	 */
	private List<AppBean> list = new ArrayList<AppBean>();
	/**
	 * Maps an app id to the cell view last bound for it; getView fills it, and indexOfBindView and
	 * getBindViewByAppId read it.
	 */
	private Map<String, View> viewMap = new HashMap<String, View>();
	public int mChildsInParent;
	private int destSize = 0;
	private float density = 1f;
	private HeaderGridView mGridView = null;
	public LayoutInflater inflater;
	//是否显示添加应用图标
	private static boolean isShowAddAppIcon = true;
	//是否显示删除app的按钮，长按时变成true
	private static boolean isShowDeleteView = false;
	//是否可以长按删除app
	private static boolean canDelAppIcon = true;
	//是否把添加app的按钮放到GridView的第一个
	private static boolean isAddAppIconFirst = true;
	private ImageLoaderManager loaderManager;
	private Context mContext;
	/**
	 * Overlay drawn over the icons of apps not yet installed; set to null once an app is
	 * installed.
	 */
	private Drawable grayCover;
	private Drawable defaultItemBg;
	private AppStoreMainActivity mActivity;
	private AppTaskList mAppTaskList;
	private ResoureFinder finder;
	/**
	 * Passed to the install and uninstall reports sent from the click handlers.
	 */
	private WWidgetData mWgtData;
	
	//list 列表是否含有新应用
	private boolean containNewApp;
	
	//app数据加载类
	private ViewDataManager3 viewDataManager;
	
	public AppsListAdapter(Context context, List<AppBean> list, HeaderGridView gridView
			,JSONObject option, WWidgetData wgtData) {
		this.mWgtData = wgtData; 
		// The flags are static, so each new adapter overwrites them for all instances; a key
		// missing from option keeps whatever value the previous adapter left, not the field's
		// initial one.
		isShowAddAppIcon = option.optBoolean("IS_SHOW_ADD_APP_ICON", isShowAddAppIcon);
		canDelAppIcon = option.optBoolean("CAN_DEL_SUB_WIDGET", canDelAppIcon);
		// The add cell can only go first if it is shown at all; with IS_SHOW_ADD_APP_ICON false
		// this flag is false too, and isAddAppIcon then reports no cell.
		isAddAppIconFirst = option.optBoolean("IS_ADD_APP_ICON_FIRST", isAddAppIconFirst) && isShowAddAppIcon;
		mContext = context;
		inflater = LayoutInflater.from(context);
		finder = ResoureFinder.getInstance(context);
		grayCover = finder.getDrawable("platform_myspace_grid_item_cover");
		defaultItemBg = finder.getDrawable("plugin_cmappstore_icon_bg");
		loaderManager = ImageLoaderManager.initImageLoaderManager(mContext);
		density = context.getResources().getDisplayMetrics().density;
		// Icon edge in pixels used by loadBitmap: 48 dp, e.g. 96 px at density 2.
		destSize = (int) (48 * density);
		mGridView = gridView;
		// Runs before mActivity is set; setAppList needs only the static flags.
		setAppList(list);
		// Throws ClassCastException unless the context is an AppStoreMainActivity; its
		// delete-confirm button gets the listener that ends delete mode.
		mActivity = (AppStoreMainActivity) context;
		mAppTaskList = AppStoreMainActivity.getAppsTaskList();
		mActivity.getDeleteAppOkButton().setOnClickListener(new CompleteClick());
		
		containNewApp = checkNewApp();
		
		viewDataManager = AppStoreMainActivity.getViewDataManager();
	}

	/**
	 * Rebuilds the rows from scratch by copying the given apps and adding the placeholder; e.g.
	 * three apps with the add cell first give four rows, with the placeholder at 0. A null or
	 * empty list leaves only the placeholder, or no rows when the placeholder is hidden.
	 */
	private void setAppList(List<AppBean> list){
		this.list.clear();
		if(isAddAppIconFirst){
			if(isShowAddAppIcon) {
				this.list.add(new AppBean());
			}
			if(list != null && list.size()>0) {
				this.list.addAll(list);
			}
		} else { 
			if(list != null && list.size()>0) {
				this.list.addAll(list);
			}
			if(isShowAddAppIcon) {
				this.list.add(new AppBean());
			}
		}
	}
	
	/**
	 * Reads the stored apps from the database, not the adapter rows, and returns true as soon as
	 * one has newApp equal to 1; a missing or empty table gives false. The result drives the badge
	 * on the add cell.
	 */
	public boolean checkNewApp(){
		List<AppBean> dataApps =  new AppBeanDao(mContext).getAppList();
		
		if(dataApps == null || dataApps.size() == 0){
			return false;
		}
		
		 
		final int N = dataApps.size();
		
		AppBean app;
		for(int i=0; i<N ;i++){
			app = dataApps.get(i);
			if(app.getNewApp() == 1){
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * 根据传递过来的list，重新布局列表
	 * @param list
	 */
	public void refresh(List<AppBean> list){
		// Repeats the constructor's data steps so that the new list, the current task list and the
		// new-app flag all take effect before the redraw.
		setAppList(list);
		mActivity = (AppStoreMainActivity) mContext;
		mAppTaskList = AppStoreMainActivity.getAppsTaskList();
		mActivity.getDeleteAppOkButton().setOnClickListener(new CompleteClick());
		containNewApp = checkNewApp();
		notifyDataSetChanged();

	}

	/**
	 * 根据包名去删除应用图标。目前用于卸载应用的时候
	 * @param packageName
	 */
	public void remove(String packageName){
		// Matches only type 2 rows by package name and handles the first hit: it reports the
		// uninstall, then passes the bean to remove(AppBean). That method starts the system
		// uninstaller if the package is still present, and otherwise deletes the local data and
		// the row. An empty name does nothing.
		if (!TextUtils.isEmpty(packageName)) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				AppBean appBean = list.get(i);
				if (2 == appBean.getType() && packageName.equals(appBean.getPackageName())) {
					AppUtils.appUninstallReport(appBean.getAppId(), mContext, mWgtData);
					remove(appBean);
					return;
				}
			}
		}
	}
	
	/**
	 * 
	 * @param bean
	 * APP正在下载移除该Task否则会下载异常
	 */
	private void removeTask(AppBean bean){
		// Cancels every download task whose task id equals the bean's id, clearing its wait flag
		// first; more than one match is handled.
		AppTaskList appList = AppStoreMainActivity.getAppsTaskList();
		int size = appList.size();
		for (int i = 0; i < size; i++) {
			AppDownTask task = appList.getTask(i);
			if (task != null && bean.getId().equals(task.getTaskId()) ) {
				appList.getTask(i).setWait(false);
				appList.getTask(i).cancel(true);
			}
		}
	}
	
	/**
	 * 删除应用图标
	 * @param bean
	 */
	public void remove(AppBean bean) {
		if (bean != null) {

			//如果是原生应用，则调用系统删除服务
			if (2 == bean.getType() && AppUtils.isNativeAppInstalled(mContext, bean.getPackageName())) {
				AppUtils.unInstallApp(mContext, bean.getPackageName());
			} else {
				
				removeTask(bean);
				//从暂停列表中删除该应用
				AppStoreMainActivity.APP_PAUSE_LIST.remove(bean);
				// 1. 根据APP ID从数据库中获取到存储的路径。
				AppBean db_bean = new AppBeanDao(mContext).getApp(bean.getAppId());
				String path = db_bean != null ? db_bean.getInstallPath() : null;
				
				// 2、根据1中获取到的路径删除app这个文件夹。
				if (!TextUtils.isEmpty(path)) {
					File temp = new File(path);
					if (temp.exists()) {
						FileUtils.DeleteFile(temp);
					}
				}
				// 3、删除数据库中相应条目的数据。
				// 更新下载状态
				new AppBeanDao(mContext).updateAppState(bean.getId(), 0, "");
				// 删除数据库中下载的zip附件
				new AppBeanDao(mContext).deleteDownFileWithDB(bean);
				// 根据appid删除在默认app表中的记录。
				new AppBeanDao(mContext).deleteDefaultApp(bean);
				// 根据appid删除在下载app表中的记录。
				new AppBeanDao(mContext).deleteDownloadApp(bean);
				// 在app表中删除记录
				new AppBeanDao(mContext).deleteApp("app_list", bean.getId());
				// 重置缓存的下载进度
				CommonUtility.saveProgress(mContext, bean, 0);
				
				// 4. 从本地list中删除记录。
				list.remove(bean);
				notifyDataSetChanged();
			}
		}
	}
	

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public AppBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they shift when rows are removed.
		return position;
	}

	/**
	 * Uses AppBean equality through indexOf; returns -1 when the bean is absent.
	 */
	public int getItemPosition(AppBean item) {
		return list.indexOf(item);
	}

	/**
	 * 显示应用状态
	 */
	public boolean checkDownloaded(String id) {
		// Looks only at the first row whose id matches and returns true only if that row's state
		// is 1; a match in any other state ends the search with false, and a null id gives false.
		boolean isDownloaded = false;
		if (id != null) {
			int len = getCount();
			for (int i = 0; i < len; i++) {
				AppBean item = getItem(i);
				if (item.getId().equals(id)) {
					if (item.getState() == 1)
						isDownloaded = true;
					break;
				}
			}
		}
		return isDownloaded;
	}
	
	public void removeItemAtPostion(int position){

		// Positions outside 0..count-1 are ignored without notice.
		if(position >=0 && position <= getCount()-1){
			list.remove(position);
			this.notifyDataSetChanged();
		}
	}
	/**
	 * 获得该View对应app icon 的位置
	 * 
	 * @param view
	 * @return
	 */
	public int indexOfBindView(View view) {
		// Compares by identity against the view recorded for each row's id; returns -1 for a null
		// view or for one not recorded, e.g. a cell recycled since.
		for (int i = 0; i < list.size(); i++) {
			if (view != null && view == viewMap.get(list.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 根据App的Id获取view
	 * @param id
	 * @return
	 */
	public View getBindViewByAppId(String id) {
		if (id == null) {
			return null;
		}
		return viewMap.get(id);
	}

	/**
	 * pos is a list position. getGridChildAt turns it into an index among the visible children,
	 * past the header cells. Rows above or below the screen are skipped, where it returns null.
	 */
	public void updateView(int pos, int percent, boolean isInstalled) {
		if(pos >= 0){
			final View item = mGridView.getGridChildAt(pos);
			if (item != null) {
				// The holder's icon and ring are looked up again from the cell that was found,
				// before they are used.
				AppsListAdapter.ViewHolder holder = (AppsListAdapter.ViewHolder) item.getTag();
				holder.ivIcon = (ImageView) item.findViewById(EUExUtil.getResIdID("plugin_appmarket_app_icon"));
				holder.rbPercent = (Arcs) item.findViewById(EUExUtil.getResIdID("plugin_appmarket_app_download_indicator"));
				// pos must also be a valid row index, because the bean is read straight from the
				// list.
				AppBean bean = list.get(pos);
				boolean isMainApp = false;
				if (bean != null && "true".equals(bean.getMainApp())) {
					isMainApp = true;
				}
				// At 100 or more, the ring hides and the cover follows isInstalled: none when
				// installed, gray otherwise; on pads the label, hidden while the download runs,
				// comes back.
				if (percent >= 100) {
					holder.rbPercent.setVisibility(View.GONE);
					holder.ivIcon.setImageDrawable(isInstalled ? null : grayCover);
					if (CommonUtility.isPad) {
						holder.tvLabel.setVisibility(View.VISIBLE);
					}
					if (holder.rbPercent.getVisibility() == View.VISIBLE) {
						holder.rbPercent.setVisibility(View.GONE);
					}
				} else {
					// 将主应用屏蔽掉进度条
					if (!isMainApp) {
						if (holder.rbPercent.getVisibility() == View.GONE) {
							holder.rbPercent.setVisibility(View.VISIBLE);
						}
						if (CommonUtility.isPad) {
							holder.tvLabel.setVisibility(View.GONE);
						}
						// On pads the ring replaces the label while it runs; e.g. percent 40 shows
						// the ring at 40.
						holder.rbPercent.setProgress(percent);
					}
				}
			}
		}
	}
	
	/**
	 * 将进度条显示、隐藏，界面显示或隐藏灰色图标
	 * @param pos
	 * @param percent
	 * @param isInstalled
	 * @param isPaused
	 */
	public void updateViewProgress(int pos, int percent, boolean isInstalled, boolean isPaused){

		// No range check on pos here; a null cell from getGridChildAt means there is nothing to
		// update.
		final View item = mGridView.getGridChildAt(pos);

		if(null != item){
			AppsListAdapter.ViewHolder holder = (AppsListAdapter.ViewHolder) item.getTag();
			holder.ivIcon = (ImageView) item.findViewById(EUExUtil.getResIdID("plugin_appmarket_app_icon"));
			holder.rbPercent = (Arcs) item.findViewById(EUExUtil.getResIdID("plugin_appmarket_app_download_indicator"));
			
			// The add cell never gets the gray cover, so its own background stays visible.
			if(isAddAppIcon(pos)){
				holder.ivIcon.setImageDrawable(null);
			}else{
				holder.ivIcon.setImageDrawable(isInstalled ? null : grayCover);
			}
			// isPaused drives the paused look of the ring; below 100 the ring stays visible even
			// when paused.
			holder.rbPercent.setVisibility(percent >= 100 ? View.GONE : View.VISIBLE);
			holder.rbPercent.setPause(isPaused);
			holder.rbPercent.setProgress(percent);
		}
	}
	
	/**
	 * Tells whether a row position is the placeholder: 0 when it comes first, the last index
	 * otherwise; e.g. five rows with the add cell last give true only for 4. Always false while
	 * the add cell is hidden.
	 */
	private boolean isAddAppIcon(int pos) {
		boolean isAddAppIcon = false;
		if(isAddAppIconFirst){
			isAddAppIcon = (pos == 0 && isShowAddAppIcon);
		}else {
			isAddAppIcon = (list.size() - 1 == pos && isShowAddAppIcon);
		}
		return isAddAppIcon;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppBean bean = getItem(position);
		ViewHolder holder = null;
		// New cells are inflated without a parent and cache their child views in a ViewHolder tag;
		// recycled cells reuse that holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(EUExUtil.getResLayoutID("plugin_appmarket_ex_grid_item"), null);
			holder.ivIcon = (ImageView) convertView.findViewById(EUExUtil.getResIdID("plugin_appmarket_app_icon"));
			holder.tvLabel = (TextView) convertView.findViewById(EUExUtil.getResIdID("plugin_appmarket_app_name"));
			holder.rbPercent = (Arcs) convertView.findViewById(EUExUtil.getResIdID("plugin_appmarket_app_download_indicator"));
			holder.delIcon = (ImageView) convertView.findViewById(EUExUtil.getResIdID("plugin_appmarket_ex_del_app_icon"));
			holder.newAppIcon = (ImageView) convertView.findViewById(EUExUtil.getResIdID("plugin_appmarket_new_app_icon"));
			holder.pushIcon = (TextView) convertView.findViewById(EUExUtil.getResIdID("plugin_appmarket_ex_push_icon"));
			holder.updateIcon = (ImageView)convertView.findViewById(EUExUtil.getResIdID("plugin_appmarket_ex_app_update_icon"));
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
			// a recycled view no longer shows the app it was recorded for
			viewMap.values().remove(convertView);
		}

		// 点击事件
		convertView.setOnClickListener(new ConvertClick(list, mGridView, holder.delIcon, position));
		// 长按事件，用于删除应用图标
		convertView.setOnLongClickListener(new OnLongClick(position));
		
		// The click and long-click listeners above are rebound on every call because a recycled
		// view may now stand at another position. The add cell shows its own background image and
		// no cover, ring or delete icon; its new-app badge follows containNewApp.
		if (isAddAppIcon(position)) {
			holder.ivIcon.setBackgroundDrawable(finder.getDrawable("plugin_appmarket_ex_add_app"));
			holder.ivIcon.setImageDrawable(null);
			
			holder.tvLabel.setText("添加应用");
			holder.delIcon.setVisibility(View.GONE);
			holder.pushIcon.setVisibility(View.INVISIBLE);
			holder.updateIcon.setVisibility(View.INVISIBLE);
			holder.newAppIcon.setVisibility(containNewApp ? View.VISIBLE : View.GONE);
			holder.rbPercent.setVisibility(View.GONE);
			
		} else {
			String id = bean.getAppId();
			// Each bind reads the app's stored record; the update arrow needs newApp 2 together
			// with state 4.
			AppBean db_bean = new AppBeanDao(mContext).getApp(id);

			//有更新的应用，在桌面显示向上方向的箭头
			if (db_bean != null) {
				if(2 == db_bean.getNewApp() && 4 == db_bean.getState()){
					holder.updateIcon.setVisibility(View.VISIBLE);
				}else{
					holder.updateIcon.setVisibility(View.INVISIBLE);
				}
			}
			
			// Delete icons follow the static delete-mode flag, so cells bound after a long press
			// show them too.
			holder.delIcon.setVisibility(isShowDeleteView ? View.VISIBLE : View.GONE);

			if(holder.newAppIcon.getVisibility() == View.VISIBLE){
				holder.newAppIcon.setVisibility(View.GONE);
			}
			
			// No gray cover for type 1 apps, or for state 4 apps that AppUtils reports as
			// installed.
			if ((bean.getState() == 4 && AppUtils.isAppInstalled(bean, mContext)) || bean.getType() == 1) {
				holder.ivIcon.setImageDrawable(null);
			} else {
				holder.ivIcon.setImageDrawable(grayCover);
			}
			
			// indexOfTask returns more than -1 only while a download task exists; the ring then
			// shows unpaused below 100. Without a task, the ring shows paused only if the bean is
			// in the activity's pause list and below 100; otherwise it hides.
			int pos = indexOfTask(bean);
			int percent = CommonUtility.getProgress(mContext, bean);
			if(pos > -1){
				holder.rbPercent.setPause(false);
				if(percent < 100){
					holder.rbPercent.setVisibility(View.VISIBLE);
					holder.rbPercent.setProgress(CommonUtility.getProgress(mContext, bean));
				} else {
					holder.rbPercent.setVisibility(View.GONE);
				}
			}else{
				if(AppStoreMainActivity.APP_PAUSE_LIST.indexOf(bean) > -1 && percent < 100){
						holder.rbPercent.setVisibility(View.VISIBLE);
						holder.rbPercent.setPause(true);
				}else{
					holder.rbPercent.setVisibility(View.GONE);
					holder.rbPercent.setPause(false);
				} 
			}
			
			String url = bean.getIconLoc();
			// Loaded asynchronously, with defaultItemBg as the placeholder.
			CommonUtility.asyncLoadImage(holder.ivIcon, url, defaultItemBg, loaderManager);

			//按App的Id记录对应的条目View
			viewMap.put(bean.getId(), convertView);

			holder.tvLabel.setText(bean.getAppName());

			// A new delete listener on each bind ties the delete icon to the bean the cell now
			// shows.
			holder.delIcon.setOnClickListener(new DeleteClick(bean, holder.ivIcon));
		}
		return convertView;
	}

	/**
	 * 从网络获取图片
	 *
	 * @param url
	 * @return
	 */
	public Bitmap loadBitmap(String url) {
		// Downloads at most three times and stops at the first bytes that decode. It then scales
		// the image to destSize square and rounds the corners with radius 8 dp, e.g. 72 px and 12
		// px at density 1.5. The source and scaled bitmaps are recycled, and null is returned when
		// every try fails.
		Bitmap bitmap = null;
		for (int i = 0; i < 3; i++) {
			byte[] data = CommonUtility.downloadImage(url);
			if (data != null && data.length > 0) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			if (bitmap != null)
				break;
		}

		if (bitmap != null) {

			Bitmap scaled = BUtility.imageScale(bitmap, destSize, destSize);

			Bitmap result = CommonUtility.GetRoundedCornerBitmap(scaled, 8 * density);

			if (!scaled.isRecycled())
				scaled.recycle();
			bitmap.recycle();
			return result;
		}
		return null;
	}

	/**
	 * 显示或隐藏删除按钮
	 *
	 * @param show
	 */
	public void showDeleteView(boolean show) {
		if (mGridView != null) {
			int count = mGridView.getChildCount();
			// Children before numColumns * 3 are skipped, and child i is treated as row i - start;
			// e.g. with 4 columns, child 12 is row 0. Only cells now attached are touched; getView
			// applies isShowDeleteView to the rest.
			int start = mGridView.getNumColumns() * 3;

			for (int i = start; i < count; i++) {
				if (isAddAppIcon(i-start)){
					mGridView.getChildAt(i).findViewById(EUExUtil.getResIdID("plugin_appmarket_ex_del_app_icon")).setVisibility(View.GONE);
					// The add cell never shows a delete icon and is made unclickable while delete
					// mode is on.
					mGridView.getChildAt(i).setClickable(!show);
					
				} else {
					mGridView.getChildAt(i).findViewById(EUExUtil.getResIdID("plugin_appmarket_ex_del_app_icon")).setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		}
	}

	/**
	 * 判断该AppBean是否在队列里面
	 */
	private int indexOfTask(AppBean bean) {
		// Returns the position stored in the first matching task, not its index in the task list;
		// -1 when the bean is null or has no task.
		int index = -1;
		AppTaskList appList = AppStoreMainActivity.getAppsTaskList();
		int taskLen = appList.size();
		for (int i = 0; i < taskLen; i++) {
			if (bean != null && appList.getTask(i) != null && bean.getId().equals(appList.getTask(i).getTaskId())) {
				index = appList.getTask(i).getPosition();
				break;
			}
		}
		return index;

	}

	/**
	 * 根据appBean 设置进度条的显示状态
	 */
	public void setProgressView(AppBean appBean, int visible) {
		// Does nothing when the bean is not a row or its cell is not on screen.
		int index = list.indexOf(appBean);
		View root = mGridView.getGridChildAt(index);
		if (index > -1 && root != null) {
			final AppsListAdapter.ViewHolder holder = (AppsListAdapter.ViewHolder) root.getTag();
			holder.rbPercent = (Arcs) root.findViewById(EUExUtil.getResIdID("plugin_appmarket_app_download_indicator"));
			holder.rbPercent.setVisibility(visible);
		}

	}
	
	/**
	 * 获取appList的数据
	 * @return
	 */
	public List<AppBean> getData(){
		// Returns the live backing list, placeholder included; changes made through it show only
		// after notifyDataSetChanged.
		return list;
	}
	
	/**
	 * 返回AppBean在列表中的位置（仅当其存在下载任务时）
	 * @param appInfo
	 * @return
	 */
	public int getTaskPos(AppBean appInfo) {
		// Gives the row index of appInfo only when mAppTaskList holds a task with its id, and -1
		// otherwise; mAppTaskList is the one captured at construction or at the last refresh.
		int index = -1;
		int size = mAppTaskList.size();
		for (int i = 0; i < size; i++) {
			AppDownTask task = mAppTaskList.getTask(i);
			if (task != null && appInfo.getId().equals(task.getTaskId())) {
				index = list.indexOf(appInfo);
				break;
			}
		}
		return index;
	}
	
	/**
	 * 完成删除按钮的点击事件
	 */
	class CompleteClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Ends delete mode: hides the confirm button, clears the static flag so that later
			// binds hide delete icons, and hides the icons on visible cells.
			v.setVisibility(View.GONE);
			isShowDeleteView = false;
			showDeleteView(false);
		}
	}

	/**
	 * GridView 条目的视图缓存
	 */
	public static class ViewHolder {
		public ImageView ivIcon;
		public TextView tvLabel;
		public ImageView delIcon;
		public TextView pushIcon;
		public ImageView newAppIcon;
		public Arcs rbPercent;
		public ImageView updateIcon;
	}
	
	class OnLongClick implements View.OnLongClickListener{
		
		private int pos;
		
		public OnLongClick(int pos){
			this.pos = pos;
		}
		
		@Override
		public boolean onLongClick(View v) {
			// Returns false, leaving the press unconsumed, when deletion is disabled or the cell
			// is the add cell; otherwise it enters delete mode and shows the activity's confirm
			// button.
			boolean isConsume = false;
			
			//配置为不可删除时，不对列表中的App进行删除操作
			if(!canDelAppIcon){
				LogUtils.o("canDelAddAppIcon: do not allow del app icon");
				return isConsume;
			}
			if (!isAddAppIcon(pos)) {
				isConsume = true;
				showDeleteView(true);
				isShowDeleteView = true;
				mActivity.getDeleteAppOkButton().setVisibility(View.VISIBLE);
			}
			
			return isConsume;
		}
	}
	
	/**
	 * 点击移除应用程序图标触发的事件
	 */
	class DeleteClick implements View.OnClickListener {
		AppBean appBean;
		View convertView;
		ImageView appIcon;
		int position;

		public DeleteClick(AppBean bean, ImageView appIcon) {
			this.appBean = bean;
			this.appIcon = appIcon;
		}


		@Override
		public void onClick(View v) {
			// Cancels every running task for this app before its files and records are deleted.
			int size = mAppTaskList.size();
	    	for (int i = 0; i < size; i++) {
	    		AppDownTask task = mAppTaskList.getTask(i);
	    		if (task != null && appBean.getId().equals(task.getTaskId()) ) {
	    			mAppTaskList.getTask(i).cancel(true);
	    		}
	    	}

			String id = appBean.getAppId();
			AppBean db_bean = new AppBeanDao(mContext).getApp(id);
			if (db_bean == null) {
				Log.i(TAG, id + "应用已经不存在");
			} else {
				// The state is read before remove, because remove resets the stored state to 0.
				int state = db_bean.getState();
				remove(appBean);
				
				//满足条件时上报卸载
				if( 3 == appBean.getType() 
						|| 1 == appBean.getType()
						|| 4 != state){
					// Reports the uninstall in a background task for types 1 and 3, or when the
					// app was not in state 4 before removal.
					new AsyncTask<Object, Object, Object>( ){

						@Override
						protected Object doInBackground(Object... params) {
							return AppUtils.appUninstallReport(appBean.getAppId(), mContext, mWgtData);
						}
					}.execute();
				}
			}
		}
	}
	
	/**
	 * 点击一个应用图标
	 */
	class ConvertClick implements View.OnClickListener {
		ImageView deleteView;
		int position;
		GridView gridView;
		private List<AppBean> appBeans;

		public ConvertClick(List<AppBean> appBeans, GridView gridView, ImageView delIcon, int position) {
			this.appBeans = appBeans;
			this.gridView = gridView;
			this.deleteView = delIcon;
			this.position = position;
		}

		@Override
		public void onClick(final View v) {

			try {
				// A visible delete icon means delete mode, so taps then go only to the delete
				// icon.
				if (deleteView != null && deleteView.getVisibility() == View.VISIBLE) {
					return;
				}
				System.out.println("============ App Name: " + appBeans.get(position).getAppName());

				if (isAddAppIcon(position)) {
					if (isShowDeleteView) {
						return;
					}
					// Opens the store with an empty argument array or with none, as the
					// classification option says.
					if(AppStoreOption.getIsShowClassificationAppList()){
						((AppStoreMainActivity) mContext).getEUExAppStoreMgrInstance().enterAppStore(new String[0]);
					} else {
						((AppStoreMainActivity) mContext).getEUExAppStoreMgrInstance().enterAppStore();
					}
					
				} else {
					AppTaskList appList = AppStoreMainActivity.getAppsTaskList();
					final AppBean appBean = appBeans.get(position);

					String appId = appBean.getId();

					if (appBean != null) {
						AppBean localAppBean = null;

						switch (appBean.getType()) {

						case 1:
							// Type 1: if not yet in state 4, a background thread stores state 4
							// and reports the install; the URL then opens in the browser either
							// way, without waiting for that thread.
							if (4 != appBean.getState()) {
								new Thread(new Runnable() {
									public void run() {
										//应用名点击打开时自动安装应用，数据库更新完毕后刷新应用状态
										new AppBeanDao(mContext).updateAppState(appBean.getAppId(), 4, "");
										appBean.setState(4);

										// 上报应用安装
										AppUtils.appInstallReport(appBean, mContext, mWgtData);
									}
								}).start();

							}

							AppUtils.startWidgetWithBrowser(mContext, appBean.getDownloadUrl(), 1);

							break;

						case 2:							
							//获取本地应用信息
							localAppBean = new AppBeanDao(mContext).getApp(appId);
							
							//本地应用状态(如果数据库不存在该应用记录，app状态定义为未安装)
							int localAppState = localAppBean != null ? localAppBean.getState() : 0;
							
							// Type 2 depends on whether the package is on the device and on the
							// stored state, which is 0 when no record exists. Installed with state
							// 4 opens the app and passes the stored user name and password under
							// appcan_param; installed in any other state only stores state 4,
							// redraws and reports the install.
							boolean isNativeAppInstalled = AppUtils.isNativeAppInstalled(mContext, appBean.getPackageName());
							
							if (isNativeAppInstalled) {	
								if (4 == localAppState) {
									
									String appParamKey = "appcan_param";
								
									String[] params = new String[] { AppStoreHttpClient.getUserName(mContext), AppStoreHttpClient.getPassWord(mContext) };
								
									AppUtils.openApp(mContext, appBean.getPackageName(), appParamKey, params);
								} else {
									//手机本地已存在该原生应用，但应用的状态是未安装
									//
									//更新应用数据库的状态
									new AppBeanDao(mContext).updateAppState(appBean.getId(), 4, null);
									
									//界面刷新
									notifyDataSetChanged();
									
									//应用点击安装事件回调
									AppUtils.appInstallReport(appBean, mContext, mWgtData);
								}
								
							} else {
								//未安装则下载
								boolean isExistTask = appList.isExistTask(appId, mContext);
								// Without a running task, a file already downloaded for this URL
								// is installed directly if its length equals the recorded size;
								// e.g. a record of 1048576 with a 1048576-byte file installs,
								// while any other length downloads again.
								if(!isExistTask){
									
									//检验判断是否已经下载了 相应的安装包  
									String[] resultString = viewDataManager.getFilePathFromDownload(mContext, appBean.getDownloadUrl());
									
									if (resultString != null) {
										
										String filePath = resultString[0];
										
										String fileSize = resultString[1];
										
										if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileSize)) {
										
											// A non-numeric size throws here and is caught at the
											// end of onClick, so nothing further happens.
											int size = Integer.parseInt(fileSize);
										
											File file = new File(filePath);
										
											if (file.exists() && size == file.length()) {
												
												AppUtils.installApp(mContext, file);
												
												CommonUtility.saveApkPath(mContext, appBean.getId(), file.getAbsolutePath());
												
												CommonUtility.removeProgress(mContext, appBean);
												
												return;
											}
										}
									}							
									
									//如果没有下载安装文件
									viewDataManager.launch(appBean, gridView, 0, position, null);
								}
							}
							
							break;
						case 3:
							// Type 3 downloads when the state is neither 1 nor 4 or when the
							// widget is not installed; otherwise it takes the update path below.
							if ((1 != appBean.getState() && 4 != appBean.getState())
									|| !AppUtils.isWidgetInstalled(appBean.getAppId())) {
								System.out.println("==============尚未下载，开始下载");

								boolean isExistTask = appList.isExistTask(appId, mContext);
								if(!isExistTask){
									
									//检验判断是否已经下载了 相应的安装包  
									String[] resultString = viewDataManager.getFilePathFromDownload(mContext, appBean.getDownloadUrl());
									
									if (resultString != null) {
										
										String filePath = resultString[0];
										
										String fileSize = resultString[1];
										if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileSize)) {
										
											int size = Integer.parseInt(fileSize);
										
											File file = new File(filePath);
										
											if (file.exists() && size == file.length()) {
												// A complete earlier download is unzipped with mode
												// 0 instead of being fetched again.
												viewDataManager.unzip(filePath, 0, appBean, gridView, position, null);
												return;
											}
										}
									}								
									
									//如果没有下载安装文件
									viewDataManager.launch(appBean, gridView, 0, position, null);										
								
								}
								
							} else {
								
								//判断更新的Widget是否存在安装包,有则先解压安装
								AppBeanDao db = new AppBeanDao(mContext);
								
								// getUpdate gives a pending update's zip path and version. An
								// existing zip sets the new version and is unzipped with mode 1; a
								// missing zip has its record deleted, and launch is then called
								// with 1, as when there is no update.
								String[] data = db.getUpdate(appBean);
								if(null != data){
									String filePath = data[0];
									String appVer = data[1];
									if(!TextUtils.isEmpty(filePath) 
											&& filePath.endsWith(".zip") 
											&& !TextUtils.isEmpty(appVer)){
										
										if(new File(filePath).exists()){
											appBean.setCurVersion(appVer);
											viewDataManager.unzip(filePath, 1
													, appBean, gridView, position, null);
											return;
										} else {
											//安装包不存在则认为升级失败，删除安装包路径记录
											new AppBeanDao(mContext).deleteUpdate(appBean);
										}
									}
								}
								
								notifyDataSetChanged();
								viewDataManager.launch(appBean, gridView, 1, position, null);
							}
							break;

						default:
							break;
						}

					}
				}
			} catch (Exception e) {
				// Any exception, e.g. a bad position or size, is printed and the click does
				// nothing more.
				e.printStackTrace();
			}
		}
	}
}
