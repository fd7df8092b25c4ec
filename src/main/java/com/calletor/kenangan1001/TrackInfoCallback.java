package com.calletor.kenangan1001;

/** Receives the tags of a track; null when the track has none. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
