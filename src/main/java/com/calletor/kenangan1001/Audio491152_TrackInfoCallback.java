/*
 * Fills the Audio491152 activity's track info fields when a track info lookup finishes, then shows
 * dialog 2. The title and description always come from the AudioItem, while artist, album and year
 * come from the lookup.
 */
package com.calletor.kenangan1001;

final class Audio491152_TrackInfoCallback implements TrackInfoCallback
{
  final Audio491152 activity;
  final AudioItem item;
  
  Audio491152_TrackInfoCallback(Audio491152 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so no values from an earlier track stay behind.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
