/*
 * Shows how many sounds will be fetched and from which server, and on the start button downloads
 * them on a background thread behind a progress dialog. Either outcome recomputes the download
 * manager's cached completion flag; success closes the screen, while failure leaves it open for
 * another try.
 */
package com.solvinex.android.sleepnow;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Downloads the sounds snd_0.ogg to snd_11.ogg from the sound server into the app folder.
 */
public class Activity_Download extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log._DEBUG) Log.d(getClass(), "onCreate");
		setContentView(R.layout.download);
		((TextView) findViewById(R.id.download_text)).setText(
				getString(R.string.msg_download, Media.NUM_INTERNAL_FILES, Preferences.getServerUrl(this)));
		findViewById(R.id.download_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				download();
			}
		});
	}

	private void download() {
		// Without a network no thread is started and the screen stays as it is.
		if (!DownloadManager.isOnline(this)) {
			ToastManager.displayToastLong(this, R.string.error_network, true);
			return;
		}
		new ThreadHandler(new Runnable() {
			public void run() {
				try {
					App.mDlMgr.downloadSounds();
				} catch (Exception ex) {
					// Runnable.run cannot throw checked exceptions, so the IOException travels out
					// wrapped in an unchecked one.
					throw new RuntimeException(ex);
				}
			}
		})
				.setOnDone(new Runnable() {
					public void run() {
						// The files are checked again so that hasDownloadCompleted reflects what
						// is now on the card.
						App.mDlMgr.checkDownloadCompleted();
						ToastManager.displayToastLong(Activity_Download.this, R.string.msg_download_done, true);
						finish();
					}
				})
				.setOnAbort(new Runnable() {
					public void run() {
						App.mDlMgr.checkDownloadCompleted();
						ToastManager.displayToastLong(Activity_Download.this, R.string.error_download, true);
					}
				})
				.showProgressDialog(this, getString(R.string.text_downloading), false)
				.start();
	}
}
