package com.calletor.kenangan1001;

/**
 * Callback for one metadata lookup, bound to the item current when it was created.
 */
final class Audio491152_StreamInfoCallback implements StreamInfoTask.ResultCallback
{
  final Audio491152 this$0;
  final AudioItem val$currentItem;
  
  Audio491152_StreamInfoCallback(Audio491152 paramAudio491152, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio491152;
    this.val$currentItem = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackMetadata paramTrackMetadata)
  {
    this.this$0.showTrackInfo(this.val$currentItem, paramTrackMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the URL on the outer instance; all other codes are ignored.
    switch (paramInt)
    {
    default: 
      return;
    case -3: 
    case -1: 
      this.this$0.lastUrl = paramString;
    }
  }
}
