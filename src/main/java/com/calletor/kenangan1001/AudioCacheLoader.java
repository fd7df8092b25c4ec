/*
 * Each intent names a cache file; onHandleIntent reads it through load, registers the resulting
 * map with AudioCacheService and sends a local broadcast whose action ends in the result word. The
 * merge-and-delete flag is copied from the request to the reply unchanged, defaulting to false.
 * AudioCacheSaver also sends its reply through broadcast.
 */
package com.calletor.kenangan1001;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache file of the app's files folder into an AudioCacheMap, registers it with
 * AudioCacheService under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	static final String EXTRA_FILENAME = "com.calletor.kenangan1001.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.calletor.kenangan1001.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.registerCache(fileName, load(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		broadcast(this, new Intent("com.calletor.kenangan1001.AudioCacheLoader.broadcast." + result)
				.putExtra(EXTRA_FILENAME, fileName)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}

	static AudioCacheMap load(Context context, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (InputStream in = context.openFileInput(fileName)) {
			map.readFrom(in);
		}
		return map;
	}

	static void broadcast(Context context, Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
