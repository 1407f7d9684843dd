/*
 * Robolectric tests of the app's network paths against a StandInServer on a free localhost port,
 * started in setUp and stopped in tearDown. setUp fills a temporary folder with twelve sounds, an
 * update package and a version file. It then points the server URL preference at the server,
 * mounts the card and goes online. Tests rewrite served files, delete them, go offline or stop the
 * server midway. Work on background threads is waited for with TestHelp.await, which polls a
 * condition and drains the main looper.
 */
package com.solvinex.android.sleepnow;

import static com.solvinex.android.sleepnow.TestHelp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;

/**
 * The app against the stand-in server, started here on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	private File mFolder;
	private StandInServer mServer;

	@Before
	public void setUp() throws Exception {
		mFolder = Files.createTempDirectory("server").toFile();
		new File(mFolder, "sounds").mkdir();
		// Each file's text "ogg N" tells it apart; for example, snd_11.ogg holds "ogg 11".
		for (int i = 0; i < 12; i++) serve("sounds/snd_" + i + ".ogg", "ogg " + i);
		serve("SleepNow.apk", "package");
		// The trailing newline is tolerated, since the first test reads 31 back.
		serve("version", "31\n");
		// Port 0 lets the system pick a free port. getPort then gives the real one for the URL.
		mServer = new StandInServer(0, mFolder);
		pref(Preferences.SERVER_URL, "http://localhost:" + mServer.getPort() + "/");
		mountCard();
		online();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private void serve(String name, String content) throws Exception {
		Files.write(new File(mFolder, name).toPath(), content.getBytes());
	}

	//  The main screen once the startup chain has asked the servers
	private Activity_Main start() throws Exception {
		// Any dialog left from an earlier start is dismissed first, so the condition only sees the
		// new startup dialog. The wait ends once the server answers have produced the unlicensed
		// title or the update button.
		if (dialog() != null) dialog().dismiss();
		final Activity_Main main = startMain();
		await(() -> dialogText().contains(main.getString(R.string.info_title_unlicensed))
				|| dialogText().contains(main.getString(R.string.button_update)));
		return main;
	}

	@Test
	public void updateCheckAtStartSaysNewVersionAndIsReusedForFourDays() throws Exception {
		Activity_Main main = start();
		assertEquals(main.getString(R.string.msg_version), ShadowToast.getTextOfLatestToast());
		// The served 31 is newer, so a msg_version toast shows and 31 is stored.
		assertEquals(31, Preferences.getOnlineVersion(main));

		ShadowToast.reset();
		// While the stored check is recent, the server is not asked again and the stored 31 still
		// triggers the toast.
		serve("version", "30");
		start();
		assertTrue(ShadowToast.showedToast(main.getString(R.string.msg_version)));

		ShadowToast.reset();
		// Dating the stored check five days back, past the four-day reuse, forces a new request.
		// That request reads 30: no toast, and 30 is stored.
		Preferences.setOnlineVersion(main, 31, System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
		start();
		assertFalse(ShadowToast.showedToast(main.getString(R.string.msg_version)));
		assertEquals(30, Preferences.getOnlineVersion(main));
	}

	@Test
	public void updateNowDownloadsThePackageAndOpensTheInstaller() throws Exception {
		long death = App.DEATH_DATE.getTimeInMillis();
		// setDeath(10) changes the static App.DEATH_DATE so that startup offers button_update. The
		// finally block restores it for the tests that follow.
		MainTest.setDeath(10);
		try {
			final Activity_Main main = start();
			click(main.getString(R.string.button_update));
			// The installer intent appears only after the background download. Its data path names
			// the downloaded file, which holds "package".
			await(() -> shadowOf(main).peekNextStartedActivity() != null);
			Intent install = shadowOf(main).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("package", FileData.readFromFile(new File(install.getData().getPath())));
		} finally {
			App.DEATH_DATE.setTimeInMillis(death);
		}
	}

	@Test
	public void unlockAsksTheKeyServerWhichRefuses() throws Exception {
		// With a log file set, the refusal's log line can be read back below.
		App.mLogFile = FileData.appFile("log.txt");
		final Activity_Main main = start();
		assertFalse(App.mEncryption.isLicensed());
		click(main.getString(R.string.menu_unlock));
		((EditText) dialog().findViewById(R.id.textbox)).setText(" Me@Example.com");
		click(main.getString(R.string.button_ok));
		// The key server's "refused" answer gives info_title_wrong_key, leaves the app unlicensed,
		// and logs a millisecond timestamp followed by "Util: wrong key:" and the email.
		await(() -> dialogText().contains(main.getString(R.string.info_title_wrong_key)));
		assertEquals("me@example.com", Preferences.getEmail(main));
		assertFalse(App.mEncryption.isLicensed());
		assertTrue(FileData.readFromFile(App.mLogFile).matches(
				"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} Util: wrong key: me@example.com"));

		offline();
		// Item id 9998 is handled as the unlock entry. Offline, its OK shows error_license_network
		// at once.
		main.onOptionsItemSelected(new RoboMenu(main).add(0, 9998, 0, ""));
		click(main.getString(R.string.button_ok));
		assertEquals(main.getString(R.string.error_license_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadedSoundsRemoveTheMenuItem() throws Exception {
		final Activity_Download download = Robolectric.setupActivity(Activity_Download.class);
		download.findViewById(R.id.download_start).performClick();
		// The screen finishes once every sound is fetched; the last one, snd_11.ogg, is checked by
		// its content.
		await(() -> download.isFinishing());
		assertTrue(App.mDlMgr.hasDownloadCompleted());
		assertEquals("ogg 11", FileData.readFromFile(FileData.appFile("snd_11.ogg")));
		Activity_Main main = startMain();
		Menu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		// With the download complete, onPrepareOptionsMenu leaves out item 9999.
		assertNull(menu.findItem(9999));
	}

	@Test
	public void offlineServerDownOrFileMissingFailWithAMessage() throws Exception {
		// Without snd_5.ogg the server answers 404 during the download. The result is an
		// error_download toast, an incomplete download, and a screen that stays open.
		new File(mFolder, "sounds/snd_5.ogg").delete();
		final Activity_Download download = Robolectric.setupActivity(Activity_Download.class);
		download.findViewById(R.id.download_start).performClick();
		await(() -> download.getString(R.string.error_download).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(App.mDlMgr.hasDownloadCompleted());
		assertFalse(download.isFinishing());

		offline();
		download.findViewById(R.id.download_start).performClick();
		// Offline, the refusal comes before any request, so no await is needed.
		assertEquals(download.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());

		mServer.stop();
		// With the network off and the server stopped, the version check returns 0 and
		// setPermissions returns the error_license_network id.
		assertEquals(0, Util.checkOnlineVersion(download));
		assertEquals(Integer.valueOf(R.string.error_license_network), App.mEncryption.setPermissions(download, null));
	}
}
