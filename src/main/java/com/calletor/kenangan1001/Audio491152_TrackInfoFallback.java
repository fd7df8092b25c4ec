package com.calletor.kenangan1001;

final class Audio491152_TrackInfoFallback
  implements Runnable
{
  final Audio491152 this$0;
  final AudioItem val$currentItem;
  
  Audio491152_TrackInfoFallback(Audio491152 paramAudio491152, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio491152;
    this.val$currentItem = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // This path fills only title and description and blanks the rest. Unlike the callback above,
    // it calls prepareTrackInfoDialog before setting the fields.
    this.this$0.removeDialog(3);
    this.this$0.cancelTrackInfoRequest();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$currentItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$currentItem.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
