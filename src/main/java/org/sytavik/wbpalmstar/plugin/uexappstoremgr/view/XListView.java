/*
 * Turns touch drags into refresh and load-more requests on a ListView. A pull at the top grows a
 * hidden header by half the finger travel, and a release at or past 50dp calls onRefresh and holds
 * the header open until stopRefresh. Upward drags while the last row shows are summed, and a
 * release past the same height, or a footer tap, calls onLoadMore. The pending flags block a
 * second request until stopRefresh or stopLoadMore clears them.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-down header that asks for a refresh and a footer ("查看更多", or a pull up
 * at the end of the list) that asks for more rows.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private LinearLayout mHeader;
	private TextView mHeaderHint, mHeaderTime, mFooter;
	private boolean mEnablePullRefresh = true, mEnablePullLoad = true;
	private boolean mPullRefreshing, mPullLoading;
	/**
	 * mLastY is -1 until the first MOVE of a gesture, and mPullUp sums upward travel seen with the
	 * last row visible.
	 */
	private float mLastY = -1, mPullUp;
	private final int mTriggerHeight;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 50dp in pixels, so at density 2 it is 100 px, the release threshold for both pulls and
		// four times the footer's vertical padding.
		mTriggerHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.VERTICAL);
		mHeaderHint = new TextView(context);
		mHeaderHint.setGravity(Gravity.CENTER);
		mHeaderTime = new TextView(context);
		mHeaderTime.setGravity(Gravity.CENTER);
		mHeader.addView(mHeaderHint);
		mHeader.addView(mHeaderTime);
		LinearLayout headerBox = new LinearLayout(context);
		// The header sits at height 0 inside a wrapper, so it stays invisible until
		// setHeaderHeight grows it.
		headerBox.addView(mHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerBox, null, false);
		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(0, mTriggerHeight / 4, 0, mTriggerHeight / 4);
		mFooter.setText("查看更多");
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooter, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooter.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最后更新: " + time);
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooter.setText("查看更多");
	}

	private void setHeaderHeight(int height) {
		mHeader.getLayoutParams().height = height;
		mHeader.requestLayout();
		// The hint shows refreshing while a refresh is pending, otherwise release-to-refresh once
		// height reaches the threshold, otherwise pull-down.
		mHeaderHint.setText(mPullRefreshing ? "正在刷新..." : height >= mTriggerHeight ? "松开刷新数据" : "下拉刷新");
	}

	private void startLoadMore() {
		// Loads start only when enabled, not already loading and a listener is set.
		if (mEnablePullLoad && !mPullLoading && mListener != null) {
			mPullLoading = true;
			mFooter.setText("正在加载...");
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// the row under the finger may have taken the ACTION_DOWN
			float deltaY = mLastY < 0 ? 0 : ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// This starts only at the top and with a downward move or an already open header.
			// Upward moves then shrink the header, clamped at 0, and returning true keeps the list
			// from scrolling, so a 60 px downward move adds 30 px.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (mHeader.getLayoutParams().height > 0 || deltaY > 0)) {
				setHeaderHeight(Math.max(0, mHeader.getLayoutParams().height + (int) (deltaY / 2)));
				return true;
			}
			// deltaY is negative here, so subtracting it adds upward travel.
			if (getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				mPullUp -= deltaY;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// An open header decides the release, refreshing at or past the threshold and
			// collapsing below it, and only a closed header lets a pull-up load.
			if (!mPullRefreshing && mHeader.getLayoutParams().height > 0) {
				if (mHeader.getLayoutParams().height >= mTriggerHeight && mListener != null) {
					mPullRefreshing = true;
					// While refreshing, the header holds at exactly the threshold height.
					setHeaderHeight(mTriggerHeight);
					mListener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			} else if (mPullUp >= mTriggerHeight) {
				startLoadMore();
			}
			// This resets both values, so the next gesture measures from scratch.
			mLastY = -1;
			mPullUp = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
