package com.mivorio.dev442089.app465876;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of a track, executed with its file path or http(s) URL.
 */
public class UriMetadataTask extends MetadataTask<String, MetadataTask.Callback.Metadata> {

	private final Callback callback;

	public UriMetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Callback.Metadata doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The one-argument form takes file paths only
			if (URLUtil.isNetworkUrl(uri)) retriever.setDataSource(uri, new HashMap<String, String>());
			else retriever.setDataSource(uri);
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			// Missing, unreachable or not media the retriever can read
			e.printStackTrace();
			return null;
		}
		finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Callback.Metadata metadata) {
		callback.onTrackLookupComplete(metadata, this);
	}
}
