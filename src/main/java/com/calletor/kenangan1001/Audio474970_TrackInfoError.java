/*
 * Removes dialog 3 on the Audio474970 activity and shows the unable_to_get_track_info string as a
 * long toast, so no track info dialog opens.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio474970_TrackInfoError
    implements Runnable
{

	final Audio474970 activity;
	
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio474970_TrackInfoError(Audio474970 activity)
    {
    	this.activity = activity;
    }
}
