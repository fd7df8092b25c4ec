/*
 * Fills Audio474437's track info fields for one item from a TrackInfo result and shows dialog 2,
 * after removing dialog 3 and calling cancelTrackInfoRequest.
 */
package com.calletor.kenangan1001;

final class Audio474437_TrackInfoCallback implements TrackInfoCallback {
  final Audio474437 audio;
  
  final AudioItem item;
  
  Audio474437_TrackInfoCallback(Audio474437 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    audio.removeDialog(3);
    audio.cancelTrackInfoRequest();
    audio.trackInfoTitle = item.title;
    // A null result gives empty artist, album and year, while title and description always come
    // from the item.
    if (trackinfo != null) {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    } 
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
