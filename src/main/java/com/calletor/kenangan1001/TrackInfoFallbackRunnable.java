/*
 * Shows track info built from the AudioItem alone. It removes dialog 3, cancels the pending
 * request and prepares the dialog, then sets the title and description from the item. Artist,
 * album, year and shoutcast are blanked before the views are refreshed and dialog 2 is shown.
 */
package com.calletor.kenangan1001;

final class TrackInfoFallbackRunnable
implements Runnable {
    private final AudioItem item;
    final Audio474897 outer;

    TrackInfoFallbackRunnable(Audio474897 audio474897, AudioItem audioItem) {
        this.outer = audio474897;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoRequest();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
