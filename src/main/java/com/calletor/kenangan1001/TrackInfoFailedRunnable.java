/*
 * Closes the owner's dialog 3, then shows a long toast saying the track info could not be fetched.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class TrackInfoFailedRunnable
        implements Runnable {

    /**
     * Used both to remove the dialog and as the Context for the toast.
     */
    final Audio479492 owner;

    TrackInfoFailedRunnable(Audio479492 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
