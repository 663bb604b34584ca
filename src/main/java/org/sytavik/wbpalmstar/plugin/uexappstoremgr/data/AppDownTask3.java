package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;

/**
 * ViewDataManager3 的下载任务；type 由调用者在自己的 doInBackground 中使用（0 下载，1 打开）。
 */
public class AppDownTask3 extends AppDownTask {

	public AppDownTask3(AppBean bean, Context ctx, int type) {
		super(bean, ctx);
	}
}
