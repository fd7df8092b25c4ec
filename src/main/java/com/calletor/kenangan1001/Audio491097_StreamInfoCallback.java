package com.calletor.kenangan1001;

import com.calletor.kenangan1001.StreamInfoTask.ResultCallback;

/**
 * Forwards a metadata result for one item to Audio491097. An error only records its message.
 */
final class Audio491097_StreamInfoCallback implements ResultCallback {
  final Audio491097 this$0;

  Audio491097_StreamInfoCallback (Audio491097 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    item = paramAudioItem;
  }

  @Override
  final public void onResult (TrackMetadata paramTrackMetadata)
  {
    this$0.showTrackInfo (item, paramTrackMetadata);
  }

  @Override
  final public void onError (String paramString, int paramInt)
  {
    // Only codes -1 and -3 keep the error string in lastBadHtml. Any other code is ignored.
    switch (paramInt) {
    case -1:
    case -3:
      this$0.lastBadHtml = paramString;
    }
  }

  private final AudioItem item;
}
