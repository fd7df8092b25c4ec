/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio491097_TrackInfoError implements java.lang.Runnable {
  final Audio491097 activity;

  Audio491097_TrackInfoError (Audio491097 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run ()
  {
    activity.removeDialog (3);
    // The literal 1 is Toast.LENGTH_LONG.
    Toast.makeText (
      activity, R.string.unable_to_get_track_info, 1)
      .show ();
  }
;
}
