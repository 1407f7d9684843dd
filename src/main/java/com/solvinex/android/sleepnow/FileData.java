/*
 * Helpers for files in the app's folder on external storage. ensureAppDataDir creates and checks
 * that folder, and appFile resolves names inside it. The other static methods write, create, read,
 * move, copy and recursively delete files. Most of them catch their exceptions, log them through
 * Log and report failure as null or false, so callers must check results; writeToFile returns
 * nothing at all.
 */
package com.solvinex.android.sleepnow;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileData {

	public static boolean isMediaCardMounted() {
		// True only when external storage is mounted read-write and its root also reports
		// writable, so a read-only mount yields false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& android.os.Environment.getExternalStorageDirectory().canWrite();
	}
	
	public static File ensureAppDataDir() {
		if (Log._DEBUG) {
			Log.d(FileData.class, "ensureAppDataDir");
		}
		File file = null;
		File dataDir = new File(Environment.getExternalStorageDirectory(), "data/com.solvinex.android.sleepnow");
		// An existing folder skips mkdirs. A missing folder that mkdirs cannot create leaves the
		// result null, and so does an existing but unwritable one below.
		if (!dataDir.exists() && !dataDir.mkdirs()) {
			if (Log._WARN) {
				Log.w(FileData.class, "ensureAppDataDir couldn't create " + dataDir.getAbsolutePath());
			}
		} else if (!dataDir.canWrite()) {
			if (Log._WARN) {
				Log.w(FileData.class, "ensureAppDataDir can't write to " + dataDir.getAbsolutePath());
			}
		} else {
			// Only a folder that exists and is writable is returned; every other path returns
			// null.
			file = dataDir;
			if (Log._INFO) {
				Log.i(FileData.class, "FileData: ensureAppDataDir " + dataDir.getAbsolutePath());
			}
		}
		return file;
	}

	/**
	 * @param filename
	 * @return can return null value without checking, if file == null => do not continue
	 */
	public static File appFile(String filename) {
		File dataDir = ensureAppDataDir();
		return dataDir != null ? new File(dataDir, filename) : null;
	}

	
	public static void writeToFile(File file, String data, boolean append) {
		try {
			if (Log._INFO) {
				Log.i(FileData.class, "FileData: writeFile " + file.getAbsolutePath());
			}
			// With append true the data goes to the end of an existing file; with false the file
			// is truncated first. Any exception is logged and swallowed, so the caller cannot tell
			// whether the write happened.
			BufferedWriter bos = new BufferedWriter(new FileWriter(file, append));
			try {
				bos.write(data);
				bos.flush();
			} finally {
				// Closing in finally releases the file even when write or flush throws.
				bos.close();
			}
		} catch (Exception ex) {
			Log.e(FileData.class, "writeFile", ex);
		}
	}

	public static boolean createFile(File file) {
		boolean res = false;
		
		try {
			if (Log._INFO) {
				Log.i(FileData.class, "createFile " + file.getAbsolutePath());
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			// res becomes true whenever no exception was thrown, whether the file already existed
			// or createNewFile made it; the boolean that createNewFile returns is not used.
			res = true;
		} catch (Exception ex) {
			Log.e(FileData.class, "createFile", ex);
		}
		return res;
	}

	public static String readFromFile(File file) {
		String res = null;
		if (file.exists()) {
			StringBuilder str = new StringBuilder();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);
				DataInputStream dis = new DataInputStream(bis);
				// Reads until the buffered stream reports no bytes left. Each readLine result is
				// appended without its line terminator, so a file with "a" and "b" on two lines
				// yields "ab".
				while (dis.available() != 0) {
					str.append(dis.readLine());
				}
				// res stays null when the file is missing or reading fails, which sets those cases
				// apart from an empty file, whose result is an empty string.
				res = str.toString();
			} catch (FileNotFoundException ex) {
				Log.e(FileData.class, "readFile", ex);
			} catch (IOException ex) {
				Log.e(FileData.class, "readFile", ex);
			} finally {
				try {
					// Closing fis closes the underlying file; the wrapping streams hold no
					// separate file handle.
					if (fis != null) fis.close();
				} catch (IOException ex) {
					Log.e(FileData.class, "readFile", ex);
				}
			}
		}
		return res;
	}

	/**
	 * Move a file. If overwrite is set and the destination already exists, it is deleted first
	 *
	 * @param src
	 * @param dst
	 * @param overwrite
	 * @return
	 */
	public static boolean moveFile(File src, File dst, boolean overwrite) {
		boolean res = false;
		try {
			if (Log._INFO) {
				Log.i(FileData.class, "moveFile " + src.getAbsolutePath() + " -> " + dst.getAbsolutePath());
			}
			if (!src.exists()) {
				return false;
			}
			// Without overwrite an existing dst is left in place, and the outcome is whatever
			// renameTo returns for it.
			if (overwrite && dst.exists()) {
				dst.delete();
			}
			// renameTo reports failure by returning false rather than throwing.
			res = src.renameTo(dst);
		} catch (Throwable ex) {
			Log.e(FileData.class, "moveFile", ex);
		}
		return res;
	}

	public static boolean copyFile(File src, File dst, boolean overwrite) {

		try {
			if (Log._INFO) {
				Log.i(FileData.class, "copyFile " + src.getAbsolutePath() + " -> " + dst.getAbsolutePath());
			}
			try {
				if (!src.exists()) {
					return false;
				}
				if (overwrite && dst.exists()) {
					dst.delete();
				}
				// dst is created empty before copying; if that throws, the copy ends with false.
				dst.createNewFile();
			}
			catch (IOException ex) {
				Log.e(FileData.class, "copyFile (can't overwerite)", ex);
				return false;
			}

			// A missing or unreadable src throws FileNotFoundException here, and the outer handler
			// returns false.
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = null;

			try {
				outChannel = new FileOutputStream(dst).getChannel();
				// Copies the whole of src, from offset 0 to its size, into dst.
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} catch (IOException ex) {
				Log.e(FileData.class, "copyFile (can't transfer)", ex);
				return false;
			} finally {
				try {
					if (inChannel != null) {
						inChannel.close();
					}
					if (outChannel != null) {
						outChannel.close();
					}
				} catch (IOException ex) {
					Log.e(FileData.class, "copyFile (can't close)", ex);
					// A failure while closing also returns false, even though the bytes may
					// already be in dst.
					return false;
				}
			}
			return true;
		}
		catch (FileNotFoundException ex) {
			Log.e(FileData.class, "copyFile (not found)", ex);
			return false;
		}
	}
	
	static public boolean delete(File dir) {
		// Directories are emptied depth-first by recursing on each child, because File.delete only
		// removes empty directories.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = delete(new File(dir, children[i]));
				if (!success) {
					// The first child that cannot be deleted ends the call with false, and the
					// children deleted before it stay deleted.
					return false;
				}
			}
		}
		return dir.delete();
	}
}
