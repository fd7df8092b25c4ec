/*
 * Hands a stream info request's outcome for one track to the Audio491152 activity: a result goes
 * to showTrackInfo, and an error only saves its stream.
 */
package com.calletor.kenangan1001;

final class Audio491152_StreamInfoCallback implements StreamInfoTask.ResultCallback
{
  final Audio491152 activity;
  final AudioItem item;
  
  Audio491152_StreamInfoCallback(Audio491152 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String stream, int code)
  {
    switch (code)
    {
    default: 
      return;
    // Only codes -3 and -1 reach here, and they overwrite lastUrl.
    case -3: 
    case -1: 
      this.activity.lastUrl = stream;
    }
  }
}
