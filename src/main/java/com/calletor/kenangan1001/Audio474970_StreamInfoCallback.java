/*
 * Routes the outcome of one stream info request for an item back to its Audio474970 activity. A
 * result goes to showTrackInfo together with the item.
 */
package com.calletor.kenangan1001;

final class Audio474970_StreamInfoCallback
    implements StreamInfoTask.ResultCallback
{

	
	final Audio474970 activity;
	
    final AudioItem item;

    @Override
    public final void onError(String stream, int statusCode)
    {
        // Only status codes -3 and -1 store the stream in lastBadHtml; other errors are
        // ignored.
        if(statusCode == -3 || statusCode == -1)
            activity.lastBadHtml = stream;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
		// The stored item is passed along so the metadata is shown for the entry that started the
		// request.
		activity.showTrackInfo(item, trackMetadata);
    }

    Audio474970_StreamInfoCallback(Audio474970 activity, AudioItem audioitem)
    {
    	this.activity = activity;
    	
        item = audioitem;
    }
}
