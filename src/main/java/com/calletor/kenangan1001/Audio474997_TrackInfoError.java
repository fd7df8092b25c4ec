package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio474997_TrackInfoError implements Runnable {
  final Audio474997 this$0;

  Audio474997_TrackInfoError(Audio474997 activity) {
    this.this$0 = activity;
  }

  public void run() {
    // Removes dialog 3 and shows a long toast instead of the track info dialog.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
