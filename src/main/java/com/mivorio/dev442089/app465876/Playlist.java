package com.mivorio.dev442089.app465876;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with its metadata, the current track and the shuffle and repeat modes.
 * Indexes are positions in items; shuffling only changes the order advance() follows.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * AUTOMATIC is the move at the end of a track, MANUAL a user's skip.
	 */
	public enum AdvanceMode { AUTOMATIC, MANUAL }

	/**
	 * AUTOMATIC turns feed entries into their episodes; MANUAL keeps them as single entries.
	 */
	public enum ExpandMode { AUTOMATIC, MANUAL }

	public String id;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String genre;
	public String imageUrl;
	// asset folder the asset tracks are relative to
	public String folder = "";
	public List<AudioItem> items;

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private int currentIndex;
	// play order while shuffling, made by shuffle()
	private List<Integer> order;

	/**
	 * The first track is current, or none (-1) for an empty list.
	 */
	public Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * True when any entry of the arrays is a feed, which needs the manager to expand it.
	 */
	public static boolean needsExpansion(Context context, int typesId, int filesId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesId);
		String[] files = res.getStringArray(filesId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) return true;
		}
		return false;
	}

	/**
	 * Playlists hold no shared state, so there is nothing to check across instances.
	 */
	public static void checkConsistency() {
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
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * True when index is the current track.
	 */
	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * The index of this very item object, or -1.
	 */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/**
	 * Identity, unlike isSamePlaylist.
	 */
	public boolean matches(Object other) {
		return this == other;
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * True when both lists hold the same tracks at the same positions.
	 */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) return false;
		}
		return true;
	}

	/**
	 * Makes a new random play order.
	 */
	public void shuffle() {
		order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) order.add(i);
		Collections.shuffle(order);
	}

	/**
	 * Moves to the next track of the play order and returns its index. An automatic advance stays
	 * on the track with ONE_TRACK, and returns -1 at the end with OFF (the index is kept); a
	 * manual one always moves, wrapping at the end.
	 */
	public int advance(AdvanceMode mode) {
		if (items.isEmpty()) return -1;
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int position = position(currentIndex) + 1;
		if (position >= items.size()) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) return -1;
			position = 0;
		}
		currentIndex = trackAt(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track of the play order, wrapping at the start, and returns its index.
	 */
	public int previous() {
		if (items.isEmpty()) return -1;
		int position = position(currentIndex) - 1;
		if (position < 0) position = items.size() - 1;
		currentIndex = trackAt(position);
		return currentIndex;
	}

	// Position of a track in the play order
	private int position(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) return index;
		if (order == null || order.size() != items.size()) shuffle();
		return order.indexOf(index);
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Reads and writes playlist files in the app's files folder. The file is JSON:
	 * {"timestamp": millis, "id", "title", "description", "artist", "album", "genre", "imageUrl",
	 * "folder", "items": [{"type": "asset", "uri", "title", "description", "album", "artist",
	 * "composer"}, ...]}; a null value is left out.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		// when the opened file was saved, in milliseconds since 1970
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException, one that
		 * cannot be read or parsed IOException.
		 */
		public void open(Context context, String filename) throws IOException {
			if (state == LoaderState.CANCELLED) return;
			state = LoaderState.RUNNING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			if (state == LoaderState.RUNNING) state = LoaderState.FINISHED;
		}

		/**
		 * Turns the opened file into a playlist.
		 */
		public Playlist read(Context context) throws IOException {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject itemJson = array.getJSONObject(i);
					AudioItem item = new AudioItem(AudioItem.Type.fromString(itemJson.getString("type")), itemJson.getString("uri"),
							text(itemJson, "title"), text(itemJson, "description"));
					item.album = text(itemJson, "album");
					item.artist = text(itemJson, "artist");
					item.composer = text(itemJson, "composer");
					items.add(item);
				}
				Playlist result = new Playlist(text(json, "id"), text(json, "title"), items);
				result.description = text(json, "description");
				result.artist = text(json, "artist");
				result.album = text(json, "album");
				result.genre = text(json, "genre");
				result.imageUrl = text(json, "imageUrl");
				result.folder = json.optString("folder", "");
				return result;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				timestamp = System.currentTimeMillis();
				JSONObject out = new JSONObject();
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("artist", playlist.artist);
				out.put("album", playlist.album);
				out.put("genre", playlist.genre);
				out.put("imageUrl", playlist.imageUrl);
				out.put("folder", playlist.folder);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject itemJson = new JSONObject();
					itemJson.put("type", item.type.name().toLowerCase(Locale.US));
					itemJson.put("uri", item.uri);
					itemJson.put("title", item.title);
					itemJson.put("description", item.description);
					itemJson.put("album", item.album);
					itemJson.put("artist", item.artist);
					itemJson.put("composer", item.composer);
					array.put(itemJson);
				}
				out.put("items", array);
				OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			state = LoaderState.FINISHED;
		}

		private static String text(JSONObject o, String key) {
			return o.isNull(key) ? null : o.optString(key);
		}
	}

	/**
	 * Builds a playlist from the track arrays, turning each podcast feed entry into one track per
	 * episode of the feed (fetched over HTTP, so not on the main thread).
	 */
	public static class PlaylistExpander {

		// becomes the playlist id
		public String cacheKey;
		public String title;
		public String description;
		public String artist;
		public String album;
		public String genre;
		public String imageUrl;
		public List<AudioItem> items = new ArrayList<AudioItem>();
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		// class name of the screen that owns the playlist
		public String ownerName;

		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile HttpURLConnection connection;
		// set when a feed could not be read, so build() fails the expansion
		private boolean failed;

		/**
		 * For a screen, which then sets cacheKey and calls configure().
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.cacheKey = id;
			this.title = title;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/**
		 * Stops the expansion: no further entries are added and a feed being read is cut off.
		 */
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) c.disconnect();
		}

		/**
		 * Adds the tracks of the four string arrays.
		 */
		public PlaylistExpander configure(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
					res.getStringArray(descriptionsId), res.getStringArray(typesId));
		}

		/**
		 * Replaces items with one track per array entry, or a feed's episodes for a feed entry.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == PlaylistLoader.LoaderState.PENDING) state = PlaylistLoader.LoaderState.RUNNING;
			items = new ArrayList<AudioItem>();
			failed = false;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.fromString(types[i]);
				if (type == AudioItem.Type.PODCAST && expandMode == ExpandMode.AUTOMATIC) {
					items.addAll(readFeed(files[i]));
				} else {
					items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
				}
			}
			if (state == PlaylistLoader.LoaderState.RUNNING) state = PlaylistLoader.LoaderState.FINISHED;
			return this;
		}

		/**
		 * The built playlist, or null when a feed could not be read.
		 */
		public Playlist build() {
			if (failed) return null;
			Playlist playlist = new Playlist(cacheKey, title, new ArrayList<AudioItem>(items));
			playlist.description = description;
			playlist.artist = artist;
			playlist.album = album;
			playlist.genre = genre;
			playlist.imageUrl = imageUrl;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		/**
		 * One URL track per RSS item with an enclosure; none, and the expansion failed, when the feed
		 * cannot be read.
		 */
		private List<AudioItem> readFeed(String feedUrl) {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			try {
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
					parser.setInput(in, null);
					boolean inItem = false;
					String title = null, description = null, url = null;
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
						String name = parser.getName();
						if (event == XmlPullParser.START_TAG) {
							if ("item".equals(name)) {
								inItem = true;
								title = description = url = null;
							} else if (inItem && "title".equals(name)) {
								title = parser.nextText();
							} else if (inItem && "description".equals(name)) {
								description = parser.nextText();
							} else if (inItem && "enclosure".equals(name)) {
								url = parser.getAttributeValue(null, "url");
							}
						} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
							inItem = false;
							if (url != null) episodes.add(new AudioItem(AudioItem.Type.URL, url, title, description));
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				// a cut-off read of a cancelled expansion keeps the cancel path
				if (!isCancelled()) failed = true;
				episodes.clear();
			} catch (RuntimeException e) {
				// a connection that cancel() cuts off from another thread may fail in any way
				if (!isCancelled()) throw e;
				episodes.clear();
			} finally {
				if (connection != null) connection.disconnect();
				connection = null;
			}
			return episodes;
		}
	}
}
