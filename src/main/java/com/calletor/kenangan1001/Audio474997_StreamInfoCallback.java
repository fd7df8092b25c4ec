package com.calletor.kenangan1001;

final class Audio474997_StreamInfoCallback implements StreamInfoTask.ResultCallback {
  final Audio474997 this$0;
  final AudioItem val$a;

  Audio474997_StreamInfoCallback(Audio474997 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public void onResult(TrackMetadata result) {
    this.this$0.showTrackInfoDialog(this.val$a, result);
  }

  @Override
  public void onError(String userAgent, int errorCode) {
    // Only codes -3 and -1 keep the returned text in lastHtml. Other codes are ignored and no
    // dialog is shown.
    switch (errorCode) {
      case -3:
      case -1:
        this.this$0.lastHtml = userAgent;
        break;
    }
  }
}
