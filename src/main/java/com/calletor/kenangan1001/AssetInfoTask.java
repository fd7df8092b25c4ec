/*
 * Reads the tags of the first given asset descriptor in doInBackground, and onPostExecute hands
 * the resulting TrackInfo to the callback stored at construction.
 */
package com.calletor.kenangan1001;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset track. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length confine the retriever to this track's bytes, since an asset
			// descriptor can mark a region inside a larger file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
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
