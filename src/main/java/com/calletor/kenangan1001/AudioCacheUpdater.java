package com.calletor.kenangan1001;

import android.app.IntentService;
import android.content.Intent;

import com.calletor.kenangan1001.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one: the cache registered under
 * AUDIO_CACHE_FILENAME, else its file, gets KEY downloaded to PATH and is saved. It answers SAVED
 * or ERROR with the request's extras. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startInForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.calletor.kenangan1001.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.calletor.kenangan1001.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCache(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra("com.calletor.kenangan1001.extra.PATH"));
			map.setDownloaded(key, true);
			map.setState(key, CacheState.DOWNLOADED);
			AudioCacheSaver.save(this, fileName, map);
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		AudioCacheLoader.broadcast(this, new Intent("com.calletor.kenangan1001.AudioCacheUpdater.broadcast." + result)
				.putExtras(intent));
	}
}
