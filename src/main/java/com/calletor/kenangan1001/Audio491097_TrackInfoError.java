package com.calletor.kenangan1001;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a toast.
 */
final class Audio491097_TrackInfoError implements java.lang.Runnable {
  final Audio491097 this$0;

  Audio491097_TrackInfoError (Audio491097 this$0)
  {
    this.this$0 = this$0;
  }

  @Override
  public final void run ()
  {
    this$0.removeDialog (3);
    // The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText (
      this$0, R.string.unable_to_get_track_info, 1)
      .show ();
  }
;
}
