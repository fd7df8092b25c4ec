package com.calletor.kenangan1001;

final class Audio474997_TrackInfoFallback implements Runnable {
  final Audio474997 this$0;
  final AudioItem val$a;

  Audio474997_TrackInfoFallback(Audio474997 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$a = item;
  }

  /**
   * Shows dialog 2 with only the item's title and description; artist, album, year and the
   * shoutcast field are always empty.
   */
  public void run() {
    this.this$0.removeDialog(3);
    this.this$0.cancelTrackInfoRequest();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;

    this.this$0.updateTrackInfoViews();

    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
