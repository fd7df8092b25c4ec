/*
 * Runnable that closes dialog 3, cancels the pending request and prepares the dialog, then shows
 * dialog 2 with only the AudioItem's title and description.
 */
package com.calletor.kenangan1001;

final class Audio491191_TrackInfoFallback implements Runnable {
	final Audio491191 owner;
	final AudioItem item;

	Audio491191_TrackInfoFallback(Audio491191 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Artist, album and year all receive the same empty string.
		owner.trackInfoArtist = owner.trackInfoAlbum =
				owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
