package com.mivorio.dev442089.app465876;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types. Their lower-case names are the words of the *_track_types arrays.
	 */
	public enum Type {
		// a file in the app's assets, relative to the playlist folder
		ASSET,
		// a local file path
		FILE,
		// a network audio file
		URL,
		// a live stream
		STREAM,
		// an RSS feed, expanded into one track per episode
		PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Example: "podcast" gives PODCAST. An unknown word throws IllegalArgumentException.
		 */
		public static Type fromString(String word) {
			return valueOf(word.trim().toUpperCase(Locale.US));
		}
	}

	public Type type;
	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String composer;

	public AudioItem(Type type, String uri, String title, String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/**
	 * A placeholder that is the same track as no real item.
	 */
	public static AudioItem empty() {
		return new AudioItem(Type.FILE, "", "", "");
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * True for the types fetched over the network, which the cache can download.
	 */
	public boolean isNetwork() {
		return type == Type.URL || type == Type.STREAM || type == Type.PODCAST;
	}

	/**
	 * True when the location is a web address.
	 */
	public boolean isStream() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type.name());
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(composer);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.album = in.readString();
			item.artist = in.readString();
			item.composer = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
