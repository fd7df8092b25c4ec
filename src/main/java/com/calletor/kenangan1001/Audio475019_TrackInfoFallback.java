/*
 * Runnable that shows dialog 2 for one item, with title and description from the item and artist,
 * album, year and shoutcast empty.
 */
package com.calletor.kenangan1001;

final class Audio475019_TrackInfoFallback implements Runnable {
    final Audio475019 audio;
    final AudioItem item;

    Audio475019_TrackInfoFallback(Audio475019 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        // prepareTrackInfoDialog is called here before the fields are set, whereas the callback
        // calls it after.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
