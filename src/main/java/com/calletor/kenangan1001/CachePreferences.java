package com.calletor.kenangan1001;

/** The app's cache settings. */
public final class CachePreferences {
	/** Downloaded tracks are kept for offline play. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Tracks left queued are downloaded when their screen comes back. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
