/*
 * Fills Audio475022's track info fields for one item from a TrackInfo result and shows dialog 2;
 * the constructor after the method only stores the activity and item.
 */
package com.calletor.kenangan1001;

final class Audio475022_TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio475022 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year; the shoutcast field is cleared in both
        // branches.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views update from the new fields before the dialog is prepared and shown.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    Audio475022_TrackInfoCallback(Audio475022 audio475022, AudioItem audioitem)
    {
        audio = audio475022;
        item = audioitem;
    }
}
