package com.calletor.kenangan1001;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the AudioCacheMap registered under a file name to that file in the app's files folder
 * and answers SAVED or ERROR. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startInForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findCache(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				save(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		AudioCacheLoader.broadcast(this, new Intent("com.calletor.kenangan1001.AudioCacheSaver.broadcast." + result)
				.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName));
	}

	static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			map.writeTo(out);
		}
	}

	/** A service started with startForegroundService must call startForeground at once. */
	static void startInForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}
}
