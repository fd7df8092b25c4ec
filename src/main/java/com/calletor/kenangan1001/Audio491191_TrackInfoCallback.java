/*
 * Fills Audio491191's track info fields from a finished lookup, then updates the views and shows
 * dialog 2.
 */
package com.calletor.kenangan1001;

final class Audio491191_TrackInfoCallback implements TrackInfoCallback {
	final Audio491191 owner;
	final AudioItem item;

	Audio491191_TrackInfoCallback(Audio491191 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			// The chained assignment gives all three fields the same empty string, so a null
			// result leaves none of an earlier track's values.
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
