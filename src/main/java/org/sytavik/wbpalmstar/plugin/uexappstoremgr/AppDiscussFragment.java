/*
 * Lists an app's user reviews: refresh builds the review-list URL from the soft token and the app
 * id, fetches it on an AsyncTask, turns each reviewList entry into a two-line row and sets a new
 * SimpleAdapter on the list. The last created fragment is kept in a static field, so other code
 * can reach it and call refresh again.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreHttpClient;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * 用户评价: the reviews of an app, loaded from the server.
 */
public class AppDiscussFragment extends Fragment {

	private static final String TAG = "AppDiscussFragment";
	private static AppDiscussFragment sInstance;
	private Context mContext;
	private AppBean mAppBean;
	private WWidgetData mWgtData;
	private EUExAppStoreMgr mEUExAppStoreMgr;
	private ListView mListView;

	static AppDiscussFragment newInstance(Context context, String value, AppBean appBean, WWidgetData wgtData) {
		AppDiscussFragment fragment = new AppDiscussFragment();
		fragment.mContext = context;
		fragment.mAppBean = appBean;
		fragment.mWgtData = wgtData;
		// Each new fragment replaces the one getInstance returns.
		sInstance = fragment;
		return fragment;
	}

	/** The fragment created last. */
	static AppDiscussFragment getInstance() {
		return sInstance;
	}

	void setEUExAppStoreMgr(EUExAppStoreMgr euExAppStoreMgr) {
		mEUExAppStoreMgr = euExAppStoreMgr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_discuss"), container, false);
		mListView = (ListView) rootView.findViewById(EUExUtil.getResIdID("discussList"));
		mListView.setEmptyView(rootView.findViewById(EUExUtil.getResIdID("discussEmpty")));
		// Loading starts as soon as the view exists; the empty view shows until rows arrive, and
		// stays when none come back.
		refresh();
		return rootView;
	}

	/** 重新加载评价列表 */
	void refresh() {
		// Offline, nothing is fetched and the list keeps its current adapter.
		if (!NetworkUtils.isOnline(mContext)) {
			Toast.makeText(mContext, "网络故障", Toast.LENGTH_SHORT).show();
			return;
		}
		final String url = AppStoreHttpClient.getUrlReviewList() + AppStoreUtils.getSoftToken(mContext)
				+ "&appId=" + mAppBean.getId();
		new AsyncTask<Void, Void, List<Map<String, String>>>() {
			@Override
			protected List<Map<String, String>> doInBackground(Void... params) {
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				try {
					// Runs off the UI thread; a network or JSON failure, or a missing reviewList
					// key, stops the loop and keeps the rows built so far, possibly none.
					JSONArray reviewList = new JSONObject(AppStoreHttpClient.sendHttpRequestByGet(url, mContext,
							mWgtData)).getJSONArray("reviewList");
					for (int i = 0; i < reviewList.length(); i++) {
						JSONObject review = reviewList.getJSONObject(i);
						Map<String, String> row = new HashMap<String, String>();
						// For userName u and startLevel 4 the title reads "u  4分"; optString gives
						// empty text for a missing key.
						row.put("title", review.optString("userName") + "  " + review.optString("startLevel") + "分");
						row.put("content", review.optString("content"));
						rows.add(row);
					}
				} catch (Exception e) {
					LogUtils.e(TAG, "no reviews: " + e);
				}
				return rows;
			}

			@Override
			protected void onPostExecute(List<Map<String, String>> rows) {
				// Back on the UI thread, a fresh adapter replaces the old one; title fills text1
				// and content fills text2.
				mListView.setAdapter(new SimpleAdapter(mContext, rows, android.R.layout.simple_list_item_2,
						new String[] { "title", "content" }, new int[] { android.R.id.text1, android.R.id.text2 }));
			}
		}.execute();
	}
}
