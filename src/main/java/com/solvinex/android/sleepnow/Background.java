package com.solvinex.android.sleepnow;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ImageView;

/**
 * The background of a screen from Preferences.getPrefBg: "wallpaper" leaves the image clear so
 * that the wallpaper theme shows through, a colour fills it.
 */
public class Background {

	public static Background getBackgroundFromInstance(Object instance) {
		return (instance instanceof Background) ? (Background) instance : new Background();
	}

	public void setBackground(Activity activity, ImageView view, Display.DisplayID id) {
		String bg = Preferences.getPrefBg(activity, id);
		view.setImageDrawable(null);
		view.setBackgroundColor("wallpaper".equals(bg) ? Color.TRANSPARENT : Color.parseColor(bg));
	}
}
