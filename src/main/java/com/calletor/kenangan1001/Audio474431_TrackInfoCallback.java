/*
 * Fills the track info fields of Audio474431 for one item from a TrackInfo result, then shows
 * dialog 2 after removing dialog 3.
 */
package com.calletor.kenangan1001;

final class Audio474431_TrackInfoCallback implements TrackInfoCallback {
	final Audio474431 outer;
	final AudioItem item;
	
	Audio474431_TrackInfoCallback(Audio474431 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so only title and
		// description carry data.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
