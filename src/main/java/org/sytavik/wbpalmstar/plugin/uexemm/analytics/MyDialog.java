/*
 * Full-screen dialog without a title bar, owned by the Activity passed in; Back never dismisses
 * it, and releasing Back kills the whole app process.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;

public class MyDialog extends Dialog{

	public MyDialog(Context context) {
		super(context, android.R.style.Theme);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The cast throws ClassCastException when the context is not an Activity.
		setOwnerActivity((Activity) context); 
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {//捕捉返回事件按钮  
	    switch (keyCode) {  
	        case KeyEvent.KEYCODE_BACK:  
	            // Consuming the key-down stops Dialog's default Back handling, which would
	            // otherwise close the dialog.
	            return true;  
	        default:  
	            return super.onKeyDown(keyCode, event);  
	    }  
	}
	@Override  
	public boolean onKeyUp(int keyCode, KeyEvent event) {//捕捉返回事件按钮  
	    switch (keyCode) {  
	        case KeyEvent.KEYCODE_BACK:  
	        	android.os.Process.killProcess(android.os.Process.myPid());
	            return true;  
	        default:  
	            return super.onKeyUp(keyCode, event);  
	    }  
	}

}
