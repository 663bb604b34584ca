/*
 * Shows AppDetailsFragment full-screen for the AppBean passed inside the appBeanBundel bundle
 * extra.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;

/**
 * 应用详情 without the reviews: AppDetailsFragment alone.
 */
public class AppDetailsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getBundleExtra("appBeanBundel");
		// Without the activity's class loader set on the bundle, getParcelable cannot resolve the
		// AppBean class when unparcelling.
		bundle.setClassLoader(getClassLoader());
		AppBean appBean = bundle.getParcelable("appBean");
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, AppDetailsFragment.newInstance(this, "", appBean)).commit();
	}
}
