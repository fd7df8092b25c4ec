/*
 * Runnable that closes dialog 3 of Audio491176, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.calletor.kenangan1001;

import android.widget.Toast;

final class Audio491176_TrackInfoError
		implements Runnable
	{
	
		final Audio491176 audio;
	
		Audio491176_TrackInfoError(Audio491176 audio)
		{
			this.audio = audio;
		}

		@Override
		public final void run()
		{
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
