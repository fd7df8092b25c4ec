package com.calletor.kenangan1001;

/**
 * Forwards stream metadata results to the activity. Errors -3 and -1 store their stream in
 * lastBadHtml; other error codes are ignored.
 */
final class TrackInfoDownloadListener
implements StreamInfoTask.ResultCallback {
    final Audio474897 outer;
    private final AudioItem item;

    TrackInfoDownloadListener(Audio474897 audio474897, AudioItem audioItem) {
        this.outer = audio474897;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String stream, int code) {
        switch (code) {
            case -3: 
            case -1: {
                this.outer.lastBadHtml = stream;
                break;
            }
        }
    }
}
