/*
 * Fills Audio474970's track info fields for one item from a TrackInfo result and shows dialog 2;
 * the constructor, placed after the method, only stores the activity and item.
 */
package com.calletor.kenangan1001;

final class Audio474970_TrackInfoCallback
    implements TrackInfoCallback
{

	final Audio474970 activity;
	final AudioItem item;
	
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        
        // For a null result artist, album and year are set to empty strings rather than left over
        // from an earlier item.
        if(trackinfo != null)
        {
        	activity.trackInfoArtist = trackinfo.artist;
        	activity.trackInfoAlbum = trackinfo.album;
        	activity.trackInfoYear = trackinfo.year;
        } 
        else
        {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio474970_TrackInfoCallback(Audio474970 activity, AudioItem audioitem)
    {
    	this.activity = activity;
    	
        item = audioitem;
    }
}
