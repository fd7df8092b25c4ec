/*
 * Passes metadata for one item to Audio491092.showTrackInfo and, on error, records the stream in
 * lastLoadedHtml only for codes -3 and -1.
 */
package com.calletor.kenangan1001;

final class Audio491092_StreamInfoCallback implements StreamInfoTask.ResultCallback {
	
	final Audio491092 activity;
	final AudioItem item;
	
	Audio491092_StreamInfoCallback(Audio491092 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String stream, int code) {
		// Both cases fall through to an empty default, so every other code does nothing.
		switch (code) {
			case -3:
			case -1:
				this.activity.lastLoadedHtml = stream;
			default:
		}
	}
}
