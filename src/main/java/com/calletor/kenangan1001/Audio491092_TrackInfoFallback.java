/*
 * Runnable that shows dialog 2 for one item with only the item's title and description and the
 * other track info fields empty.
 */
package com.calletor.kenangan1001;

final class Audio491092_TrackInfoFallback implements Runnable {
	
	final Audio491092 activity;
	final AudioItem item;
	
	Audio491092_TrackInfoFallback(Audio491092 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoRequest();
		// prepareTrackInfoDialog is called before the fields are filled, unlike in the callback
		// path.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
