/*
 * Shows a strip of equal-width title tabs bound to a ViewPager. setAllTitle rebuilds the tabs, and
 * a tap on a tab moves the pager to its page, so setPager must come before any tap. setViewPager
 * marks one tab selected and scrolls the strip to it. mAnim chooses animated or instant movement
 * for both the pager and the strip.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * The row of page titles above a ViewPager: a tap on a title shows its page, and the title of the
 * shown page is marked (setViewPager).
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private LinearLayout mTitleLayout;
	private ViewPager mPager;
	private boolean mAnim;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Filling the viewport stretches the MATCH_PARENT title row to the strip's width, so
		// weight-1 tabs share it equally.
		setFillViewport(true);
		mTitleLayout = new LinearLayout(context);
		addView(mTitleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAnim(boolean anim) {
		mAnim = anim;
	}

	public void setPager(ViewPager pager) {
		mPager = pager;
	}

	public void setAllTitle(ArrayList<String> titles, Activity activity) {
		mTitleLayout.removeAllViews();
		for (int i = 0; i < titles.size(); i++) {
			// The listener captures this final copy, so each tab keeps its own index.
			final int index = i;
			TextView title = new TextView(activity);
			title.setText(titles.get(i));
			title.setGravity(Gravity.CENTER);
			title.setBackgroundResource(EUExUtil.getResDrawableID("plugin_appstoremgr_tab_bg"));
			title.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(index, mAnim);
				}
			});
			mTitleLayout.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Every rebuild starts with the first title selected and scrolled to.
		setViewPager(0);
	}

	public void setViewPager(int index) {
		for (int i = 0; i < mTitleLayout.getChildCount(); i++) {
			// Exactly one tab is selected, and an index outside the tabs selects none.
			mTitleLayout.getChildAt(i).setSelected(i == index);
		}
		// This scrolls so the tab's left edge meets the strip's start, and before layout getLeft
		// is still 0.
		int x = mTitleLayout.getChildAt(index).getLeft();
		if (mAnim) {
			smoothScrollTo(x, 0);
		} else {
			scrollTo(x, 0);
		}
	}
}
