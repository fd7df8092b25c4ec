/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string;
 * its constructor only stores the activity.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio475022_TrackInfoError
    implements Runnable
{

    final Audio475022 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio475022_TrackInfoError(Audio475022 audio475022)
    {
        audio = audio475022;
    }
}
