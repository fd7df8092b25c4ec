/*
 * Opens dialog 2 for an item with only its title and description. Artist, album, year and
 * shoutcast become empty strings, and showingTrackInfo is set just before showDialog(2).
 */
package com.calletor.kenangan1001;

final class Audio474970_TrackInfoFallback
    implements Runnable
{

	final Audio474970 activity;
	final AudioItem item;
	
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();

        // Called before the fields are set; the TrackInfoCallback path calls it only after
        // updateTrackInfoViews.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio474970_TrackInfoFallback(Audio474970 activity, AudioItem audioitem)
    {
    	this.activity = activity;
    	
        item = audioitem;
    }
}
