package com.calletor.kenangan1001;

final class Audio491152_TrackInfoCallback implements TrackInfoCallback
{
  final Audio491152 this$0;
  final AudioItem val$currentItem;
  
  Audio491152_TrackInfoCallback(Audio491152 paramAudio491152, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio491152;
    this.val$currentItem = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed and the pending request cancelled before the fields are filled and
    // dialog 2 shown.
    this.this$0.removeDialog(3);
    this.this$0.cancelTrackInfoRequest();
    this.this$0.trackInfoTitle = this.val$currentItem.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The Shoutcast field is cleared on both paths.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$currentItem.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
