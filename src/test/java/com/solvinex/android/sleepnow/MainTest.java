/*
 * Robolectric tests of the main screen: clock and colours, icon animation, the first-start dialog
 * chain, expiry handling, update note, restore, options menu and purchase link. setUp cuts network
 * access and moves the static App.DEATH_DATE 100 days ahead, saving its value so tearDown can put
 * it back; that keeps tests from leaking the date into each other. Dialogs are driven by clicking
 * buttons by label.
 */
package com.solvinex.android.sleepnow;

import static com.solvinex.android.sleepnow.TestHelp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Original expiry time, restored after each test.
	 */
	private long mDeath;

	@Before
	public void setUp() {
		offline();
		mDeath = App.DEATH_DATE.getTimeInMillis();
		// Far enough ahead that only the expiry tests, which call setDeath again, see a warning.
		setDeath(100);
	}

	@After
	public void tearDown() {
		App.DEATH_DATE.setTimeInMillis(mDeath);
	}

	static void setDeath(int days) {
		// Counted from the moment of the call, so 0 means expiring now and -1 already past.
		App.DEATH_DATE.setTimeInMillis(System.currentTimeMillis());
		App.DEATH_DATE.add(Calendar.DAY_OF_MONTH, days);
	}

	@Test
	public void clockShowsTimeInSettingsAndFollowsZoneChanges() {
		// Key prefix plus "main", the main display's id in lower case.
		pref("time_color_main", "#C00000");
		pref("bg_main", "#000000");
		Activity_Main main = startMain();
		TextView time = main.findViewById(R.id.time);
		Calendar now = Calendar.getInstance();
		assertEquals(android.text.format.DateFormat.format("h:mm", now).toString(), time.getText().toString());
		boolean am = now.get(Calendar.AM_PM) == Calendar.AM;
		// The AM mark is shown in the morning and left INVISIBLE, still taking space, otherwise.
		assertEquals(am ? View.VISIBLE : View.INVISIBLE, main.findViewById(R.id.am).getVisibility());
		// "#C00000" parses to the opaque colour 0xFFC00000.
		assertEquals(0xFFC00000, time.getCurrentTextColor());
		assertEquals(0xFF000000, ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.bg).getBackground()).getColor());

		TimeZone zone = TimeZone.getDefault();
		try {
			// GMT+5 unless the zone is already +5, then GMT-5, so the new default always differs
			// from the old.
			TimeZone.setDefault(TimeZone.getTimeZone(zone.getRawOffset() == 5 * 3600000 ? "GMT-5" : "GMT+5"));
			// The screen updates on this broadcast; idle lets its receiver run before the check.
			main.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
			idle();
			assertEquals(android.text.format.DateFormat.format("h:mm", Calendar.getInstance()).toString(),
					time.getText().toString());
		} finally {
			// Restored in finally so other tests see the host zone even if an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void iconAnimatesEverySecondUnlessHidden() {
		Activity_Main main = startMain();
		ImageView icon = main.findViewById(R.id.icon);
		// One second in the icon shows sleep2; at nine seconds wake, at ten fall.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(R.drawable.sleep2, shadowOf(icon.getDrawable()).getCreatedFromResId());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
		assertEquals(R.drawable.wake, shadowOf(icon.getDrawable()).getCreatedFromResId());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(R.drawable.fall, shadowOf(icon.getDrawable()).getCreatedFromResId());

		pref("hide_icon", true);
		main = startMain();
		// With hide_icon set the icon is GONE, not just hidden.
		assertEquals(View.GONE, main.findViewById(R.id.icon).getVisibility());
	}

	@Test
	public void firstStartRunsAgreementThenTrialThenInstallNoteThenGuide() throws Exception {
		mountCard();
		// A backup file on the card makes the chain end with the restore offer.
		FileData.writeToFile(FileData.appFile("backup.db"), "x", false);
		// Built directly so the first-start agreement dialog is the first thing shown.
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		assertTrue(dialogText().contains(main.getString(R.string.eula_title)));
		click("Accept");
		assertTrue(dialogText().contains(main.getString(R.string.info_title_unlicensed)));
		click("Not now");
		assertTrue(dialogText().contains(main.getString(R.string.info_title_install)));
		click("OK");
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(Activity_Userguide.class.getName(), guide.getComponent().getClassName());
		// The guide is opened at page 1.
		assertEquals(1, guide.getIntExtra("page", 0));
		assertTrue(dialogText().contains(main.getString(R.string.pref_db_restore_title)));
	}

	@Test
	public void refusingTheAgreementClosesTheApp() {
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		click("Refuse");
		assertTrue(main.isFinishing());
	}

	@Test
	public void expiryWarningComesFirstAndUpdateRequiredWhenExpired() {
		// Ten days left: the warning shows with the count filled in, before the unlicensed note.
		setDeath(10);
		Activity_Main main = startMain();
		assertTrue(dialogText().contains(String.format(main.getString(R.string.info_title_deathwarning), 10)));
		click("Not now");
		assertTrue(dialogText().contains(main.getString(R.string.info_title_unlicensed)));

		// At 0 days the trial counts as expired: Sleep Now only toasts that an update is needed
		// and starts no screen.
		setDeath(0);
		main = startMain();
		main.findViewById(R.id.menuSleepNow).performClick();
		assertEquals(main.getString(R.string.error_update_required), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void expiredAndLicensedOpensTheHelpScreenAndCloses() {
		license();
		// Licensed and a day past the date: the help screen opens with the death flag and the main
		// screen finishes.
		setDeath(-1);
		Activity_Main main = startMain();
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Activity_DialogHelp.class.getName(), help.getComponent().getClassName());
		assertTrue(help.getBooleanExtra("death", false));
		assertTrue(main.isFinishing());
	}

	static void license() {
		// The same address under both keys is what these tests use to make the app licensed.
		pref("email", "me@example.com");
		pref("licensed_email", "me@example.com");
	}

	@Test
	public void updateNoteAfterAnUpdateAndSuppressedSectionsStayHidden() {
		license();
		App.mIsNewInstall = false;
		App.mIsUpdate = true;
		Activity_Main main = startMain();
		assertTrue(dialogText().contains(main.getString(R.string.info_title_update)));
		assertFalse(App.mIsNewInstall);
		// Starting after an update stores the current version code, so the note is not shown again
		// for it.
		assertEquals(Util.getVersionCode(main), Preferences.getVersionCode(main));
		((android.widget.CheckBox) dialog().findViewById(R.id.info_section)).setChecked(true);
		click("OK");
		// Ticking the section box before OK keeps the update note from being shown on later
		// starts.
		assertFalse(Dialog_Info.willBeShown(main, Dialog_Info.Info.update));
	}

	@Test
	public void restoreCopiesTheBackupAndRunOffersItsPrograms() throws Exception {
		mountCard();
		sql("INSERT INTO program (name) VALUES ('Nap')");
		assertTrue(FileData.copyFile(ctx().getDatabasePath("SleepNow"), FileData.appFile("backup.db"), true));
		ctx().deleteDatabase("SleepNow");
		Preferences.loadPreferences(ctx());
		// After deletion the reopened fresh database holds one program; the backup holds that plus
		// Nap, so the restore raises the count to 2.
		assertEquals(1, App.mDb.getProgramCount());

		license();
		Activity_Main main = startMain();
		// OK closes the first dialog; Yes accepts the restore offer.
		click("OK");
		click("Yes");
		// The restore runs in the background, so the check waits for the success message.
		await(() -> dialogText().contains(main.getString(R.string.msg_restore_success)));
		click("OK");
		assertEquals(2, App.mDb.getProgramCount());
		main.findViewById(R.id.menuRun).performClick();
		idle();
		// The run dialog lists the restored program.
		assertTrue(dialogText().contains("Nap"));
	}

	@Test
	public void menuOffersUnlockAndDownloadAndOpensScreens() {
		Activity_Main main = startMain();
		dialog().dismiss();
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		// Unlicensed: unlock first, download second, then help, guide and settings at 2, 3 and 4.
		assertEquals(main.getString(R.string.menu_unlock), menu.getItem(0).getTitle().toString());
		assertEquals(main.getString(R.string.menu_download), menu.getItem(1).getTitle().toString());
		for (Class<?> screen : new Class<?>[] { Activity_DialogHelp.class, Activity_Userguide.class, Activity_Preferences.class }) {
			main.onOptionsItemSelected(menu.getItem(screen == Activity_DialogHelp.class ? 2 : screen == Activity_Userguide.class ? 3 : 4));
			assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		main.onOptionsItemSelected(menu.getItem(0));
		assertNotNull(dialog().findViewById(R.id.textbox));

		license();
		main.onPrepareOptionsMenu(menu);
		// Once licensed, unlock is gone and download moves to the top.
		assertEquals(main.getString(R.string.menu_download), menu.getItem(0).getTitle().toString());
		// A long click on Run brings the unlock entry back.
		main.findViewById(R.id.menuRun).performLongClick();
		main.onPrepareOptionsMenu(menu);
		assertEquals(main.getString(R.string.menu_unlock), menu.getItem(0).getTitle().toString());
	}

	@Test
	public void purchaseOpensThePaymentPage() {
		Activity_Main main = startMain();
		click("Purchase");
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Purchase opens the payment page address from resources.
		assertEquals(main.getString(R.string.paypal), page.getDataString());
	}
}
