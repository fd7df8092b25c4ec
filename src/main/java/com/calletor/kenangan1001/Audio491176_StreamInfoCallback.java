/*
 * Passes a stream info request's outcome for one track to Audio491176: results go to
 * showStreamInfo, where the other StreamInfoCallback classes call showTrackInfo, and errors may
 * save the stream.
 */
package com.calletor.kenangan1001;

final class Audio491176_StreamInfoCallback 
		implements StreamInfoTask.ResultCallback
	{

		final Audio491176 audio;
		final AudioItem item;
		
		Audio491176_StreamInfoCallback(Audio491176 audio, AudioItem audioitem)
		{
			this.audio = audio;
			item = audioitem;
		}

		@Override
		public final void onResult(TrackMetadata metadata)
		{
			audio.showStreamInfo(item, metadata);
		}

		@Override
		public final void onError(String stream, int code)
		{
			// The stream is only kept for these two error codes
			if (code == -3 || code == -1)
			{
				audio.lastBadHtml = stream;
			}
		}
	}
