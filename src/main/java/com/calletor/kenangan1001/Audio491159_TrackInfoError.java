package com.calletor.kenangan1001;

import android.widget.Toast;

// Shown when the track info could not be fetched.
//================================================
final class Audio491159_TrackInfoError implements Runnable
{
	final Audio491159 audio;

	Audio491159_TrackInfoError(Audio491159 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dismiss dialog 3 before reporting the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
