package com.solvinex.android.sleepnow;

import android.content.Context;

import java.util.Calendar;

/**
 * The phone's 12- or 24-hour setting, and the time formatted with patterns such as "h:mm".
 */
public class DateFormat {

	private Context mContext;

	public DateFormat(Context context) {
		mContext = context;
	}

	public boolean is24Hour() {
		return android.text.format.DateFormat.is24HourFormat(mContext);
	}

	public static CharSequence formatDate(String format, Calendar calendar) {
		return android.text.format.DateFormat.format(format, calendar);
	}
}
