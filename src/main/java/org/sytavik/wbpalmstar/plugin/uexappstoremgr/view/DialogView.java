package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The store's loading dialog; the caller shows and dismisses it.
 */
public class DialogView {

	public static Dialog showLoadingDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		// The dialog is returned unshown. Apart from the message it keeps ProgressDialog's default
		// style and cancel behaviour.
		dialog.setMessage(message);
		return dialog;
	}
}
