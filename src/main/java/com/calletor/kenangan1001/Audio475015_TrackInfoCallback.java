/*
 * Fills Audio475015's track info fields for one item from a TrackInfo result and shows dialog 2
 * after removing dialog 3.
 */
package com.calletor.kenangan1001;

final class Audio475015_TrackInfoCallback
		implements
		TrackInfoCallback {
	final Audio475015 outer;

	final AudioItem item;

	Audio475015_TrackInfoCallback(Audio475015 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo parmInfo) {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		if (parmInfo != null) {
			outer.trackInfoArtist = parmInfo.artist;
			outer.trackInfoAlbum = parmInfo.album;
			outer.trackInfoYear = parmInfo.year;
		} else {
			// The chained assignment sets artist to an empty string and album to that same value,
			// so a null result leaves both empty.
			outer.trackInfoAlbum = (outer.trackInfoArtist = "");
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
