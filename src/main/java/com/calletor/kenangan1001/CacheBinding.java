package com.calletor.kenangan1001;

/** What the screens hold of the audio cache; the cache reports status changes through StatusCallback. */
public interface CacheBinding {
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
