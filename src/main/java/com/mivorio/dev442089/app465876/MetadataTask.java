package com.mivorio.dev442089.app465876;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A running track-info lookup. The screens keep one at a time and cancel it when the wait
 * dialog goes away.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface Callback {
		// Called on the main thread; metadata is null when the track has no readable tags
		void onTrackLookupComplete(Metadata metadata, MetadataTask task);

		// The tags of a track; a tag the track does not have is null
		final class Metadata {
			private final String title;
			private final String artist;
			private final String album;
			private final String year;

			Metadata(String title, String artist, String album, String year) {
				this.title = title;
				this.artist = artist;
				this.album = album;
				this.year = year;
			}

			public String getTitle() {
				return title;
			}

			public String getArtist() {
				return artist;
			}

			public String getAlbum() {
				return album;
			}

			public String getYear() {
				return year;
			}
		}
	}

	// Reads the tags of the retriever's data source; null when it has none of the four
	static Callback.Metadata readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (title == null && artist == null && album == null && year == null) return null;
		return new Callback.Metadata(title, artist, album, year);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (IOException ignored) {
		}
	}
}
