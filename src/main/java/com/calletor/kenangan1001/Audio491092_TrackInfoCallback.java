package com.calletor.kenangan1001;

final class Audio491092_TrackInfoCallback implements TrackInfoCallback {
	
	final Audio491092 this$0;
	final AudioItem val$item;
	
	Audio491092_TrackInfoCallback(Audio491092 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}
	
	/**
	 * Removes dialog 3 and stops the title blink before showing dialog 2. A null info clears
	 * artist, album and year to empty strings instead of keeping earlier values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoRequest();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
