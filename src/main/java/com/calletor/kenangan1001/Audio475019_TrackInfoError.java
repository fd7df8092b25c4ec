/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string;
 * the activity's track info fields stay unchanged.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio475019_TrackInfoError implements Runnable {
    final Audio475019 audio;

    Audio475019_TrackInfoError(Audio475019 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
