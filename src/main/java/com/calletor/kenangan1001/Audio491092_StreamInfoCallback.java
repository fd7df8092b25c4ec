package com.calletor.kenangan1001;

final class Audio491092_StreamInfoCallback implements StreamInfoTask.ResultCallback {
	
	final Audio491092 this$0;
	final AudioItem val$item;
	
	Audio491092_StreamInfoCallback(Audio491092 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}
	
	/**
	 * Only codes -3 and -1 store the result in lastLoadedHtml; all other codes are ignored.
	 */
	@Override
	public final void onError(String result, int code) {
		switch (code) {
			case -3:
			case -1:
				this.this$0.lastLoadedHtml = result;
			default:
		}
	}
}
