package com.calletor.kenangan1001;

final class Audio474431_StreamInfoCallback implements StreamInfoTask.ResultCallback {
	final Audio474431 outer;
	final AudioItem item;
	
	Audio474431_StreamInfoCallback(Audio474431 paramAudio474431, AudioItem paramAudioItem) {
		outer = paramAudio474431;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackMetadata paramTrackMetadata) {
		outer.showTrackInfoFor(item, paramTrackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the outer object. Other codes are
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastInfoHtml = html;
			break;
		}
	}

}
