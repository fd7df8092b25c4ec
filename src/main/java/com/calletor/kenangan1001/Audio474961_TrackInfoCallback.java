/*
 * Copies a TrackInfo result for one item into Audio474961's track info fields, updates the views
 * and shows dialog 2 once dialog 3 is removed.
 */
package com.calletor.kenangan1001;

final class Audio474961_TrackInfoCallback implements TrackInfoCallback {
	final Audio474961 audio;
	final AudioItem item;

	Audio474961_TrackInfoCallback(Audio474961 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.cancelTrackInfoRequest();
		this.audio.trackInfoTitle = this.item.title;
		// A null result is handled here: artist, album and year fall back to empty strings, and
		// the shoutcast field is cleared either way.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
