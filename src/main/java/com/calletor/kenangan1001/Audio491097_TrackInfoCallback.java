package com.calletor.kenangan1001;

final class Audio491097_TrackInfoCallback implements TrackInfoCallback {
  final Audio491097 this$0;

  Audio491097_TrackInfoCallback (Audio491097 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo (TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the collected fields.
    this$0.removeDialog (3);
    this$0.cancelTrackInfoRequest ();
    this$0.trackInfoTitle = item.title;
    // With no track info, artist, album and year are blanked so values from an earlier track do
    // not carry over.
    if (paramTrackInfo != null) {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }

    // Cleared on both paths.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfoViews ();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog ();
    this$0.showDialog (2);
  }

  private final AudioItem item;
}
