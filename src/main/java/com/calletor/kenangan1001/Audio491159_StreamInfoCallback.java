package com.calletor.kenangan1001;

// Receives the stream info result for a track.
//=============================================
final class Audio491159_StreamInfoCallback implements StreamInfoTask.ResultCallback
{
	final Audio491159 audio;
	final AudioItem item;

	Audio491159_StreamInfoCallback(Audio491159 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	// Keeps the stream only for exit reasons -3 and -1.
	@Override
	public final void onError(String stream, int exitReason)
	{
		// Other exit reasons leave the previous lastBadHtml unchanged.
		switch (exitReason)
		{
		case -3:
		case -1:
			audio.lastBadHtml = stream;
			break;
		}
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}	
}
