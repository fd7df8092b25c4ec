/*
 * Runnable bound to one activity and item; when run it removes dialog 3, calls
 * cancelTrackInfoRequest and rebuilds the track info fields before showing dialog 2.
 */
package com.calletor.kenangan1001;

/**
 * Shows dialog 2 with only the item title and description filled, like the null-info case in
 * Audio474961_TrackInfoCallback.
 */
final class Audio474961_TrackInfoFallback implements Runnable {
	final Audio474961 audio;
	final AudioItem item;

	Audio474961_TrackInfoFallback(Audio474961 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.cancelTrackInfoRequest();
		// Unlike the callback path, prepareTrackInfoDialog is called here before the fields and
		// views are set.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
