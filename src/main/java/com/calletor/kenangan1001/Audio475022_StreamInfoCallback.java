/*
 * Delivers the outcome of one stream info request to its Audio475022 activity. Metadata goes with
 * the stored item to onTrackInfoLoaded, and an error at most sets lastBadHtml; no dialog or toast
 * comes from this class.
 */
package com.calletor.kenangan1001;

final class Audio475022_StreamInfoCallback
    implements StreamInfoTask.ResultCallback
{

    final Audio475022 audio;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        audio.onTrackInfoLoaded(item, trackmetadata);
    }

    @Override
    public final void onError(String stream, int code)
    {
        // Only codes -3 and -1 keep the stream in lastBadHtml; other errors are dropped silently.
        if(code == -3 || code == -1)
            audio.lastBadHtml = stream;
    }

    Audio475022_StreamInfoCallback(Audio475022 audio475022, AudioItem audioitem)
    {
        audio = audio475022;
        item = audioitem;
    }
}
