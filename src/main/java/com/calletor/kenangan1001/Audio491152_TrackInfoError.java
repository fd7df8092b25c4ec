package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio491152_TrackInfoError
  implements Runnable
{
  final Audio491152 activity;
  
  Audio491152_TrackInfoError(Audio491152 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first, so it does not stay up behind the toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
