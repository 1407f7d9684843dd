/*
 * Builds an info dialog through chained setters on one layout: a title and message, images or
 * buttons inserted into the content at given positions, and two bottom buttons that each close the
 * dialog before running their action. A section ties the dialog to a preference key; when its box
 * is ticked at dismiss time the key is set, and from then on willBeShown returns false for that
 * section.
 */
package com.solvinex.android.sleepnow;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a message that may hold an image or a button, up to two buttons and a
 * "don't show this again" box for a section.
 */
public class Dialog_Info extends Dialog {

	enum Info { install, update, solvinex }

	/**
	 * This is the prefix of the suppression keys, for example info_suppressed_update for the
	 * update section.
	 */
	private static final String SUPPRESSED = "info_suppressed_";
	private LinearLayout mwContent;
	private TextView mwMsg;
	private CheckBox mwSection;
	private Button mwButton1;
	private Button mwButton2;
	private Info mSection;

	public Dialog_Info(Context context, int style) {
		super(context, style);
		setContentView(R.layout.dialog_info);
		mwContent = (LinearLayout) findViewById(R.id.info_content);
		mwMsg = (TextView) findViewById(R.id.info_msg);
		mwSection = (CheckBox) findViewById(R.id.info_section);
		mwButton1 = (Button) findViewById(R.id.button1);
		mwButton2 = (Button) findViewById(R.id.button2);
	}

	/**
	 * False once the section was suppressed; install and update also need a new install or an
	 * update.
	 */
	static boolean willBeShown(Context ctx, Info section) {
		if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(SUPPRESSED + section.name(), false)) {
			return false;
		}
		switch (section) {
			case install:
				// A stored suppression wins over these flags, which App sets from the stored
				// version code at start.
				return App.mIsNewInstall;
			case update:
				return App.mIsUpdate;
			default:
				return true;
		}
	}

	/**
	 * These overloads turn resource ids into strings and end in setMsg(String, String).
	 */
	public Dialog_Info setMsg(int title, int msg) {
		return setMsg(title, getContext().getString(msg));
	}

	public Dialog_Info setMsg(int title, String msg) {
		return setMsg(getContext().getString(title), msg);
	}

	public Dialog_Info setMsg(String title, String msg) {
		setTitle(title);
		mwMsg.setText(msg);
		return this;
	}

	public Dialog_Info setMsgImg(int index, int drawable) {
		ImageView img = new ImageView(getContext());
		img.setImageResource(drawable);
		// index is a child position in the content layout; children already at or after it move
		// one place later.
		mwContent.addView(img, index);
		return this;
	}

	public Dialog_Info setMsgBtn(int index, int text, View.OnClickListener listener) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(listener);
		mwContent.addView(button, index);
		return this;
	}

	//  A null Runnable only closes the dialog
	public Dialog_Info setButtons(int text1, int text2, Runnable onButton1, Runnable onButton2) {
		setButton(mwButton1, text1, onButton1);
		setButton(mwButton2, text2, onButton2);
		return this;
	}

	public Dialog_Info setOnDone(Runnable onDone) {
		// OK replaces the first button, and the second is hidden so that only one choice is left.
		setButton(mwButton1, R.string.button_ok, onDone);
		mwButton2.setVisibility(View.GONE);
		return this;
	}

	public Dialog_Info setOnCancel(final Runnable onCancel) {
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// onCancel must not be null; it runs when the dialog is cancelled, not when one of
				// the buttons closes it.
				onCancel.run();
			}
		});
		return this;
	}

	public Dialog_Info setSection(Info section) {
		mSection = section;
		// The box stays hidden until a section is set, so without a section nothing is stored.
		mwSection.setVisibility(View.VISIBLE);
		return this;
	}

	//  Every way of closing stores the choice of the section box
	@Override
	public void dismiss() {
		if (mSection != null && mwSection.isChecked()) {
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
					.putBoolean(SUPPRESSED + mSection.name(), true).commit();
		}
		super.dismiss();
	}

	private void setButton(Button button, int text, final Runnable onClick) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing first stores the section choice before the action runs, even if the
				// action then throws.
				dismiss();
				if (onClick != null) onClick.run();
			}
		});
	}
}
