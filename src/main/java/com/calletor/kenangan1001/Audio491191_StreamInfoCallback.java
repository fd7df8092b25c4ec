package com.calletor.kenangan1001;

/**
 * Forwards stream metadata for one item to its owner.
 */
final class Audio491191_StreamInfoCallback implements StreamInfoTask.ResultCallback {
	final Audio491191 owner;
	final AudioItem item;

	Audio491191_StreamInfoCallback(Audio491191 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata meta) {
		owner.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String stream, int errorCode) {
		// Only error codes -3 and -1 keep the stream. Every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = stream;
				break;
		}
	}
}
