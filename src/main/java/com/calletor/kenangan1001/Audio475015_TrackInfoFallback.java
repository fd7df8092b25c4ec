package com.calletor.kenangan1001;

final class Audio475015_TrackInfoFallback
		implements
		Runnable {
	final Audio475015 outer;

	final AudioItem item;

	Audio475015_TrackInfoFallback(Audio475015 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Same fields as the TrackInfoCallback path with null info, but prepareTrackInfoDialog runs before
		// they are set.
		outer.cancelTrackInfoRequest();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoAlbum = (outer.trackInfoArtist = "");
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
