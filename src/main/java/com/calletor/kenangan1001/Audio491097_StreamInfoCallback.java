package com.calletor.kenangan1001;

import com.calletor.kenangan1001.StreamInfoTask.ResultCallback;

/**
 * Forwards a metadata result for one item to Audio491097. An error only records its stream.
 */
final class Audio491097_StreamInfoCallback implements ResultCallback {
  final Audio491097 activity;

  Audio491097_StreamInfoCallback (Audio491097 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  final public void onResult (TrackMetadata metadata)
  {
    activity.showTrackInfo (item, metadata);
  }

  @Override
  final public void onError (String stream, int code)
  {
    // Only codes -1 and -3 keep the stream in lastBadHtml. Any other code is ignored.
    switch (code) {
    case -1:
    case -3:
      activity.lastBadHtml = stream;
    }
  }

  private final AudioItem item;
}
