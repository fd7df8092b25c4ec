package com.calletor.kenangan1001;

/**
 * Error codes other than -3 and -1 are ignored; only those two keep the stream in lastBadHtml.
 */
final class Audio474432_StreamInfoCallback implements TrackMetadataFetcher.Listener {
  final Audio474432 audio;
  
  final AudioItem item;
  
  Audio474432_StreamInfoCallback(Audio474432 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataReceived(TrackMetadata trackmetadata) {
    audio.showTrackInfo(item, trackmetadata);
  }
  
  @Override
  public final void onError(String stream, int i) {
    if (i == -3 || i == -1)
      audio.lastBadHtml = stream; 
  }
}
