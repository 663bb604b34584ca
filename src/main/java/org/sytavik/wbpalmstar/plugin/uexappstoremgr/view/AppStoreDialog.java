package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Dialogs of the store's update path.
 */
public class AppStoreDialog {

	/** The server refused the update download: the update quota is used up. */
	public static void showBeyondUpdateCountDialog(Context context) {
		// With a null listener, tapping the button still closes the dialog.
		new AlertDialog.Builder(context).setTitle("提示").setMessage("更新次数已超出限制，暂时不能更新")
				.setPositiveButton("确定", null).show();
	}
}
