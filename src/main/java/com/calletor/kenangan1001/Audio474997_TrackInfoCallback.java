/*
 * Copies a TrackInfo result for one item into Audio474997's track info fields and shows dialog 2,
 * first removing dialog 3 and calling cancelTrackInfoRequest.
 */
package com.calletor.kenangan1001;

final class Audio474997_TrackInfoCallback implements TrackInfoCallback {
  final Audio474997 activity;
  final AudioItem item;

  Audio474997_TrackInfoCallback(Audio474997 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    this.activity.trackInfoTitle = this.item.title;

    // A null result is allowed: artist, album and year become empty strings, and title and
    // description always come from the item.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    this.activity.updateTrackInfoViews();

    // showingTrackInfo is set before the dialog is prepared and shown.
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
