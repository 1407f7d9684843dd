/*
 * Wraps android.util.Log under one tag, prefixing each message with the caller's simple class
 * name. It also holds level flags that callers test before logging. All flags start false, so
 * nothing guarded by them is logged until init sets them from the verbosity preference.
 */
package com.solvinex.android.sleepnow;

import android.content.Context;

class Log {

	public static final String DEFAULT_VERBOSITY = "4"; // 4 = Log.INFO
	public static final String LOGTAG = "SleepNow";
	public static boolean _ERROR = false;
	public static boolean _WARN = false;
	public static boolean _INFO = false;
	public static boolean _DEBUG = false;
	public static boolean _VERBOSE = false;

	public static void init(Context context) {
		_ERROR = false;
		_WARN  = false;
		_INFO  = false;
		_DEBUG = false;
		_VERBOSE = false;
		// Cases fall through, so each level turns on its own flag and every more severe one. For
		// example, WARN sets _WARN and _ERROR, and an unlisted value behaves like DEBUG.
		switch (Preferences.getPrefVerbosity(context)) {
			case android.util.Log.VERBOSE:
				_VERBOSE = true;
			default:
			case android.util.Log.DEBUG:
				_DEBUG = true;
			case android.util.Log.INFO:
				_INFO = true;
			case android.util.Log.WARN:
				_WARN = true;
			case android.util.Log.ERROR:
				_ERROR = true;
		}
	}
	
    static void v(Class<?> classname, String log) {
        android.util.Log.v(LOGTAG, classname.getSimpleName() + ": " + log);
    }

    static void d(Class<?> classname, String log) {
        android.util.Log.d(LOGTAG, classname.getSimpleName() + ": " + log);
    }

    static void i(Class<?> classname, String log) {
        android.util.Log.i(LOGTAG, classname.getSimpleName() + ": " + log);
    }

    static void w(Class<?> classname, String log) {
        android.util.Log.w(LOGTAG, classname.getSimpleName() + ": " + log);
    }

    static void e(Class<?> classname, String log, Throwable tr) {
        android.util.Log.e(LOGTAG, classname.getSimpleName() + ": " + log, tr);
    }

    static void logFile(Class<?> classname, String log) {
    	// Appends a timestamped line to App.mLogFile; writeToFile only logs write errors and never
    	// raises them.
    	FileData.writeToFile(App.mLogFile, Util.getLogMilliTimeStr(System.currentTimeMillis()) + " " + classname.getSimpleName() + ": " + log + "\n", true);
    }

}
