package com.calletor.kenangan1001;

final class Audio491092_TrackInfoFallback implements Runnable {
	
	final Audio491092 this$0;
	final AudioItem val$item;
	
	Audio491092_TrackInfoFallback(Audio491092 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}
	
	/**
	 * Fills the same fields as the track info callback without info, but the progress refresh
	 * starts before the fields are set.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoRequest();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
