package com.calletor.kenangan1001;

/**
 * Fills the same fields as the track-info callback, but only from the item's title and
 * description.
 */
final class Audio491097_TrackInfoFallback implements java.lang.Runnable {
  final Audio491097 this$0;

  Audio491097_TrackInfoFallback (Audio491097 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    item = paramAudioItem;
  }

  @Override
  public final void run ()
  {
    this$0.removeDialog (3);
    this$0.cancelTrackInfoRequest ();
    this$0.prepareTrackInfoDialog ();
    this$0.trackInfoTitle = item.title;
    // Blanked so values from an earlier track do not show.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfoViews ();
    this$0.showingTrackInfo = true;
    this$0.showDialog (2);
  }

  private final AudioItem item;
}
