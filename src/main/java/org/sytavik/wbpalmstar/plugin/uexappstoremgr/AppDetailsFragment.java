/*
 * Shows one app's detail: newInstance stores the context and a partial AppBean, onCreateView
 * inflates the layout and asks ViewDataManager3 to load the full detail by the bean's id, and the
 * callback fills name, download count, size, rating and icon into the view kept in mRootView.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.base.cache.ImageLoaderManager;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager3;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;

/**
 * 应用详情: loads the app's detail from the server by its id and shows it.
 */
public class AppDetailsFragment extends Fragment {

	private Context mContext;
	private AppBean mAppBean;
	private View mRootView;

	/**
	 * Keeps context and bean in fields rather than in the fragment's arguments; appBean must be
	 * non-null, since onCreateView reads its id.
	 */
	static AppDetailsFragment newInstance(Context context, String value, AppBean appBean) {
		AppDetailsFragment fragment = new AppDetailsFragment();
		fragment.mContext = context;
		fragment.mAppBean = appBean;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_app_details"), container, false);
		// The callback writes into mRootView, so the view is stored in the field before the load
		// starts.
		ViewDataManager3.performLoadAppDetailDataAction(mContext, new ViewDataManager3.AppDetailDataCallback() {
			@Override
			public void callBackRes(AppBean appBean) {
				showDetail(appBean);
			}
		}, mAppBean.getId());
		return mRootView;
	}

	private void showDetail(AppBean appBean) {
		((TextView) mRootView.findViewById(EUExUtil.getResIdID("detailName"))).setText(appBean.getAppName());
		((TextView) mRootView.findViewById(EUExUtil.getResIdID("detailDownloadNum")))
				.setText(appBean.getDownloadNum() + " 次下载");
		((TextView) mRootView.findViewById(EUExUtil.getResIdID("detailSize"))).setText("大小: " + appBean.getAppSize());
		// A missing or non-numeric rating, such as "abc" or null, leaves the stars at 0 instead of
		// failing the whole display.
		float startLevel = 0;
		try {
			startLevel = Float.parseFloat(appBean.getStartLevel());
		} catch (Exception e) {
			e.printStackTrace();
		}
		((RatingBar) mRootView.findViewById(EUExUtil.getResIdID("detailScore"))).setRating(startLevel);
		// Loads the icon from iconLoc asynchronously through CommonUtility, handing over the
		// icon_bg drawable and the shared image loader.
		CommonUtility.asyncLoadImage((ImageView) mRootView.findViewById(EUExUtil.getResIdID("detailIcon")),
				appBean.getIconLoc(), ResoureFinder.getInstance(mContext).getDrawable("plugin_cmappstore_icon_bg"),
				ImageLoaderManager.initImageLoaderManager(mContext));
	}
}
