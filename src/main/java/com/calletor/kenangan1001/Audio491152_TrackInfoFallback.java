/*
 * Runnable that shows dialog 2 for a track without any looked-up info: it closes dialog 3, cancels
 * the pending request and fills the fields from the AudioItem alone.
 */
package com.calletor.kenangan1001;

final class Audio491152_TrackInfoFallback
  implements Runnable
{
  final Audio491152 activity;
  final AudioItem item;
  
  Audio491152_TrackInfoFallback(Audio491152 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    // Unlike Audio491152_TrackInfoCallback, preparation comes before the fields are set.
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
