/*
 * Opens dialog 2 for one item with only its title and description. Dialog 3 is removed, then
 * clearTrackInfoState and hideTrackInfoViews run before the fields are set and the views
 * refreshed.
 */
package com.calletor.kenangan1001;

final class Audio474432_TrackInfoFallback implements Runnable {
  final Audio474432 audio;
  
  final AudioItem item;
  
  Audio474432_TrackInfoFallback(Audio474432 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearTrackInfoState();
    audio.hideTrackInfoViews();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    // The flag is set before showDialog(2), as in the TrackInfoCallback path.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
