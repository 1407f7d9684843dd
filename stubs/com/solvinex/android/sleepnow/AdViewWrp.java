// Stand-in for the ad service's view wrapper. Ads are not rebuilt here: it shows no ad.
package com.solvinex.android.sleepnow;

import android.app.Activity;

public class AdViewWrp {

	public static AdViewWrp getInstance(Activity activity) {
		return new AdViewWrp();
	}

	public void init(Activity activity, String keywords) {
	}
}
