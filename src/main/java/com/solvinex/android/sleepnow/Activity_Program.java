/*
 * Runs a stored program phase by phase: it reads each phase row, builds a Media for it, starts and
 * stops it with the row's duration and fade, and lets its end callback start the next phase.
 * Phases without a row are skipped, and running past the last one finishes with RESULT_OK. mMedia
 * keeps each phase's Media by index so that stopping and destroying reach all of them.
 */
package com.solvinex.android.sleepnow;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvinex.android.sleepnow.DbAdapter.Phase;

/**
 * Plays the program of the extra "id": each phase's sound in turn, started and stopped with its
 * fade. Stop or Back end it with RESULT_CANCELED, the end of the last phase with RESULT_OK.
 */
public class Activity_Program extends Activity implements Media.EndOfMediaInterface {

	private static final String CHANNEL = "program";
	private long mProgramId;
	/**
	 * There is one slot per phase, filled in startPhase; a slot stays null for a skipped or
	 * unreached phase.
	 */
	private Media[] mMedia = new Media[Phase.values().length];
	private TextView mwSound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log._DEBUG) Log.d(getClass(), "onCreate");
		setContentView(R.layout.program);
		// Without the extra the id is -1, which matches no row because AUTOINCREMENT ids start at
		// 1; every phase is then skipped and the activity ends at once with RESULT_OK.
		mProgramId = getIntent().getLongExtra("id", -1);
		String name = App.mDb.getProgramName(mProgramId);
		((TextView) findViewById(R.id.program_name)).setText(name);
		mwSound = (TextView) findViewById(R.id.program_sound);
		findViewById(R.id.program_stop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopProgram();
			}
		});

		Preferences.setProgramEnded(this, false);
		Util.setRunToday(this);
		showNotification(name);
		startPhase(0);
	}

	private void startPhase(int index) {
		// With three phases, index 3 is past the last one and ends the program.
		if (index >= mMedia.length) {
			if (Log._INFO) Log.i(getClass(), "program ended");
			setResult(RESULT_OK);
			finish();
			return;
		}
		Phase phase = Phase.values()[index];
		Cursor c = App.mDb.getPhase(mProgramId, phase);
		if (!c.moveToFirst()) {
			c.close();
			// A missing phase row moves straight on: for a program with rows for phases 1 and 3,
			// index 1 recurses to index 2 within the same call.
			startPhase(index + 1);
			return;
		}
		Media media = new Media(this, index);
		mMedia[index] = media;
		media.setSoundDetail(mProgramId, phase,
				c.getLong(c.getColumnIndexOrThrow(DbAdapter.KEY_SOUND_ID)),
				Media.SoundType.valueOf(c.getString(c.getColumnIndexOrThrow(DbAdapter.KEY_TYPE))),
				c.getString(c.getColumnIndexOrThrow(DbAdapter.KEY_URI)),
				c.getInt(c.getColumnIndexOrThrow(DbAdapter.KEY_SHUFFLE)) != 0,
				c.getInt(c.getColumnIndexOrThrow(DbAdapter.KEY_VOLUME)),
				c.getInt(c.getColumnIndexOrThrow(DbAdapter.KEY_REPEAT)) != 0);
		// Duration and fade are read before the cursor closes, since it cannot be read after that.
		int duration = c.getInt(c.getColumnIndexOrThrow(DbAdapter.KEY_DURATION));
		int fade = c.getInt(c.getColumnIndexOrThrow(DbAdapter.KEY_FADE));
		c.close();

		Media.SoundDetail sound = media.getSoundDetail();
		mwSound.setText(Media.getSoundVisualDescription(this, sound.id, sound.type, sound.uri, 0));
		media.setEndOfMediaCallback(this);
		media.start(0, fade, false);
		media.stop(duration, fade, false, false);
	}

	public void onMediaEnded(int mediaId) {
		// Phase Media are created with their index as id, so for them mediaId + 1 names the next
		// phase.
		startPhase(mediaId + 1);
	}

	private void stopProgram() {
		if (Log._INFO) Log.i(getClass(), "stopProgram");
		for (Media media : mMedia) {
			if (media != null) {
				media.removeMediaCallbacks();
				media.stopMedia();
			}
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		stopProgram();
	}

	@Override
	public void onDestroy() {
		for (Media media : mMedia) {
			if (media != null) media.releaseMedia();
		}
		Util.cancelNotification(this);
		super.onDestroy();
	}

	//  An ongoing notification that leads back to this screen
	private void showNotification(String name) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// On API 26 and later a notification is posted only through a channel, which is created
		// here with low importance.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		// FLAG_ACTIVITY_SINGLE_TOP brings back the running screen when it is on top, instead of
		// stacking a new one.
		PendingIntent intent = PendingIntent.getActivity(this, 0,
				new Intent(this, Activity_Program.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.sleep)
				.setContentTitle(name)
				.setContentText(getString(R.string.msg_program_running))
				.setOngoing(true)
				.setContentIntent(intent);
		nm.notify(Util.NOTIFICATION_ID, builder.build());
	}
}
