/*
 * Launches Activity_Main with the launcher's MAIN/LAUNCHER intent and drains the main looper so
 * startup steps run. It then prints the screen title and its visible texts, followed by those of
 * any dialog still showing. No preferences are set first, unlike the tests that use
 * TestHelp.startMain.
 */
package com.solvinex.android.sleepnow;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: launches Activity_Main as Android's launcher does and prints what the screen
 * shows. Not part of the default test run (mvn test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(getMainLooper()).idle();
		System.out.println("== Screen: " + main.getTitle());
		print(main.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog");
			print(dialog.getWindow().getDecorView());
		}
	}

	/**
	 * Walks the view tree depth first and skips views that are not visible, with their children. A
	 * TextView with text, Buttons included, prints as one line; an empty one prints nothing and
	 * isn't descended. Only ViewGroups are searched further.
	 */
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
