/*
 * Runnable that shows dialog 2 for one item, with title and description from the item and artist,
 * album, year and shoutcast empty.
 */
package com.calletor.kenangan1001;

final class Audio491097_TrackInfoFallback implements java.lang.Runnable {
  final Audio491097 activity;

  Audio491097_TrackInfoFallback (Audio491097 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run ()
  {
    activity.removeDialog (3);
    activity.cancelTrackInfoRequest ();
    // prepareTrackInfoDialog runs before the fields are set, the reverse of the callback's order.
    activity.prepareTrackInfoDialog ();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews ();
    activity.showingTrackInfo = true;
    activity.showDialog (2);
  }

  private final AudioItem item;
}
