/*
 * Copies a TrackInfo result for one item into Audio491097's track info fields and shows dialog 2,
 * after removing dialog 3 and calling cancelTrackInfoRequest.
 */
package com.calletor.kenangan1001;

final class Audio491097_TrackInfoCallback implements TrackInfoCallback {
  final Audio491097 activity;

  Audio491097_TrackInfoCallback (Audio491097 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo (TrackInfo trackInfo)
  {
    activity.removeDialog (3);
    activity.cancelTrackInfoRequest ();
    activity.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings; title and description always
    // come from the item.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews ();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog ();
    activity.showDialog (2);
  }

  /**
   * The item is set once, in the constructor.
   */
  private final AudioItem item;
}
