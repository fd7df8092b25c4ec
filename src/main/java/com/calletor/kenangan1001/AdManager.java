package com.calletor.kenangan1001;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the ad layout empty.
 */
public final class AdManager {
	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
	}

	public static void refresh() {
	}
}
