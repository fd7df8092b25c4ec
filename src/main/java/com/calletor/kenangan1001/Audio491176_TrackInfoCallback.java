/*
 * Fills Audio491176's track info fields from a finished lookup and shows dialog 2, after dialog 3
 * is removed and the pending request cancelled.
 */
package com.calletor.kenangan1001;

final class Audio491176_TrackInfoCallback 
		implements TrackInfoCallback
	{
	
		final Audio491176 audio;
		final AudioItem item;
	
		Audio491176_TrackInfoCallback(Audio491176 audio, AudioItem audioitem)
		{
			this.audio = audio;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			audio.removeDialog(3);
			audio.cancelTrackInfoRequest();
			audio.trackInfoTitle = item.title;
			if (trackinfo != null)
			{
				audio.trackInfoArtist = trackinfo.artist;
				audio.trackInfoAlbum = trackinfo.album;
				audio.trackInfoYear = trackinfo.year;
			} 
			else
			{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			// The Shoutcast field is cleared on both branches, and the description always comes
			// from the AudioItem.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.updateTrackInfoViews();
			audio.showingTrackInfo = true;
			// prepareTrackInfoDialog runs only once every field is set.
			audio.prepareTrackInfoDialog();
			audio.showDialog(2);
		}
	}
