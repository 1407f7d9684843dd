package com.solvinex.android.sleepnow;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on a background thread, optionally under a progress dialog. Afterwards, on the main
 * thread, the dialog is closed and onDone runs, or onAbort when the work threw.
 */
public class ThreadHandler {

	private Runnable mWork;
	private Runnable mOnDone;
	private Runnable mOnAbort;
	private ProgressDialog mProgressDialog;
	private Handler mHandler;

	public ThreadHandler(Runnable work) {
		mWork = work;
		mHandler = new Handler(Looper.getMainLooper());
	}

	public ThreadHandler setOnDone(Runnable onDone) {
		mOnDone = onDone;
		return this;
	}

	public ThreadHandler setOnAbort(Runnable onAbort) {
		mOnAbort = onAbort;
		return this;
	}

	public ThreadHandler showProgressDialog(Context context, String msg, boolean cancelable) {
		mProgressDialog = ProgressDialog.show(context, null, msg, true, cancelable);
		return this;
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				boolean aborted = false;
				try {
					mWork.run();
				} catch (Throwable ex) {
					Log.e(ThreadHandler.class, "work aborted", ex);
					aborted = true;
				}
				final Runnable next = aborted ? mOnAbort : mOnDone;
				mHandler.post(new Runnable() {
					public void run() {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						if (next != null) next.run();
					}
				});
			}
		}).start();
	}
}
