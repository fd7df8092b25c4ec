package com.calletor.kenangan1001;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
	/** Where the track comes from, as the screens' track type arrays name it. */
	public enum Type {
		/** A file in the app's assets. */
		ASSET("asset"),
		/** An audio file on a server. */
		REMOTE("remote"),
		/** A live stream (Shoutcast). */
		STREAM("stream"),
		/** A remote playlist (M3U or PLS), expanded into its tracks. */
		PLAYLIST("playlist"),
		/** A podcast feed (RSS), expanded into its episodes. */
		PODCAST("podcast");

		final String code;

		Type(String code) {
			this.code = code;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public boolean isExpandable() {
			return this == PLAYLIST || this == PODCAST;
		}

		/** The type named by a track type array entry; an unknown name is an asset. */
		public static Type fromCode(String code) {
			for (Type type : values())
				if (type.code.equalsIgnoreCase(code))
					return type;
			return ASSET;
		}
	}

	public String title = "";
	public String album = "";
	public String artist = "";
	public String year = "";
	public String description = "";
	public String uri = "";
	public Type type = Type.ASSET;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem();
	}

	/** The track has an address on the network that is worth sharing. */
	public boolean isRemote() {
		return type != Type.ASSET;
	}

	/** The track may be downloaded to the cache. */
	public boolean isCacheable() {
		return type == Type.REMOTE;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** The same track: the same address and type. */
	public boolean matches(AudioItem other) {
		return other != null && type == other.type && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] { title, album, artist, year, description, uri, type.name() });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] fields = in.createStringArray();
			AudioItem item = new AudioItem(fields[5], fields[0], fields[4], Type.valueOf(fields[6]));
			item.album = fields[1];
			item.artist = fields[2];
			item.year = fields[3];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
