/*
 * Runnable that shows dialog 2 for one item with only title and description filled, and artist,
 * album, year and shoutcast empty.
 */
package com.calletor.kenangan1001;

final class Audio475022_TrackInfoFallback
    implements Runnable
{

    final Audio475022 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        // Here prepareTrackInfoDialog precedes the field writes, whereas the callback calls it
        // after updating the views.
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

    Audio475022_TrackInfoFallback(Audio475022 audio475022, AudioItem audioitem)
    {
        audio = audio475022;
        item = audioitem;
    }
}
