/*
 * Fills the activity's track-info fields when a lookup completes. It removes dialog 3 and cancels
 * the request, takes the title and description from the AudioItem, and takes the artist, album and
 * year from the result. It then refreshes the views, prepares the dialog and shows dialog 2.
 */
package com.calletor.kenangan1001;

final class TrackInfoLoadedCallback
implements TrackInfoCallback {
    private final AudioItem item;
    final Audio474897 outer;

    TrackInfoLoadedCallback(Audio474897 audio474897, AudioItem audioItem) {
        this.outer = audio474897;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoRequest();
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
