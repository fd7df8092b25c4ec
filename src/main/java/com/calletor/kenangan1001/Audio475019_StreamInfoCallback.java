/*
 * Connects one stream info request to its Audio475019 activity and item. A result passes the item
 * and metadata to onTrackInfoLoaded, and an error at most updates lastBadHtml.
 */
package com.calletor.kenangan1001;

final class Audio475019_StreamInfoCallback implements StreamInfoTask.ResultCallback {
    final Audio475019 audio;
    final AudioItem item;

    Audio475019_StreamInfoCallback(Audio475019 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata info) {
        // The item stored at construction goes with the metadata, so the loaded info belongs to
        // the entry that started the request.
        audio.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(String stream, int error) {
        // Only codes -3 and -1 keep the stream in lastBadHtml; -2 and any other code drop
        // it.
        switch(error) {
            case -3:
            case -1:
                audio.lastBadHtml = stream;
                break;

            case -2:
            default:
                break;
        }
    }
}
