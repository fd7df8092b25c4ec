/*
 * Runnable that removes dialog 3 and shows a long toast with unable_to_get_track_info; no track
 * info field is changed.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio475015_TrackInfoError
		implements
		Runnable {
	final Audio475015 outer;

	Audio475015_TrackInfoError(Audio475015 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
