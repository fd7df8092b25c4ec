package com.calletor.kenangan1001;

final class Audio474437_StreamInfoCallback implements StreamInfoTask.ResultCallback {
  final Audio474437 audio;
  
  final AudioItem item;
  
  Audio474437_StreamInfoCallback(Audio474437 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata trackmetadata) {
    audio.showTrackInfo(item, trackmetadata);
  }
  
  @Override
  public final void onError(String stream, int code) {
    // Error codes other than -3 and -1 are ignored; only those two keep the stream in lastBadHtml.
    if (code == -3 || code == -1)
      audio.lastBadHtml = stream; 
  }
}
