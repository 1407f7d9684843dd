/*
 * Robolectric tests of the Sleep Now screen opened from the main screen. They cover the sound
 * gallery, the Media players inside its MediaSwitcher, swipes, edge drags and volume keys, and the
 * once-a-day limit without a licence. sleepNow builds the screen and caches the gallery and
 * switcher in fields that the other helpers read. It must therefore run first in each test, and
 * again after the files on storage change. Private state is read by reflection through
 * TestHelp.field, and time moves through MediaTest.advance.
 */
package com.solvinex.android.sleepnow;

import static com.solvinex.android.sleepnow.TestHelp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QuickProgramTest {

	/**
	 * Set by sleepNow and read by the helpers below.
	 */
	private Activity_QuickProgram mQuick;
	private Gallery_Sound mGallery;
	private MediaSwitcher mSwitcher;

	@Before
	public void setUp() {
		offline();
		knowAllMedia();
	}

	//  Sleep Now on the main screen, and the screen it opens
	private void sleepNow() throws Exception {
		Activity_Main main = startMain();
		dialog().dismiss();
		main.findViewById(R.id.menuSleepNow).performClick();
		mQuick = Robolectric.buildActivity(Activity_QuickProgram.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		idle();
		mGallery = mQuick.findViewById(R.id.gallery);
		mSwitcher = field(mQuick, "mMediaSwitcher");
	}

	/**
	 * One of the switcher's two players. The first sound plays on index 1, and the next selected
	 * sound loads on index 0 while the old one fades out.
	 */
	private Media media(int i) throws Exception {
		return ((Media[]) field(mSwitcher, "mMedia"))[i];
	}

	private String description() {
		return ((TextView) mQuick.findViewById(R.id.description)).getText().toString();
	}

	/**
	 * The event uses down time 0 and meta state 0; only the event time moves between calls.
	 */
	private void touch(View view, int action, float x, float y, long time) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	/**
	 * Down, one midway move and up within 20 ms at y 300 on the root count as a fling. Left to
	 * right (a rising x) goes to the previous sound, right to left to the next.
	 */
	private void fling(float fromX, float toX) {
		View root = mQuick.findViewById(R.id.quick_root);
		long t = SystemClock.uptimeMillis();
		touch(root, MotionEvent.ACTION_DOWN, fromX, 300, t);
		touch(root, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, t + 10);
		touch(root, MotionEvent.ACTION_UP, toX, 300, t + 20);
		idle();
	}

	@Test
	public void sleepNowPlaysTheFirstSoundsAndOffersTheOthersWithTheDownload() throws Exception {
		sleepNow();
		// All 12 sounds are offered even though no sound file has been downloaded.
		assertEquals(12, mGallery.getCount());
		assertEquals("Rain", description());
		assertTrue(media(1).isPlaying());
		// The fade-in starts at volume 2 and reaches 65 after two seconds.
		assertEquals(2, media(1).getVolume());
		MediaTest.advance(2000);
		assertEquals(65, media(1).getVolume());

		// Position 2 loads sound id 2, Wind, on the other player. Both play during the crossfade,
		// and the old player stops within two seconds.
		mGallery.setSelection(2);
		idle();
		assertEquals("Wind", description());
		assertEquals(2, media(0).getSoundDetail().id);
		assertTrue(media(0).isPlaying() && media(1).isPlaying());
		MediaTest.advance(2000);
		assertFalse(media(1).isPlaying());

		// Position 3 has no file yet, so the description offers the download and the current sound
		// stays 2.
		mGallery.setSelection(3);
		idle();
		assertEquals(mQuick.getString(R.string.msg_available_download), description());
		assertEquals(2, mSwitcher.getCurrentSound());

		// Once the card is mounted and snd_0.ogg to snd_11.ogg are written, a new screen plays
		// position 3 from snd_3.ogg.
		mountCard();
		for (int i = 0; i < 12; i++) FileData.writeToFile(FileData.appFile("snd_" + i + ".ogg"), "ogg", false);
		sleepNow();
		mGallery.setSelection(3);
		idle();
		assertEquals("Forest", description());
		String file = new File(FileData.ensureAppDataDir(), "snd_3.ogg").getAbsolutePath();
		assertEquals(DataSource.toDataSource(file), shadowOf((MediaPlayer) field(media(0), "mMediaPlayer")).getDataSource());
	}

	@Test
	public void flingMovesToTheNextOrPreviousSoundAndWraps() throws Exception {
		sleepNow();
		// From position 0, a right swipe wraps to 11. A left swipe from 11 wraps to 0, and another
		// reaches 1, Waves.
		fling(100, 300);
		assertEquals(11, mGallery.getSelectedItemPosition());
		fling(300, 100);
		assertEquals(0, mGallery.getSelectedItemPosition());
		fling(300, 100);
		assertEquals(1, mGallery.getSelectedItemPosition());
		assertEquals("Waves", description());

		// the swipe hint shows once
		mGallery.performItemClick(mGallery.getSelectedView(), 1, 1);
		// The first tap shows hint_switch_gallery. The second adds no toast, so the count stays 1.
		assertEquals(mQuick.getString(R.string.hint_switch_gallery), ShadowToast.getTextOfLatestToast());
		mGallery.performItemClick(mGallery.getSelectedView(), 1, 1);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void edgeDragAndVolumeKeysChangeTheVolumeAndTheNextSoundKeepsIt() throws Exception {
		sleepNow();
		MediaTest.advance(2000);
		View root = mQuick.findViewById(R.id.quick_root);
		int height = root.getHeight();
		// a fifth of the height up at the left edge: 10 steps of 2.5 %
		touch(root, MotionEvent.ACTION_DOWN, 5, height - 1, 0);
		// (height + 4) / 5 rounds the fifth up; for a height of 800 that is 804 / 5 = 160 px. The
		// ten steps of 2.5 % take 65 to 90.
		touch(root, MotionEvent.ACTION_MOVE, 5, height - 1 - (height + 4) / 5, 10);
		assertEquals(90, media(1).getVolume());
		// away from the edge nothing changes
		touch(root, MotionEvent.ACTION_MOVE, root.getWidth() / 2, 0, 20);
		assertEquals(90, media(1).getVolume());

		// One volume-down key lowers the volume by 3, from 90 to 87.
		mQuick.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(87, media(1).getVolume());
		mGallery.selectNext();
		idle();
		// The next sound's detail carries over the 87, so a switch keeps the chosen volume.
		assertEquals(87, media(0).getSoundDetail().volume);
	}

	@Test
	public void unlicensedSecondSleepNowOfTheDayOffersPurchase() throws Exception {
		// This class sets no licence. After one Sleep Now run, the icon on the same day shows
		// info_msg_not_today with a purchase button and starts nothing.
		sleepNow();
		mQuick.finish();
		Activity_Main main = startMain();
		dialog().dismiss();
		main.findViewById(R.id.icon).performClick();
		assertTrue(dialogText().contains(main.getString(R.string.info_msg_not_today)));
		assertTrue(dialogText().contains(main.getString(R.string.button_purchase)));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
