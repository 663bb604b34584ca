/*
 * Feeds a ranking ListView: the adapter copies the server's AppBean list, each row shows rank,
 * name, download count, rating and icon, and a tap starts AppInfoActivity or AppDetailsActivity
 * depending on AppStoreOption's discuss switch, passing the bean and the widget data.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.base.cache.ImageLoaderManager;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppStoreOption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * 排行: one row an app, in the server's order. A tap opens the app's detail screen, where it is
 * downloaded.
 */
public class RankingFragmentListAdapter extends BaseAdapter {

	private ArrayList<AppBean> apps = new ArrayList<AppBean>();
	private Context mContext;
	private WWidgetData mWgtData;

	public RankingFragmentListAdapter(Context context, ArrayList<AppBean> result, WWidgetData wgtData) {
		mContext = context;
		mWgtData = wgtData;
		// Copies the entries, so the caller's list can change afterwards without affecting the
		// rows.
		apps.addAll(result);
	}

	/**
	 * Replaces all rows with a copy of result and redraws the list.
	 */
	public void reload(ArrayList<AppBean> result) {
		apps.clear();
		apps.addAll(result);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					EUExUtil.getResLayoutID("plugin_cmappstore_app_category_listview_item"), null);
			// Hidden once at inflation; recycled rows keep it hidden.
			convertView.findViewById(EUExUtil.getResIdID("downloadState")).setVisibility(View.GONE);
		}
		// Rank is position plus one, so position 0 shows "1. " before the name.
		final AppBean app = apps.get(position);
		((TextView) convertView.findViewById(EUExUtil.getResIdID("appName")))
				.setText((position + 1) + ". " + app.getAppName());
		((TextView) convertView.findViewById(EUExUtil.getResIdID("appSize"))).setText(app.getDownloadNum() + " 次下载");
		// An unparsable or null rating shows as zero stars.
		float startLevel = 0;
		try {
			startLevel = Float.parseFloat(app.getStartLevel());
		} catch (Exception e) {
			e.printStackTrace();
		}
		((RatingBar) convertView.findViewById(EUExUtil.getResIdID("appScore"))).setRating(startLevel);
		CommonUtility.asyncLoadImage((ImageView) convertView.findViewById(EUExUtil.getResIdID("imageView")),
				app.getIconLoc(), ResoureFinder.getInstance(mContext).getDrawable("plugin_cmappstore_icon_bg"),
				ImageLoaderManager.initImageLoaderManager(mContext));
		// A new listener is set on every bind, so a recycled row opens the bean now at its
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// AppInfoActivity gets the bean directly; AppDetailsActivity expects it inside the
				// appBeanBundel bundle, which it reads with its own class loader set.
				if (AppStoreOption.getIsShowDiscuss()) {
					intent = new Intent(mContext, AppInfoActivity.class);
					intent.putExtra("appBean", app);
				} else {
					intent = new Intent(mContext, AppDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("appBean", app);
					intent.putExtra("appBeanBundel", bundle);
				}
				intent.putExtra("currentWidgetData", mWgtData);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
}
