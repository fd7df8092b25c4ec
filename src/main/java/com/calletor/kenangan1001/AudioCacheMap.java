package com.calletor.kenangan1001;

import android.os.Environment;
import android.webkit.URLUtil;

import com.calletor.kenangan1001.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: uri → cache entry, with the directory that holds the downloaded files. It is
 * saved to and loaded from a cache file by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	CacheBinding.StatusCallback statusListener;
	CacheDeleteListener deleteListener;
	/** Concurrent, as the saver writes it out on its worker thread. */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Copies the other map's entries into this one; they replace entries of the same uri. */
	public void mergeFrom(AudioCacheMap other) {
		items.putAll(other.items);
	}

	public boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	public CacheItem getItem(String key) {
		return hasItem(key) ? items.get(key) : CacheItem.empty();
	}

	public boolean isCached(String key) {
		return hasItem(key) && items.get(key).downloaded;
	}

	public CacheState getState(String key) {
		return getItem(key).state;
	}

	public void setState(String key, CacheState state) {
		item(key).state = state;
		if (statusListener != null)
			statusListener.onStatusChanged(key, state);
	}

	public void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public void setProgress(String key, int progressPercent) {
		item(key).progress = progressPercent;
	}

	/** The folder of the downloaded files, in the app's folder of the shared storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
	}

	/** The full path of a uri's file, or of a file name in the cache directory; "" when there is none. */
	public String getPath(String keyOrFileName) {
		String fileName = hasItem(keyOrFileName) ? items.get(keyOrFileName).fileName : keyOrFileName;
		return fileName == null || fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getPath();
	}

	/** A path in the cache directory for the uri's file that no file has yet. */
	public String makePath(String uri) {
		String name = URLUtil.guessFileName(uri, null, null);
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists(); i++)
			file = new File(getDirectory(), i + "-" + name);
		return file.getPath();
	}

	/** Gives the uri its file; a file that it had before is deleted. */
	public void setPath(final String key, String path) {
		CacheItem item = item(key);
		final String oldPath = getPath(key);
		item.fileName = new File(path).getName();
		if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onResult(boolean deleted) {
					if (deleteListener != null)
						deleteListener.onDeleteResult(key, oldPath, deleted);
				}
			}).execute(oldPath);
		}
	}

	void writeTo(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
		out.writeInt(snapshot.size());
		for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
		out.flush();
	}

	void readFrom(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = item(in.readUTF());
			item.fileName = in.readUTF();
			item.downloaded = in.readBoolean();
			item.state = CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
	}
}
