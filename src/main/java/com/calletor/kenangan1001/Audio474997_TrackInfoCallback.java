package com.calletor.kenangan1001;

final class Audio474997_TrackInfoCallback implements TrackInfoCallback {
  final Audio474997 this$0;
  final AudioItem val$a;

  Audio474997_TrackInfoCallback(Audio474997 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed and the metadata cleared before the fields are refilled, so nothing from
    // a previous track remains.
    this.this$0.removeDialog(3);
    this.this$0.cancelTrackInfoRequest();
    this.this$0.trackInfoTitle = this.val$a.title;

    // Without track info, artist, album and year become empty strings rather than null.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }

    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;

    // Runs only after all fields are set, and the view is refreshed before dialog 2 opens.
    this.this$0.updateTrackInfoViews();

    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
