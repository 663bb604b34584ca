package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.widget.Button;
import android.widget.GridView;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.AppsListAdapter;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.HeaderGridView;

/**
 * ViewDataManager3 加上主界面网格：下载开始时显示该应用的进度圈，解压（安装）时收起进度圈。
 * 下载中的进度由 "downloadPercent" 广播送到界面。button 可以为 null，这里不使用。
 */
public class ViewDataManager2 extends ViewDataManager3 {

	public ViewDataManager2(Context context, AppTaskList3 appTaskList) {
		super(context, appTaskList);
	}

	/** type 0 下载，1 打开或更新；position 是应用在网格适配器中的位置，可以为 -1 */
	public void launch(AppBean bean, GridView grid, int type, int position, Button button) {
		launch(bean, mContext, type, false, null);
		for (int i = 0; i < mAppTaskList.size(); i++) {
			AppDownTask task = mAppTaskList.getTask(i);
			if (bean.getId().equals(task.getTaskId())) {
				task.position = position;
				if (0 == type && position > -1) {
					getAdapter(grid).updateViewProgress(position, 0, false, false);
				}
			}
		}
	}

	/** type 0 新安装，1 更新（调用者已把新版本设在 bean 上） */
	public void unzip(String filePath, int type, AppBean bean, GridView grid, int position, Button button) {
		if (position > -1) {
			getAdapter(grid).updateViewProgress(position, 100, false, false);
		}
		unzip(filePath, type, bean, 1 == type);
	}

	private static AppsListAdapter getAdapter(GridView grid) {
		return (AppsListAdapter) ((HeaderGridView) grid).getWrapedAdapter();
	}
}
