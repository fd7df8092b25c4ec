/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * leaving the track info fields untouched.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio474997_TrackInfoError implements Runnable {
  final Audio474997 activity;

  Audio474997_TrackInfoError(Audio474997 activity) {
    this.activity = activity;
  }

  public void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
