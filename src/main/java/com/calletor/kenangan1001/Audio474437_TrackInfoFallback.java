/*
 * Opens dialog 2 for one item using only its title and description. Artist, album, year and
 * shoutcast are set to empty strings.
 */
package com.calletor.kenangan1001;

final class Audio474437_TrackInfoFallback implements Runnable {
  final Audio474437 audio;
  
  final AudioItem item;
  
  Audio474437_TrackInfoFallback(Audio474437 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.cancelTrackInfoRequest();
    // Here prepareTrackInfoDialog runs before the fields are filled. The TrackInfoCallback path
    // calls it after updateTrackInfoViews.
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
