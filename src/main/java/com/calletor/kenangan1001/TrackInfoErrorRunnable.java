/*
 * Dismisses dialog 3 on the Audio474897 activity, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
    final Audio474897 outer;

    TrackInfoErrorRunnable(Audio474897 audio474897) {
        this.outer = audio474897;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
