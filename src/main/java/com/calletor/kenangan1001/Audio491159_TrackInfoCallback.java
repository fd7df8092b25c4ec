/*
 * Follows the same flow as the other TrackInfoCallback classes, for Audio491159: dialog 3 is
 * removed and the request cancelled, then the six trackInfo fields are set, the views updated and
 * dialog 2 shown.
 */
package com.calletor.kenangan1001;

// Shows the track info dialog once the track info has been fetched.
//==================================================================
final class Audio491159_TrackInfoCallback implements TrackInfoCallback
{
	final Audio491159 audio;
	final AudioItem item;

	Audio491159_TrackInfoCallback(Audio491159 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		// With no result, artist, album and year become empty strings instead of keeping the
		// previous track's values.
		if (info != null)
		{						
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
