/*
 * Shows toasts from a string resource or from text, keeping the last one in a static slot so a
 * caller can cancel a toast still on screen before showing the next. Hints map an enum value to a
 * fixed long toast.
 */
package com.solvinex.android.sleepnow;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {

	enum Hint { H_SWITCH_GALLERY }

	/**
	 * Holds the most recent toast from any caller.
	 */
	private static Toast sToast;

	public static void displayToastLong(Context ctx, int msg, boolean cancelLast) {
		displayToast(ctx, ctx.getString(msg), Toast.LENGTH_LONG, cancelLast);
	}

	public static void displayToastLong(Context ctx, String msg, boolean cancelLast) {
		displayToast(ctx, msg, Toast.LENGTH_LONG, cancelLast);
	}

	public static void displayToastShort(Context ctx, int msg, boolean cancelLast) {
		displayToast(ctx, ctx.getString(msg), Toast.LENGTH_SHORT, cancelLast);
	}

	public static void displayToastShort(Context ctx, String msg, boolean cancelLast) {
		displayToast(ctx, msg, Toast.LENGTH_SHORT, cancelLast);
	}

	public static void displayHint(Context ctx, Hint hint) {
		switch (hint) {
			case H_SWITCH_GALLERY:
				displayToastLong(ctx, R.string.hint_switch_gallery, true);
				break;
		}
	}

	//  cancelLast: a toast still showing is cancelled before the new one
	private static void displayToast(Context ctx, String msg, int duration, boolean cancelLast) {
		if (cancelLast && sToast != null) {
			sToast.cancel();
		}
		// Replaced even when cancelLast is false, so an earlier toast not cancelled here can no
		// longer be reached.
		sToast = Toast.makeText(ctx, msg, duration);
		sToast.show();
	}
}
