package com.solvinex.android.sleepnow;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Sleep Now: a gallery of the sounds. A horizontal fling selects the previous or next sound, a
 * vertical move at the left edge and the volume keys change the volume.
 */
public class Activity_QuickProgram extends Activity {

	private static final int FADE_OUT_FAST = 2;
	private MediaSwitcher mMediaSwitcher;
	private Gallery_Sound mwGallery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log._DEBUG) Log.d(getClass(), "onCreate");
		setContentView(R.layout.quick_program);
		Util.setRunToday(this);

		mMediaSwitcher = new MediaSwitcher(this, getApplication(), false);
		mwGallery = (Gallery_Sound) findViewById(R.id.gallery);
		mwGallery.initGallery(mMediaSwitcher, (TextView) findViewById(R.id.description), null,
				App.mDlMgr.hasDownloadCompleted(), true);

		new Gestures(this, findViewById(R.id.quick_root)).setOnGestureEventListener(new Gestures.OnGestureEvent() {
			public void onHorizontalFling(boolean hasRightDirection) {
				// A fling to the right brings the previous sound, like turning back a page.
				if (hasRightDirection) {
					mwGallery.selectPrev();
				} else {
					mwGallery.selectNext();
				}
			}

			public void onVerticalMove(int diff) {
				mMediaSwitcher.changeVolume(diff);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mMediaSwitcher.changeVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen fades the sound out; a screen turned off keeps it playing.
		if (isFinishing()) mMediaSwitcher.fadeOut(FADE_OUT_FAST);
	}

	@Override
	public void onDestroy() {
		mMediaSwitcher.release();
		super.onDestroy();
	}
}
