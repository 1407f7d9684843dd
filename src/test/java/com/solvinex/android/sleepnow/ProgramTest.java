/*
 * Robolectric tests of running sleep programs from the main screen. They check how the run button
 * chooses between one program, several programs or none, and how a program's phases advance under
 * simulated time and hand a result back to the main screen. They also check that stop cancels
 * playback, and that a phase pointing at a track the media store lacks is flagged. Each test
 * starts from setUp's state: no network, the MediaPlayer info and media store providers installed,
 * a licence, and no new-install flag. Program rows are added or removed with raw SQL through
 * TestHelp.sql, before or between screens.
 */
package com.solvinex.android.sleepnow;

import static com.solvinex.android.sleepnow.TestHelp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

	@Before
	public void setUp() {
		offline();
		knowAllMedia();
		mediaStore();
		MainTest.license();
		App.mIsNewInstall = false;
	}

	/**
	 * Clicks run, drains the main looper so posted work completes, and returns the next started
	 * activity. The result is null when the click showed a picker dialog or a toast instead. Each
	 * call consumes that intent from the shadow's queue.
	 */
	private static Intent run(Activity_Main main) {
		main.findViewById(R.id.menuRun).performClick();
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void runStartsTheOnlyProgramOrOffersAPickerOrSaysThereIsNone() {
		sql("INSERT INTO program (name) VALUES ('Nap')");
		Activity_Main main = startMain();
		// With 'Nap' added beside 'Sleep well' there are two programs, so nothing starts. A list
		// dialog shows both, and TextHelp.text's trailing newline per item gives "Nap\nSleep
		// well".
		assertNull(run(main));
		assertTrue(dialogText().contains("Nap\nSleep well"));
		// Item 0 is 'Nap'. Clicking it starts Activity_Program with that row's id in the "id"
		// extra.
		shadowOf(((android.app.AlertDialog) dialog()).getListView()).performItemClick(0);
		Intent program = shadowOf(main).getNextStartedActivity();
		assertEquals(Activity_Program.class.getName(), program.getComponent().getClassName());
		assertEquals("Nap", App.mDb.getProgramName(program.getLongExtra("id", 0)));

		sql("DELETE FROM program WHERE name = 'Nap'");
		// With one program left, run starts it directly without the picker.
		assertEquals("Sleep well", App.mDb.getProgramName(run(main).getLongExtra("id", 0)));

		sql("DELETE FROM program");
		// With no programs, nothing starts and a toast carries error_no_program.
		assertNull(run(main));
		assertEquals(main.getString(R.string.error_no_program), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void programPlaysItsPhasesInOrderAndItsEndClosesTheMainScreen() {
		// With licensed_email cleared, the main screen opens with a dialog, dismissed below.
		// Running the program then uses up today's run, so canRunToday is false afterwards.
		pref("licensed_email", "");
		Activity_Main main = startMain();
		dialog().dismiss();
		Intent intent = run(main);
		// The same intent run returned drives a fresh program screen, so it sees the chosen id and
		// can later be paired with the result.
		Activity_Program program = Robolectric.buildActivity(Activity_Program.class, intent).setup().get();
		TextView sound = program.findViewById(R.id.program_sound);
		assertEquals("Sleep well", ((TextView) program.findViewById(R.id.program_name)).getText().toString());
		assertEquals("Rain", sound.getText().toString());
		NotificationManager nm = (NotificationManager) program.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertFalse(Util.canRunToday(program));

		// phase 1 lasts 30 min, then fades out over 60 s
		MediaTest.advance(30 * 60 * 1000);
		// At exactly 30 minutes the 60 s fade has just begun, so Rain still shows. The extra 60 s
		// ends it and Silence appears.
		assertEquals("Rain", sound.getText().toString());
		MediaTest.advance(60 * 1000);
		assertEquals("Silence", sound.getText().toString());
		// Silence lasts six hours before Wind. Twelve more minutes end the last phase, finish the
		// screen and set RESULT_OK.
		MediaTest.advance(6 * 60 * 60 * 1000);
		assertEquals("Wind", sound.getText().toString());
		MediaTest.advance(12 * 60 * 1000);
		assertTrue(program.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(program).getResultCode());

		// Handing RESULT_OK back to the main screen makes it finish as well.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void stopEndsTheProgramAndTheMainScreenStays() throws Exception {
		Activity_Main main = startMain();
		Activity_Program program = Robolectric.buildActivity(Activity_Program.class, run(main)).setup().get();
		// One simulated second lets phase 1 start playing. mMedia is the program's private player
		// array, and index 0 is phase 1.
		MediaTest.advance(1000);
		Media phase1 = ((Media[]) field(program, "mMedia"))[0];
		assertTrue(phase1.isPlaying());
		program.findViewById(R.id.program_stop).performClick();
		assertFalse(phase1.isPlaying());
		assertTrue(program.isFinishing());
		// Stop halts the player, finishes the screen and reports RESULT_CANCELED. The main screen
		// receives it below and stays open.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(program).getResultCode());
		shadowOf(main).receiveResult(run(main), Activity.RESULT_CANCELED, null);
		assertFalse(main.isFinishing());
	}

	@Test
	public void missingMusicIsMarkedAndTheNoteLeadsToTheProgramList() {
		// Program 7 has one MUSIC phase on sound 99, the track knowAllMedia gives no media info,
		// so startup validation marks it invalid.
		sql("INSERT INTO program (_id, name) VALUES (7, 'Nap')");
		sql("INSERT INTO phase (program_id, phase, sound_id, type) VALUES (7, 0, 99, 'MUSIC')");
		Activity_Main main = startMain();
		// The startup note names info_title_invalid_media. Its OK button opens the program list,
		// where the invalid program carries the "(sound missing)" suffix.
		assertTrue(dialogText().contains(main.getString(R.string.info_title_invalid_media)));
		click("OK");
		Intent list = shadowOf(main).getNextStartedActivity();
		ListView names = Robolectric.buildActivity(Activity_ListPrograms.class, list).setup().get().getListView();
		assertEquals("Nap (sound missing)", names.getItemAtPosition(0));
		assertEquals("Sleep well", names.getItemAtPosition(1));

		// the music is back
		sql("UPDATE phase SET sound_id = 2 WHERE program_id = 7");
		// Track 2 exists in the media store. After revalidating, both the invalid-media preference
		// and the cursor's invalid flag are cleared.
		App.mDb.validateMedia();
		assertFalse(Preferences.getInvalidMedia(main));
		DbAdapter.ProgramCursor c = App.mDb.getPrograms();
		c.moveToFirst();
		assertFalse(c.isInvalid());
	}
}
