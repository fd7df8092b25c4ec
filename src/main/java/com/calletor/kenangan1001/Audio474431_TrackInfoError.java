/*
 * Removes dialog 3 and, in place of an info dialog, shows the unable_to_get_track_info string as a
 * long toast.
 */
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
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
