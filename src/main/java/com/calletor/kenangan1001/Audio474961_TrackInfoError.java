/*
 * Removes dialog 3 on the Audio474961 screen and shows the unable_to_get_track_info string as a
 * long toast instead of dialog 2.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio474961_TrackInfoError implements Runnable {
	final Audio474961 audio;

	Audio474961_TrackInfoError(Audio474961 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
