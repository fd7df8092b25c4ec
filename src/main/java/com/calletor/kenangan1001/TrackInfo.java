package com.calletor.kenangan1001;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of an audio file. */
public class TrackInfo {
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";

	/** The tags the retriever reads from its data source, or null when it has none; the retriever is released. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		try {
			return read(new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) });
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static TrackInfo read(String[] tags) {
		if (tags[0] == null && tags[1] == null && tags[2] == null && tags[3] == null)
			return null;
		TrackInfo info = new TrackInfo();
		info.title = tags[0] != null ? tags[0] : "";
		info.artist = tags[1] != null ? tags[1] : "";
		info.album = tags[2] != null ? tags[2] : "";
		info.year = tags[3] != null ? tags[3] : "";
		return info;
	}
}
