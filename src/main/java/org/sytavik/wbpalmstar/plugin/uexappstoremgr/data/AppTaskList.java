package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 正在进行的下载任务（在主线程中使用）。
 */
public class AppTaskList {

	private final List<AppDownTask> mTasks = new ArrayList<AppDownTask>();

	public int size() {
		return mTasks.size();
	}

	public AppDownTask getTask(int index) {
		return mTasks.get(index);
	}

	/** 是否已有该商店 id 的任务 */
	public boolean isExistTask(String storeId, Context ctx) {
		for (AppDownTask task : mTasks) {
			if (task.getTaskId().equals(storeId)) {
				return true;
			}
		}
		return false;
	}

	public void addTask(AppDownTask task) {
		mTasks.add(task);
	}

	public void removeTask(AppDownTask task) {
		mTasks.remove(task);
	}
}
