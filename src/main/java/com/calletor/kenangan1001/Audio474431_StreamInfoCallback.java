package com.calletor.kenangan1001;

final class Audio474431_StreamInfoCallback implements StreamInfoTask.ResultCallback {
	final Audio474431 outer;
	final AudioItem item;
	
	Audio474431_StreamInfoCallback(Audio474431 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		outer.showTrackInfoFor(item, metadata);
	}

	@Override
	public final void onError(String stream, int errorCode) {
		// Only error codes -3 and -1 keep the stream on the outer object. Other codes are
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastInfoHtml = stream;
			break;
		}
	}

}
