package com.calletor.kenangan1001;

/** A live stream's statistics, from its Shoutcast 7.html line. */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int currentListeners;
	/** Non-zero when the stream is on air. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** No statistics: the one shared instance, compared with ==. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song the stream plays now ("" when not known). */
	public String getSongTitle() {
		return songTitle;
	}

	/** Reads "current,status,peak,max,unique,bitrate,song title"; null when the text is not that line. */
	static TrackMetadata parse(String line) {
		String[] fields = line.split(",", 7);
		if (fields.length != 7)
			return null;
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}
}
