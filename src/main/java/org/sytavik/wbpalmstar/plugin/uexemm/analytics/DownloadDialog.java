/*
 * Builds an untitled update dialog in code that the back key and outside taps do not close, and
 * can download a package on a background thread. The UI thread sets the listeners, mCancelled and
 * updateType, and the buttons and the download loop read them. updateType decides whether show()
 * starts a download and, in the five-argument form, which listener the negative button calls. When
 * a download ends, a posted runnable dismisses the dialog and shows the result in a toast, and the
 * thread waiting on mLock is woken.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;

/**
 * The update dialog. The three-argument form downloads the full package itself when shown and
 * then wakes the report thread waiting on lock. The five-argument form is the patch path: the
 * report thread drives it through updateUI and the three listeners.
 */
class DownloadDialog extends Dialog {
	private static final String TAG = "DownloadDialog";
	private String mUrl;
	/**
	 * Monitor shared with the caller. downloadPackage notifies it once, after posting the result,
	 * whether the download succeeded, failed or was cancelled.
	 */
	private Object mLock;
	private boolean mForceUpdate;
	/**
	 * The cancel button sets this on the UI thread and the download thread reads it before each
	 * read. It is volatile so the loop sees the change.
	 */
	private volatile boolean mCancelled = false;
	/**
	 * -1 means no state yet, and show() starts the download only then. updateUI with states 0–3
	 * overwrites it, so a dialog shown through updateUI never downloads by itself.
	 */
	int updateType = -1;
	private TextView mText;
	private ProgressBar mProgressBar;
	private Button mPositiveButton;
	private Button mNegativeButton;
	private DialogInterface.OnClickListener mPositiveListener;
	private DialogInterface.OnClickListener mNegativeListener;
	private DialogInterface.OnClickListener mCancelledListener;

	DownloadDialog(Context context, String url, Object lock) {
		this(context, url, lock, null, false);
		mText.setText("正在下载新版本...");
		mProgressBar.setVisibility(View.VISIBLE);
		mPositiveButton.setVisibility(View.GONE);
		mNegativeButton.setText("取消");
		// This listener replaces the one the other constructor set, so in this form the negative
		// and cancelled listeners are never called. The button only raises the flag that the
		// download loop checks.
		mNegativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCancelled = true;
			}
		});
	}

	DownloadDialog(Context context, String url, Object lock, String pkgType, boolean forceUpdate) {
		super(context);
		mUrl = url;
		mLock = lock;
		mForceUpdate = forceUpdate;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses don't close it; only the posted dismiss or a listener does.
		setCancelable(false);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(30, 30, 30, 30);
		mText = new TextView(context);
		// Horizontal style, so setMax and setProgress show the bytes received against the content
		// length.
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setVisibility(View.GONE);
		LinearLayout buttons = new LinearLayout(context);
		mPositiveButton = new Button(context);
		mNegativeButton = new Button(context);
		buttons.addView(mPositiveButton);
		buttons.addView(mNegativeButton);
		layout.addView(mText);
		layout.addView(mProgressBar);
		layout.addView(buttons);
		setContentView(layout);
		mPositiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a tap does nothing.
				if (mPositiveListener != null) {
					mPositiveListener.onClick(DownloadDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
			}
		});
		mNegativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While downloading, this button cancels the download.
				DialogInterface.OnClickListener listener = updateType == 1 ? mCancelledListener : mNegativeListener;
				if (listener != null) {
					listener.onClick(DownloadDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
	}

	/**
	 * 0: the update prompt (hints); 1: downloading; 2: the download failed; 3: resume an unfinished
	 * download. The dialog is shown if it is not yet.
	 */
	void updateUI(int state, String hints) {
		// Example: updateUI(2, null) with mForceUpdate true shows the retry text, positive "重试"
		// and negative "退出". State 1 hides the positive button, shows the bar and always labels
		// the negative "取消". A state outside 0–3 changes only visibility and the negative label.
		updateType = state;
		String negative = mForceUpdate ? "退出" : "取消";
		mProgressBar.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
		mPositiveButton.setVisibility(state == 1 ? View.GONE : View.VISIBLE);
		switch (state) {
			case 0:
				// Null, empty or whitespace-only hints fall back to the default prompt.
				mText.setText(hints == null || hints.trim().length() == 0 ? "发现新版本,是否升级?" : hints);
				mPositiveButton.setText("更新");
				break;
			case 1:
				mText.setText("正在下载更新...");
				negative = "取消";
				break;
			case 2:
				mText.setText("下载失败，是否重试?");
				mPositiveButton.setText("重试");
				break;
			case 3:
				mText.setText("上次的更新未下载完成，是否继续下载?");
				mPositiveButton.setText("继续");
				break;
		}
		mNegativeButton.setText(negative);
		// updateType is already set here, so this show() starts no download.
		if (!isShowing()) {
			show();
		}
	}

	void setPositiveListener(DialogInterface.OnClickListener listener) {
		mPositiveListener = listener;
	}

	void setNegativeListener(DialogInterface.OnClickListener listener) {
		mNegativeListener = listener;
	}

	void setCancelledListener(DialogInterface.OnClickListener listener) {
		mCancelledListener = listener;
	}

	/** ProgressBar's setMax and setProgress may be called off the UI thread. */
	void setMax(int max) {
		mProgressBar.setMax(max);
	}

	void setProgress(int progress) {
		mProgressBar.setProgress(progress);
	}

	@Override
	public void show() {
		super.show();
		// Setting 1 before the thread starts means a second show() starts no second download.
		if (updateType == -1) {
			updateType = 1;
			new Thread(TAG) {
				@Override
				public void run() {
					downloadPackage();
				}
			}.start();
		}
	}

	/** The full package goes to <sdcard>widgetone/down/<name>; the lock is notified in every case. */
	private void downloadPackage() {
		String result = "下载失败";
		try {
			File dir = new File(BUtility.getSdCardRootPath() + "widgetone/down/");
			dir.mkdirs();
			// The file name is the URL text after its last slash, e.g. .../pkg/app.apk gives
			// app.apk. An existing file of that name is overwritten.
			File file = new File(dir, mUrl.substring(mUrl.lastIndexOf("/") + 1));
			HttpResponse response = AnalyticsHttpClient.getAnalyticsHttpClientEx(getContext()).execute(new HttpGet(mUrl));
			InputStream is = response.getEntity().getContent();
			// Any other status writes nothing and keeps the failure text. The stream is closed
			// either way.
			if (response.getStatusLine().getStatusCode() == 200) {
				OutputStream os = new FileOutputStream(file);
				// getContentLength is -1 when the server sends no length.
				setMax((int) response.getEntity().getContentLength());
				byte[] buffer = new byte[4096];
				int len;
				int downloaded = 0;
				// The flag is tested before each read, so a cancel stops at the next 4096-byte
				// chunk and leaves the partial file on disk.
				while (!mCancelled && (len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
					downloaded += len;
					setProgress(downloaded);
				}
				os.close();
				result = mCancelled ? "已取消下载" : "下载完成: " + file.getAbsolutePath();
			}
			is.close();
		} catch (Exception e) {
			LogUtils.oe("downloadPackage", e);
		}
		LogUtils.i(TAG, result);
		final String text = result;
		// Posted to the view so that dismiss and the toast run on the UI thread.
		mText.post(new Runnable() {
			@Override
			public void run() {
				dismiss();
				Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
			}
		});
		// notify needs the monitor held. It wakes one waiter, which may run before the posted
		// dismiss.
		synchronized (mLock) {
			mLock.notify();
		}
	}
}
