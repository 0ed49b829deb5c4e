package com.mivorio.dev442089.app465876;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset, executed with the asset's descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, MetadataTask.Callback.Metadata> {

	private final Callback callback;

	public AssetMetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Callback.Metadata doInBackground(AssetFileDescriptor... afds) {
		AssetFileDescriptor afd = afds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			// Not media the retriever can read
			e.printStackTrace();
			return null;
		}
		finally {
			release(retriever);
			try {
				afd.close();
			}
			catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(Callback.Metadata metadata) {
		callback.onTrackLookupComplete(metadata, this);
	}
}
