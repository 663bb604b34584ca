/*
 * Hosts the store's add-app screen: it reads the widget data passed in the intent, shows a
 * RankingFragment in the rankingLayout container, and hands the same widget data to the search or
 * all-apps screen that a button opens.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * 添加应用: the ranking list (RankingFragment) with buttons to the search and to the list of all
 * apps.
 */
public class AddAppActivity extends FragmentActivity implements View.OnClickListener {

	private WWidgetData mWgtData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("plugin_appstoremgr_add_app"));
		mWgtData = getIntent().getParcelableExtra("currentWidgetData");
		findViewById(EUExUtil.getResIdID("search")).setOnClickListener(this);
		findViewById(EUExUtil.getResIdID("allApps")).setOnClickListener(this);
		RankingFragment rankingFragment = RankingFragment.newInstance(this, "", mWgtData);
		getSupportFragmentManager().beginTransaction()
				.add(EUExUtil.getResIdID("rankingLayout"), rankingFragment).commit();
		// Runs the add at once, so the fragment has gone through its onCreate before the
		// visibility hint below is set.
		getSupportFragmentManager().executePendingTransactions();
		// RankingFragment loads its list when it becomes visible, after its onCreate
		rankingFragment.setUserVisibleHint(true);
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than the search button opens AppListActivity; only allApps is
		// wired to this listener besides search.
		Intent intent = new Intent(this, v.getId() == EUExUtil.getResIdID("search") ? AppSearchActivity.class
				: AppListActivity.class);
		intent.putExtra("currentWidgetData", mWgtData);
		startActivity(intent);
	}

	void setEmpty() {
		Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
	}
}
