package com.calletor.kenangan1001;

/**
 * Receives the stream info result for one item and passes it to its owner together with that item.
 */
final class StreamInfoCallback
        implements StreamInfoTask.ResultCallback {

    final Audio479492 owner;
    final AudioItem item;

    StreamInfoCallback(Audio479492 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.owner.onTrackInfoLoaded(this.item, metadata);
    }

    @Override
    public final void onError(String stream, int code) {
        // Codes -3 and -1 share one branch that keeps the stream in owner.lastBadHtml.
        // Other codes are ignored.
        switch (code) {
            case -3: 
            case -1: {
                this.owner.lastBadHtml = stream;
            }
        }
    }
}
