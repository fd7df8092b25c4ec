package com.calletor.kenangan1001;

final class Audio474997_StreamInfoCallback implements StreamInfoTask.ResultCallback {
  final Audio474997 activity;
  final AudioItem item;

  Audio474997_StreamInfoCallback(Audio474997 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onResult(TrackMetadata result) {
    this.activity.showTrackInfoDialog(this.item, result);
  }

  @Override
  public void onError(String stream, int errorCode) {
    // Only codes -3 and -1 keep the stream in lastHtml. Other codes are ignored and no
    // dialog is shown.
    switch (errorCode) {
      case -3:
      case -1:
        this.activity.lastHtml = stream;
        break;
    }
  }
}
