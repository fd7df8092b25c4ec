package com.calletor.kenangan1001;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A screen's list of tracks, with the current track and the shuffle and repeat modes. */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the list moves on: the user asked, or the track ended. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** Where a list comes from: built automatically from the screen's track arrays. */
	public enum PlaylistSource { AUTOMATIC }

	/** The playlist key, "AudioNNNNNN/playlist_…": the same list has the same id. */
	public String id = "";
	/** The class name of the screen that owns the list. */
	public String name = "";
	/** The asset folder of the list's asset tracks. */
	public String folder = "";
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String description = "";
	public String author = "";
	public String artwork = "";
	public String genre = "";

	private final List<AudioItem> items;
	/** The play order when shuffled: list positions. */
	private List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
		for (int i = 0; i < items.size(); i++)
			order.add(i);
	}

	/** A list is expandable when one of its entries is a remote playlist or a podcast feed. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		for (int i = 0; i < types.length && i < res.getStringArray(filesArrayRes).length; i++)
			if (AudioItem.Type.fromCode(types[i]).isExpandable())
				return true;
		return false;
	}

	/** Called before a screen compares its list with the player's: lists compare by id, so nothing is to be prepared. */
	public static void validate() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : "";
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).matches(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/** The same logical list: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** The very same list object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		return other != null && items.equals(other.items) && order.equals(other.order);
	}

	/** Draws a new play order. */
	public void shuffle() {
		Collections.shuffle(order);
	}

	private int step(int delta) {
		if (items.isEmpty())
			return -1;
		if (shuffleMode == ShuffleMode.SEQUENTIAL)
			return currentIndex + delta;
		int at = order.indexOf(currentIndex) + delta;
		return at >= 0 && at < order.size() ? order.get(at) : at < 0 ? -1 : items.size();
	}

	private int first(boolean last) {
		if (shuffleMode == ShuffleMode.SEQUENTIAL)
			return last ? items.size() - 1 : 0;
		return order.get(last ? order.size() - 1 : 0);
	}

	/** The previous track of the play order; before the first, the last one when repeating all, else the first. */
	public void previous() {
		int index = step(-1);
		if (!items.isEmpty() && !isValidIndex(index))
			index = first(repeatMode == RepeatMode.ALL_TRACKS);
		setCurrentIndex(index);
	}

	/**
	 * The next track of the play order. At the end of a track, repeating one track stays on it;
	 * after the last track the list starts again when repeating all or when the user asked, and
	 * ends (no current track) otherwise.
	 */
	public void advance(AdvanceReason reason) {
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return;
		int index = step(1);
		if (!items.isEmpty() && !isValidIndex(index) && (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL))
			index = first(false);
		setCurrentIndex(index);
	}

	/** Builds a playlist from a screen's track arrays; remote playlists and podcast feeds are expanded into their tracks. */
	public static class PlaylistExpander {
		public String playlistKey = "";
		public String ownerClassName = "";
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description = "";
		public String author = "";
		public String artwork = "";
		public String genre = "";

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;

		/** A screen's builder; it sets playlistKey and ownerClassName. */
		public PlaylistExpander(Context context) {
			this(null, null);
		}

		/** The playlist manager's expander of the list with this id and name. */
		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander withResources(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes, int typesArrayRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
					res.getStringArray(descriptionsArrayRes), res.getStringArray(typesArrayRes));
		}

		/** Adds the tracks; an entry that can't be expanded (its server is down) is left out. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromCode(types[i]));
				if (!item.type.isExpandable()) {
					items.add(item);
					continue;
				}
				try {
					expand(item);
				} catch (IOException | XmlPullParserException e) {
					e.printStackTrace();
				}
			}
			running = false;
			done = true;
			return this;
		}

		private void expand(AudioItem entry) throws IOException, XmlPullParserException {
			try (InputStream in = new URL(entry.uri).openStream()) {
				if (entry.type == AudioItem.Type.PODCAST) {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					AudioItem episode = null;
					String tag = "";
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						if (event == XmlPullParser.START_TAG) {
							tag = parser.getName();
							if (tag.equals("item"))
								episode = new AudioItem("", "", "", AudioItem.Type.REMOTE);
							else if (episode != null && tag.equals("enclosure"))
								episode.uri = parser.getAttributeValue(null, "url");
						} else if (event == XmlPullParser.TEXT && episode != null) {
							if (tag.equals("title"))
								episode.title += parser.getText().trim();
							else if (tag.equals("description"))
								episode.description += parser.getText().trim();
						} else if (event == XmlPullParser.END_TAG) {
							if (parser.getName().equals("item") && episode != null && episode.uri != null && !episode.uri.isEmpty())
								items.add(episode);
							tag = "";
						}
					}
				} else {
					// An M3U or PLS list: each address ("http…" or "FileN=http…") is a track. Its title
					// is the "#EXTINF:<seconds>,<title>" line before it or "TitleN=", else the entry's.
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					Map<String, AudioItem> numbered = new HashMap<String, AudioItem>();
					Map<String, String> titles = new HashMap<String, String>();
					String title = "";
					for (String line; (line = reader.readLine()) != null; ) {
						int separator = line.indexOf('=');
						String number = null;
						if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0)
							title = line.substring(line.indexOf(',') + 1).trim();
						else if (line.startsWith("Title") && separator > 0)
							titles.put(line.substring(5, separator), line.substring(separator + 1).trim());
						if (line.startsWith("File") && separator > 0) {
							number = line.substring(4, separator);
							line = line.substring(separator + 1).trim();
						}
						if (line.startsWith("http")) {
							AudioItem track = new AudioItem(line, title.isEmpty() ? entry.title : title, entry.description, AudioItem.Type.REMOTE);
							items.add(track);
							if (number != null)
								numbered.put(number, track);
							title = "";
						}
					}
					for (Map.Entry<String, String> numberTitle : titles.entrySet())
						if (numbered.containsKey(numberTitle.getKey()) && !numberTitle.getValue().isEmpty())
							numbered.get(numberTitle.getKey()).title = numberTitle.getValue();
				}
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id != null ? id : playlistKey;
			playlist.name = name != null ? name : ownerClassName;
			int slash = playlist.id.indexOf('/');
			playlist.folder = slash > 0 ? playlist.id.substring(0, slash) : "";
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.genre = genre;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public boolean isPending() {
			return !running && !done && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/** Reads and writes a playlist file (JSON) in the app's files folder. */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, LOADING, LOADED, FAILED, SAVING, SAVED, CANCELLED }

		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was saved (ms). */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.LOADING;
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					text.write(buffer, 0, n);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			try {
				json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				if (state != LoaderState.CANCELLED)
					state = LoaderState.LOADED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		/** The loaded list. */
		public Playlist toPlaylist(Context context) {
			JSONArray tracks = json.optJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject t = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(t.optString("uri"), t.optString("title"), t.optString("description"),
						AudioItem.Type.valueOf(t.optString("type", AudioItem.Type.ASSET.name())));
				item.album = t.optString("album");
				item.artist = t.optString("artist");
				item.year = t.optString("year");
				items.add(item);
			}
			Playlist p = new Playlist(items);
			p.id = json.optString("id");
			p.name = json.optString("name");
			p.folder = json.optString("folder");
			p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			p.description = json.optString("description");
			p.author = json.optString("author");
			p.artwork = json.optString("artwork");
			p.genre = json.optString("genre");
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			JSONArray order = json.optJSONArray("order");
			if (order != null && order.length() == items.size()) {
				p.order.clear();
				for (int i = 0; i < order.length(); i++)
					p.order.add(order.optInt(i));
			}
			return p;
		}

		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.SAVING;
			try {
				JSONObject out = new JSONObject();
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder);
				out.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
				out.put("description", playlist.description).put("author", playlist.author);
				out.put("artwork", playlist.artwork).put("genre", playlist.genre);
				out.put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order));
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()).put("album", item.album)
							.put("artist", item.artist).put("year", item.year));
				out.put("items", tracks);
				try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					file.write(out.toString().getBytes("UTF-8"));
				}
				state = LoaderState.SAVED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}
	}
}
