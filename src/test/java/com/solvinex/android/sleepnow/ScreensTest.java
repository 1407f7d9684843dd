/*
 * Robolectric tests of the screens behind the main screen's options menu: settings, user guide and
 * info. open fills a RoboMenu through onPrepareOptionsMenu, selects an item by index and builds
 * the activity the main screen then started. The indexes 4, 3 and 2 therefore depend on the menu's
 * order as prepared in this state. Settings reach the main screen only when it is paused and
 * resumed, which the test drives through its controller.
 */
package com.solvinex.android.sleepnow;

import static com.solvinex.android.sleepnow.TestHelp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;

import com.solvinex.android.sleepnow.DbAdapter.Phase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		offline();
		knowAllMedia();
	}

	//  The screen that the main screen's menu item at index opens
	private <T extends android.app.Activity> T open(Activity_Main main, int index, Class<T> screen) {
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(index));
		return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void settingsShowOnTheMainScreenWhenItReturns() throws Exception {
		// The background starts as a plain colour rather than the wallpaper, so the first resume
		// only repaints the screen.
		pref("bg_main", "#000000");
		// The controller is kept so that this same main screen can be paused and resumed after the
		// settings change.
		ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class).setup();
		Activity_Main main = controller.get();
		dialog().dismiss();
		Activity_Preferences settings = open(main, 4, Activity_Preferences.class);
		((ListPreference) settings.findPreference("time_color_main")).setValue("#4060FF");
		((ListPreference) settings.findPreference("font")).setValue("3");
		((ListPreference) settings.findPreference("bg_main")).setValue("#00002A");
		((CheckBoxPreference) settings.findPreference("hide_icon")).setChecked(true);
		// Resuming applies each changed setting. "#4060FF" becomes colour 0xFF4060FF with full
		// alpha, font "3" gives monospace, the background is repainted and the icon is hidden.
		controller.pause().resume();
		TextView time = main.findViewById(R.id.time);
		assertEquals(0xFF4060FF, time.getCurrentTextColor());
		assertEquals(Typeface.MONOSPACE, time.getTypeface());
		assertEquals(0xFF00002A, ((ColorDrawable) main.findViewById(R.id.bg).getBackground()).getColor());
		assertEquals(View.GONE, main.findViewById(R.id.icon).getVisibility());

		// the wallpaper needs the screen to start anew
		((ListPreference) settings.findPreference("bg_main")).setValue("wallpaper");
		// The wallpaper value makes the resume finish the screen and start a new Activity_Main
		// instead of repainting.
		controller.pause().resume();
		assertTrue(main.isFinishing());
		assertEquals(Activity_Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// the volume range reaches Media
		((ListPreference) settings.findPreference("max_vol")).setValue("0.5");
		Media media = new Media(settings, 0);
		media.setSoundDetail(-1, Phase.PHASE_1, 0, Media.SoundType.INTERNAL, null, false, 100, true);
		media.start(0, 0, false);
		idle();
		// max_vol "0.5" scales the player's volume, so a detail volume of 100 yields a left volume
		// of 0.5.
		assertEquals(0.5f, shadowOf((MediaPlayer) field(media, "mMediaPlayer")).getLeftVolume(), 0f);
	}

	@Test
	public void helpOpensTheGuideAtItsFirstPageAndTurnsPages() {
		Activity_Main main = startMain();
		dialog().dismiss();
		Activity_Userguide guide = open(main, 3, Activity_Userguide.class);
		String[] pages = main.getResources().getStringArray(R.array.userguide);
		TextView page = guide.findViewById(R.id.guide_page);
		assertEquals(pages[0], page.getText().toString());
		// On the first page previous is disabled, while next and previous step through
		// R.array.userguide.
		assertFalse(guide.findViewById(R.id.guide_prev).isEnabled());
		guide.findViewById(R.id.guide_next).performClick();
		assertEquals(pages[1], page.getText().toString());
		guide.findViewById(R.id.guide_prev).performClick();
		assertEquals(pages[0], page.getText().toString());

		// as the install note opens it
		guide = Robolectric.buildActivity(Activity_Userguide.class,
				new Intent(main, Activity_Userguide.class).putExtra("page", 1)).setup().get();
		// The "page" extra opens the guide directly at that index, here the second page.
		assertEquals(pages[1], ((TextView) guide.findViewById(R.id.guide_page)).getText().toString());
	}

	@Test
	public void infoShowsNameAndVersionOrThatTheVersionExpired() {
		Activity_Main main = startMain();
		dialog().dismiss();
		Activity_DialogHelp info = open(main, 2, Activity_DialogHelp.class);
		// TestHelp.text joins the visible texts of the dialog's whole window.
		String text = TestHelp.text(info.getWindow().getDecorView());
		assertTrue(text.contains("Sleep Now 3.0"));
		assertFalse(text.contains(main.getString(R.string.msg_expired)));

		info = Robolectric.buildActivity(Activity_DialogHelp.class,
				new Intent(main, Activity_DialogHelp.class).putExtra("death", true)).setup().get();
		text = TestHelp.text(info.getWindow().getDecorView());
		// With the "death" extra, the expired message is followed on the next line by update_info.
		assertTrue(text.contains(main.getString(R.string.msg_expired) + "\n" + main.getString(R.string.update_info)));
	}
}
