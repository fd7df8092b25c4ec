package com.calletor.kenangan1001;

final class Audio475015_StreamInfoCallback
		implements
		StreamInfoTask.ResultCallback {
	final Audio475015 outer;

	final AudioItem item;

	Audio475015_StreamInfoCallback(Audio475015 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata parmMetadata) {
		outer.showTrackInfo(item, parmMetadata);
	}

	@Override
	public final void onError(
			String stream,
			int parmStatus) {
		// Only statuses -1 and -3 keep the stream. Any other status leaves lastErrorHtml
		// unchanged.
		if ((parmStatus == -1)
				|| (parmStatus == -3)) {
			// this stream is not asked again
			outer.lastErrorHtml = stream;
		}
	}
}
