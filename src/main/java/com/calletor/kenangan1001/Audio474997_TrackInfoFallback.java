/*
 * Runnable that shows dialog 2 for one item with only title and description set and the other
 * track info fields empty.
 */
package com.calletor.kenangan1001;

final class Audio474997_TrackInfoFallback implements Runnable {
  final Audio474997 activity;
  final AudioItem item;

  Audio474997_TrackInfoFallback(Audio474997 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  public void run() {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    // prepareTrackInfoDialog runs here before the fields are filled, unlike in the callback path.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    this.activity.updateTrackInfoViews();

    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
