package com.calletor.kenangan1001;

/** One entry of the audio cache: its downloaded file and its state. */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** The file is on disk. */
	public boolean downloaded;
	/** The file's name in the cache directory ("" = none). */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** The saved playback position, in percent. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
