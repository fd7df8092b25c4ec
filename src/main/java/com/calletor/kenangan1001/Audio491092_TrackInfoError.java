/*
 * Closes dialog 3 on its Audio491092 activity, then shows a long toast reporting that track info
 * could not be fetched.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio491092_TrackInfoError implements Runnable {
	
	final Audio491092 activity;
	
	Audio491092_TrackInfoError(Audio491092 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
