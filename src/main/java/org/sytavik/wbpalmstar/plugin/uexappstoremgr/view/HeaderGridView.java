package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with full-width header rows above the items. Each header row takes numColumns cells:
 * the header itself in the first cell (drawn across the grid's width) and empty cells of the same
 * height after it. Headers are added before setAdapter.
 */
public class HeaderGridView extends GridView {

	private List<View> mHeaders = new ArrayList<View>();
	private ListAdapter mAdapter;

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View v) {
		// The row forces the header to the grid's inner width. For example, a grid 720 wide with
		// 16 padding on each side gives 688. This lets a header in one cell span all the columns.
		FrameLayout row = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
						- HeaderGridView.this.getPaddingRight();
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		};
		row.addView(v);
		// If the grid has no headers when setAdapter runs, the plain adapter is used and headers
		// added later are not shown.
		mHeaders.add(row);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		// Without headers, the adapter is passed through unwrapped.
		super.setAdapter(mHeaders.isEmpty() ? adapter : new HeaderAdapter());
	}

	/** The adapter given to setAdapter, without the header cells. */
	public ListAdapter getWrapedAdapter() {
		return mAdapter;
	}

	/** The on-screen view of the wrapped adapter's item pos, or null when it is not on screen. */
	public View getGridChildAt(int pos) {
		// Item pos comes after all header cells. With 2 headers and 3 columns, item 0 is grid
		// position 6. Subtracting the first visible position turns that into a child index.
		int index = pos + headerCells() - getFirstVisiblePosition();
		return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
	}

	private int headerCells() {
		// Math.max keeps at least one cell per header when getNumColumns reports zero or less.
		return mHeaders.size() * Math.max(1, getNumColumns());
	}

	private class HeaderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return headerCells() + mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerCells() ? null : mAdapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Header cells can't be clicked, so not every item is enabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerCells() && mAdapter.isEnabled(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// Header cells use the list's header/footer type, which it does not recycle. A header
			// view is therefore never handed to the wrapped adapter as convertView.
			return position < headerCells() ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : mAdapter.getItemViewType(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells()) {
				return mAdapter.getView(position - headerCells(), convertView, parent);
			}
			int columns = Math.max(1, getNumColumns());
			// position / columns picks the header row. With 3 columns, positions 3-5 belong to
			// header 1, and only position 3 returns the header view itself.
			final View header = mHeaders.get(position / columns);
			if (position % columns == 0) {
				return header;
			}
			// the rest of a header row: empty cells as high as the header
			return new View(getContext()) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// The filler takes the header's measured height so that every cell in the
					// header row matches it.
					setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
				}
			};
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers are registered on the wrapped adapter, so its notifyDataSetChanged
			// refreshes the grid.
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
