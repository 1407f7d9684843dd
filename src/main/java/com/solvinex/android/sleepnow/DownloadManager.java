/*
 * Fetches files from the configured server over HttpURLConnection, with one open helper for both
 * file downloads and text answers. downloadSounds writes each numbered sound into the app folder,
 * and checkDownloadCompleted recomputes a flag that hasDownloadCompleted returns until the next
 * check.
 */
package com.solvinex.android.sleepnow;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the servers found at Preferences.getServerUrl and keeps track of the downloaded sounds
 * snd_0.ogg to snd_11.ogg in the app folder.
 */
public class DownloadManager {

	/**
	 * This value is in milliseconds and is used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;
	private Context mContext;
	private boolean mDownloadCompleted;

	public DownloadManager(Context context) {
		mContext = context;
	}

	public static boolean isOnline(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean checkDownloadCompleted() {
		boolean completed = FileData.isMediaCardMounted();
		// The loop stops at the first missing or empty file; an unmounted card gives false without
		// checking any file.
		for (int i = 0; completed && i < Media.NUM_INTERNAL_FILES; i++) {
			File file = FileData.appFile(soundFile(i));
			completed = file != null && file.length() > 0;
		}
		// The result is cached, because hasDownloadCompleted returns only the last check.
		mDownloadCompleted = completed;
		if (Log._INFO) Log.i(getClass(), "checkDownloadCompleted " + Util.toString(completed));
		return completed;
	}

	public boolean hasDownloadCompleted() {
		return mDownloadCompleted;
	}

	/**
	 * Downloads all sounds into the app folder; throws when one fails.
	 */
	public void downloadSounds() throws IOException {
		File dir = FileData.ensureAppDataDir();
		if (dir == null) throw new IOException("no app folder");
		for (int i = 0; i < Media.NUM_INTERNAL_FILES; i++) {
			// Files are fetched in order from 0 upward; a failure stops the loop and leaves the
			// earlier files in place.
			download(mContext, "sounds/" + soundFile(i), new File(dir, soundFile(i)));
		}
	}

	private static String soundFile(int id) {
		return "snd_" + id + ".ogg";
	}

	/**
	 * Copies the server's file at path into dst; a partial file is deleted.
	 */
	static void download(Context ctx, String path, File dst) throws IOException {
		if (Log._INFO) Log.i(DownloadManager.class, "download " + path);
		HttpURLConnection con = open(ctx, path);
		try {
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(dst);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException ex) {
			// The partial or empty file is deleted, then the exception is rethrown so the caller
			// sees the failure.
			dst.delete();
			throw ex;
		} finally {
			con.disconnect();
		}
	}

	/**
	 * The server's text at path, or null when the network or the server fails.
	 */
	static String fetchText(Context ctx, String path) {
		try {
			HttpURLConnection con = open(ctx, path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// getInputStream throws on an error status of 400 or above, so a server error also
				// ends in the null return.
				copy(con.getInputStream(), out);
				return out.toString("UTF-8");
			} finally {
				con.disconnect();
			}
		} catch (IOException ex) {
			Util.reportError("fetch", path, ex, false);
			return null;
		}
	}

	private static HttpURLConnection open(Context ctx, String path) throws IOException {
		// path is resolved against the server URL as a relative reference, so it replaces the
		// base's last path segment unless the base ends with a slash.
		HttpURLConnection con = (HttpURLConnection) new URL(new URL(Preferences.getServerUrl(ctx)), path).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		return con;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
