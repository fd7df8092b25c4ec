/*
 * Runs once per intent on the IntentService worker thread. It reads the item, its asset folder and
 * the sound type from extras, copies the audio into a public storage file, and replaces that
 * file's MediaStore row. It then sets the new row as the system default for that type. A local
 * broadcast carrying the type follows in every case, whether the copy succeeds or fails.
 */
package com.calletor.kenangan1001;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (asset, downloaded
 * file or remote file) into the shared storage folder for that type, adds it to MediaStore and
 * makes it the default. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix of every action and extra name, so senders and receivers must build the same full
	 * strings.
	 */
	private static final String P = "com.calletor.kenangan1001.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		// Without the extra, the track becomes the ringtone.
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Built before the work so that an error, which only swaps the action, still carries the
		// type.
		Intent result = new Intent(P + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "RINGTONE_TYPE", type);
		try {
			// A live stream has no file to copy; throwing here turns it into the ERROR broadcast
			// with this message.
			if (item.type.isLiveStream())
				throw new IOException(getString(R.string.unable_to_set_live_stream, item.title));
			// Alarms go to the alarms folder and notifications to the notifications folder; any
			// other type goes to the ringtones folder.
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			dir.mkdirs();
			// Named after the URI's last path segment, so setting the same track again overwrites
			// the earlier copy.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
			// Source order: an asset, prefixed by the folder when one is given (folder "sounds"
			// with uri "a.mp3" opens "sounds/a.mp3"), else the cached file, else the URL itself.
			try (InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
					: cache != null && cache.isCached(item.uri) ? new FileInputStream(cache.getPath(item.uri))
					: new URL(item.uri).openStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16 * 1024];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// Removes any earlier row for this path before inserting, so repeated sets leave one
			// row.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			Uri sound = getContentResolver().insert(table, values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result.putExtra(P + "RINGTONE_URI", String.valueOf(sound));
		} catch (IOException | RuntimeException e) {
			// String.valueOf turns a missing message into the text "null" rather than failing.
			result.setAction(P + "ERROR").putExtra(P + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
