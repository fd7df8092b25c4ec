/*
 * Reads a remote file's title, artist, album and year on a background thread and hands the result,
 * which may be null, to the callback on the main thread.
 */
package com.calletor.kenangan1001;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file. */
public class RemoteInfoTask extends TrackInfoTask<String> {
	private final TrackInfoCallback callback;

	public RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A failed setDataSource is only logged; TrackInfo.read still runs and returns null
			// when it finds no tags or its extraction throws.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return TrackInfo.read(retriever);
	}

	@Override
	protected void onPostExecute(Object info) {
		callback.onTrackInfo((TrackInfo) info);
	}
}
