/*
 * Copies a TrackInfo result for one item into Audio491092's track info fields, updates the views
 * and shows dialog 2 after removing dialog 3.
 */
package com.calletor.kenangan1001;

final class Audio491092_TrackInfoCallback implements TrackInfoCallback {
	
	final Audio491092 activity;
	final AudioItem item;
	
	Audio491092_TrackInfoCallback(Audio491092 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoRequest();
		this.activity.trackInfoTitle = this.item.title;
		// With a null result artist, album and year are set to empty strings, replacing any
		// earlier item's values.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		// showingTrackInfo is set before the dialog is prepared and shown.
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
