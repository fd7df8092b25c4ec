/*
 * On the Audio474432 screen, removes dialog 3 and shows the unable_to_get_track_info string as a
 * long toast; dialog 2 is not opened.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio474432_TrackInfoError implements Runnable {
  final Audio474432 audio;
  
  Audio474432_TrackInfoError(Audio474432 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
