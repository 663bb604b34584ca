/*
 * A support-library fragment that shows an app ranking list in a pull-to-refresh list view.
 * onCreate builds the request URL from a soft token. The first time the fragment becomes visible
 * without an adapter, downloadRankingApp fetches the list in a background task with a loading
 * dialog, and falls back to a response cached in shared preferences. Pull gestures go through the
 * inner listener to refreshData and loadMoreData, which fetch the same URL and fill the adapter.
 * Each kind of request keeps its own task field, which acts as an in-flight guard, and every
 * method reads the static context that newInstance sets.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppStoreDataParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreHttpClient;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.DialogView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.XListView;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class RankingFragment extends Fragment {

	private XListView list;
	public static final String RANK_PREFS = "rank_prefs";
	private RankingFragmentListAdapter adapter;
	/**
	 * Static, so all instances share it and the most recent newInstance call decides which context
	 * every fragment uses.
	 */
	private static Context mContext;
	private static final String TAG = "RankingFragment";
	/**
	 * Non-null while a download is pending; a second download call is ignored until onPostExecute
	 * clears it.
	 */
	private AsyncTask<Void, Void, ArrayList<AppBean>> asyncTask = null;
	private AsyncTask<Void, Void, ArrayList<AppBean>> asyncTaskPullDown = null;
	private AsyncTask<Void, Void, ArrayList<AppBean>> asyncTaskPullUp = null;
	/**
	 * Raw response last saved under RANK_PREFS, read at the start of each download so the
	 * background task can fall back to it.
	 */
	private String resCache = null;
	private WWidgetData mWgtData;

	private String baseUrl;

	/**
	 * Stores the widget data on the new instance and the context in the static field before the
	 * fragment is attached, so onCreate can already read the soft token.
	 */
	static RankingFragment newInstance(Context ctx, String value, WWidgetData wgtData) {
		RankingFragment rankingFragment = new RankingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("hello", value);
		rankingFragment.mWgtData = wgtData;
		mContext = ctx;
		rankingFragment.setArguments(bundle);
		return rankingFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String softToken = AppStoreUtils.getSoftToken(mContext);
		if (softToken == null || softToken.length() == 0) {
			Toast.makeText(mContext, "softToken为空!", Toast.LENGTH_SHORT).show();
		} else {
			// The token is appended directly after the ranking-list URL, followed by a page size
			// of 20; when the token is missing only a toast is shown and baseUrl stays null.
			baseUrl = AppStoreHttpClient.getUrlRankingList() + softToken + "&pageSize=" + 20;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only the first visible moment without an adapter triggers a network load; later
		// visibility changes just redraw the existing rows.
		if (isVisibleToUser) {
			if (adapter == null) {
				downloadRankingApp(baseUrl);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(EUExUtil.getResLayoutID("plugin_cmappstore_ranking_fragment_listview"),
				container, false);
		list = (XListView) rootView.findViewById(EUExUtil.getResIdID("listView2"));
		// Only pull-down refresh is enabled here, so the pull-up path reaches loadMoreData only if
		// loading is enabled elsewhere.
		list.setPullLoadEnable(false);
		list.setPullRefreshEnable(true);
		list.setXListViewListener(new ListViewIXListViewListener(list));
		// 刷新日期显示
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String time = sdf.format(new Date());
		// Seeds the refresh header with the current hour and minute before any refresh has
		// happened.
		list.setRefreshTime(time);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void downloadRankingApp(final String url) {
		resCache = CommonUtility.readSharePreferFile(mContext, RANK_PREFS);
		// Gives up only when both the network and the cache are unavailable; offline with a cache
		// still runs the task, which serves the cached copy.
		if (!NetworkUtils.isOnline(mContext) && TextUtils.isEmpty(resCache)) {
			Toast.makeText(mContext, "网络故障", Toast.LENGTH_SHORT).show();
			return;
		}
		if (asyncTask == null) {
			asyncTask = new AsyncTask<Void, Void, ArrayList<AppBean>>() {
				Dialog progressDialog = null;

				@Override
				protected void onPreExecute() {
					progressDialog = DialogView.showLoadingDialog(mContext, "加载应用列表...");
					progressDialog.show();
				}

				@Override
				protected ArrayList<AppBean> doInBackground(Void... params) {
					String response = AppStoreHttpClient.sendHttpRequestByGet(url, mContext, mWgtData);
					ArrayList<AppBean> niceApps = AppStoreDataParser.parseAppListWithKey("appList", response);
					// A fresh response replaces the cache only when online and it parses to at
					// least one app; for example, offline with a cached response of five apps, the
					// task returns those five instead.
					if (NetworkUtils.isOnline(mContext) && niceApps != null && niceApps.size() != 0) {
						CommonUtility.writeToSharePreferFile(mContext, RANK_PREFS, response);
					} else {
						if (TextUtils.isEmpty(resCache))
							niceApps = null;
						else {
							ArrayList<AppBean> cachedApps = AppStoreDataParser.parseAppListWithKey("appList",
									resCache);
							if (cachedApps.size() > 0)
								niceApps = cachedApps;
							else
								niceApps = null;
						}
					}
					return niceApps;
				}

				@Override
				protected void onPostExecute(final ArrayList<AppBean> result) {
					// A cancelled task only releases the guard field and does not dismiss its
					// loading dialog.
					if (isCancelled()) {
						asyncTask = null;
					} else {
						if (null != progressDialog)
							progressDialog.dismiss();
						if (result == null) {
							Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
							Log.w(TAG, "result==null");
							asyncTask = null;
							return;
						}
						try {
							// An empty list shows a toast but does not return, so it still falls
							// through to creating or reloading the adapter with zero rows.
							if (result.size() == 0) {
								Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
								Log.w(TAG, "no apps");
								asyncTask = null;
							}
							// The first successful result creates and attaches the adapter; later
							// ones are handed to reload on the existing adapter.
							if (adapter == null) {
								adapter = new RankingFragmentListAdapter(mContext, result, mWgtData);
								list.setAdapter(adapter);
							} else {
								adapter.reload(result);
							}
						} catch (Exception e) {
							Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						// Clearing the field on every non-cancelled path lets the next visibility
						// or call start a new download.
						asyncTask = null;
					}
				}
			};
			asyncTask.execute();
		}

	}

	/**
	 * Bridges the list's pull gestures to the fragment, always passing the list it was built with
	 * and the current baseUrl.
	 */
	class ListViewIXListViewListener implements XListView.IXListViewListener {
		XListView mListView;

		public ListViewIXListViewListener(XListView listView) {
			mListView = listView;
		}

		@Override
		public void onRefresh() {
			refreshData(mListView, baseUrl);
		}

		@Override
		public void onLoadMore() {
			loadMoreData(mListView, baseUrl);
		}

	}

	public void refreshData(final XListView list, final String url) {
		// Offline, the spinner has to be stopped here because no task will run to stop it.
		if (!NetworkUtils.isOnline(mContext)) {
			Toast.makeText(mContext, "网络故障", Toast.LENGTH_SHORT).show();
			list.stopRefresh();// 停止刷新。
			return;
		}
		if (asyncTaskPullDown == null) {
			asyncTaskPullDown = new AsyncTask<Void, Void, ArrayList<AppBean>>() {
				@Override
				protected ArrayList<AppBean> doInBackground(Void... params) {
					String response = AppStoreHttpClient.sendHttpRequestByGet(url, mContext, mWgtData);
					return AppStoreDataParser.parseAppListWithKey("appList", response);
				}

				@Override
				protected void onPostExecute(final ArrayList<AppBean> result) {
					if (isCancelled() || getActivity() == null) {
						asyncTaskPullDown = null;
					} else {
						// onPostExecute already runs on the UI thread, so runOnUiThread executes
						// the action immediately and the field is cleared after the UI update.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A null or empty result keeps the current rows and is reported as
								// already up to date.
								if (result == null || result.size() == 0) {
									list.stopRefresh();// 停止刷新。
									Toast.makeText(mContext, "已是最新数据", Toast.LENGTH_SHORT).show();
									asyncTaskPullDown = null;
								} else {
									if (adapter != null) {
										adapter.reload(result);
									} else {
										adapter = new RankingFragmentListAdapter(mContext, result, mWgtData);
										list.setAdapter(adapter);
									}
									// The header time is updated only after new data arrived, so a
									// failed refresh keeps the previous time.
									list.stopRefresh();// 停止刷新。
									// 刷新日期显示
									SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
									String time = sdf.format(new Date());
									list.setRefreshTime(time);
								}
							}
						});
						asyncTaskPullDown = null;
					}
				}
			};
			asyncTaskPullDown.execute();
		}
	}

	/**
	 * Requests the same baseUrl as refresh, with no page offset added, and passes the result to
	 * reload just as refresh does.
	 */
	public void loadMoreData(final XListView list, final String url) {
		if (!NetworkUtils.isOnline(mContext)) {
			Toast.makeText(mContext, "网络故障", Toast.LENGTH_SHORT).show();
			list.stopLoadMore();// 停止刷新。
			return;
		}
		if (asyncTaskPullUp == null) {
			asyncTaskPullUp = new AsyncTask<Void, Void, ArrayList<AppBean>>() {
				@Override
				protected ArrayList<AppBean> doInBackground(Void... params) {
					String response = AppStoreHttpClient.sendHttpRequestByGet(url, mContext, mWgtData);
					return AppStoreDataParser.parseAppListWithKey("appList", response);
				}

				@Override
				protected void onPostExecute(final ArrayList<AppBean> result) {
					// A fragment detached from its activity drops the result and only releases the
					// guard so a later pull can run.
					if (isCancelled() || getActivity() == null) {
						asyncTaskPullUp = null;
					} else {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// An empty page stops the footer spinner and reports that no more
								// data exists, leaving the shown rows unchanged.
								if (result == null || result.size() == 0) {
									list.stopLoadMore();// 停止刷新。
									Toast.makeText(mContext, "没有更多数据", Toast.LENGTH_SHORT).show();
									asyncTaskPullUp = null;
								} else {
									if (adapter != null) {
										adapter.reload(result);
									} else {
										adapter = new RankingFragmentListAdapter(mContext, result, mWgtData);
										list.setAdapter(adapter);
									}
									list.stopLoadMore();// 停止刷新。
								}
							}
						});
						asyncTaskPullUp = null;
					}
				}
			};
			asyncTaskPullUp.execute();
		}

	}

}
