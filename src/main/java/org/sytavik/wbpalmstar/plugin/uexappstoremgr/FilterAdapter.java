/*
 * Adapts a list of AppBean categories to a grid, with one TextView cell per entry labelled with
 * the bean's appName.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;

/**
 * The category grid of the search screen: one cell a category, showing its name (appName).
 */
public class FilterAdapter extends BaseAdapter {

	private Context mContext;
	private List<AppBean> mTypes;

	/**
	 * Keeps the list by reference, so later changes show after notifyDataSetChanged; types must be
	 * non-null, as getCount reads its size.
	 */
	public FilterAdapter(Context context, List<AppBean> types) {
		mContext = context;
		mTypes = types;
	}

	@Override
	public int getCount() {
		return mTypes.size();
	}

	@Override
	public Object getItem(int position) {
		return mTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is; the filter_item layout's root must be a TextView for
		// both casts to hold.
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = (TextView) LayoutInflater.from(mContext).inflate(
					EUExUtil.getResLayoutID("plugin_cmappstore_filter_item"), parent, false);
		}
		cell.setText(mTypes.get(position).getAppName());
		return cell;
	}
}
