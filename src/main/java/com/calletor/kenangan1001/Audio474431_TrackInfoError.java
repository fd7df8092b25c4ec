package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio474431_TrackInfoError implements Runnable {
	final Audio474431 outer;
	
	Audio474431_TrackInfoError(Audio474431 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
