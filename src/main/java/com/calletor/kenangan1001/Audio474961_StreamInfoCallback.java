/*
 * Passes metadata for one item to Audio474961.showTrackInfo; on error, only codes -3 and -1 record
 * the stream in lastFailedUrl, and other codes do nothing.
 */
package com.calletor.kenangan1001;

final class Audio474961_StreamInfoCallback implements StreamInfoTask.ResultCallback {
	final Audio474961 audio;
	final AudioItem item;

	Audio474961_StreamInfoCallback(Audio474961 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String stream, int code) {
		if ((code == -3) || (code == -1))
			this.audio.lastFailedUrl = stream;
	}
}
