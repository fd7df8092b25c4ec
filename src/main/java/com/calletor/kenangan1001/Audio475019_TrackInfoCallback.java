/*
 * Fills Audio475019's track info fields for one item from a TrackInfo result and shows dialog 2,
 * first removing dialog 3 and calling cancelTrackInfoRequest.
 */
package com.calletor.kenangan1001;

final class Audio475019_TrackInfoCallback implements TrackInfoCallback {
    final Audio475019 audio;
    final AudioItem item;

    Audio475019_TrackInfoCallback(Audio475019 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // On a null result artist, album and year become empty strings; title and description
        // always come from the item.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are updated before showingTrackInfo is set and the dialog is prepared.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
