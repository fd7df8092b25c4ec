/*
 * Runnable that shows dialog 2 for an Audio491176 track with only the AudioItem's title and
 * description, after closing dialog 3.
 */
package com.calletor.kenangan1001;

final class Audio491176_TrackInfoFallback
		implements Runnable
	{

		final Audio491176 audio;
		final AudioItem item;

		Audio491176_TrackInfoFallback(Audio491176 audio, AudioItem audioitem)
		{
			this.audio = audio;
			item = audioitem;
		}

		@Override
		public final void run()
		{
			audio.removeDialog(3);
			audio.cancelTrackInfoRequest();
			// The dialog is prepared before the fields are set, the reverse of the callback path.
			audio.prepareTrackInfoDialog();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.updateTrackInfoViews();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
