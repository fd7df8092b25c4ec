/*
 * Runnable that removes dialog 3 of Audio491191 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio491191_TrackInfoError implements Runnable {
	final Audio491191 owner;

	Audio491191_TrackInfoError(Audio491191 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
