/*
 * Runnable that closes dialog 3, cancels the pending track info request and prepares the dialog,
 * then fills the fields for Audio491159.
 */
package com.calletor.kenangan1001;

// Shows the track info dialog with only the item's own title and description.
//============================================================================
final class Audio491159_TrackInfoFallback implements Runnable
{
	final Audio491159 audio;
	final AudioItem item;

	Audio491159_TrackInfoFallback(Audio491159 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// Artist, album, year and the Shoutcast field are all cleared, so the dialog shows none of
		// an earlier track's values.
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
