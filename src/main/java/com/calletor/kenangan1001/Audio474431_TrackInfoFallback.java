/*
 * Runnable that shows dialog 2 for one item with only title and description set; artist, album,
 * year and the shoutcast field become empty strings.
 */
package com.calletor.kenangan1001;

final class Audio474431_TrackInfoFallback implements Runnable {

  final Audio474431 outer;
	final AudioItem item;
	
	Audio474431_TrackInfoFallback(Audio474431 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
  public final void run() {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		// Here prepareTrackInfoDialog runs before the fields are filled.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
