/*
 * Robolectric tests for the log-level setup and the app-folder file helpers. One sets the
 * verbosity preference and re-runs Log.init. The other mounts a card through TestHelp, walks a
 * file through create, write, append, read, move, copy and recursive delete, then checks that a
 * missing source yields null or false.
 */
package com.solvinex.android.sleepnow;

import static com.solvinex.android.sleepnow.TestHelp.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileDataTest {

	@Test
	public void logInitSetsTheLevelFlagsFromTheSetting() {
		// Each setting turns on its own level and all higher ones: 5 leaves warn and error, 2
		// turns everything on, 3 all but verbose.
		pref(Preferences.PREF_VERBOSITY, "5");
		Log.init(ctx());
		assertTrue(Log._WARN && Log._ERROR);
		assertFalse(Log._INFO || Log._DEBUG);
		pref(Preferences.PREF_VERBOSITY, "2");
		Log.init(ctx());
		assertTrue(Log._VERBOSE && Log._DEBUG && Log._INFO);
		pref(Preferences.PREF_VERBOSITY, "3");
		Log.init(ctx());
		assertFalse(Log._VERBOSE);
		assertTrue(Log._DEBUG);
	}

	@Test
	public void filesInTheAppFolderOnAMountedCard() {
		// The card starts unmounted in this environment until mountCard.
		assertFalse(FileData.isMediaCardMounted());
		mountCard();
		assertTrue(FileData.isMediaCardMounted());
		File a = FileData.appFile("a.txt");
		assertTrue(FileData.createFile(a));
		FileData.writeToFile(a, "one\n", false);
		FileData.writeToFile(a, "two", true);
		// readFromFile drops line breaks: "one\n" followed by "two" reads back as "onetwo".
		assertEquals("onetwo", FileData.readFromFile(a));

		File b = FileData.appFile("b.txt");
		assertTrue(FileData.moveFile(a, b, true));
		assertFalse(a.exists());
		assertTrue(FileData.copyFile(b, a, true));
		assertEquals("onetwo", FileData.readFromFile(a));

		File dir = new File(FileData.ensureAppDataDir(), "dir");
		assertTrue(dir.mkdir() && FileData.createFile(new File(dir, "c")));
		// delete removes a directory together with its contents.
		assertTrue(FileData.delete(dir));
		assertFalse(dir.exists());

		// a missing file is reported, not thrown
		assertNull(FileData.readFromFile(dir));
		// A failed move leaves the existing target untouched.
		assertFalse(FileData.moveFile(dir, a, true));
		assertTrue(a.exists());
		assertFalse(FileData.copyFile(dir, a, true));
	}
}
