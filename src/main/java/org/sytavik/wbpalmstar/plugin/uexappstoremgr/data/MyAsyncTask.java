package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.os.AsyncTask;

/**
 * 把完成和取消交给 handleOnCompleted / handleOnCanceled，二者都在主线程调用。
 */
public abstract class MyAsyncTask extends AsyncTask<Object, Integer, Object> {

	@Override
	protected void onPostExecute(Object result) {
		handleOnCompleted(this, result);
	}

	@Override
	protected void onCancelled() {
		handleOnCanceled(this);
	}

	public void handleOnCompleted(MyAsyncTask task, Object result) {
	}

	public void handleOnCanceled(MyAsyncTask task) {
	}
}
