/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome as a local
 * broadcast. A missing file answers FILE_NOT_FOUND without reading, an IOException while reading
 * answers ERROR, and a stop during the read answers CANCELLED, so only a complete, uncancelled
 * load is registered.
 */
package com.mivorio.dev442089.app465876;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files folder and registers the map
 * under that name with AudioCacheService.registerCacheMap. Each answer carries the request's
 * extras.
 */
public class AudioCacheLoader extends AudioCacheWorker {
	private static final String BROADCAST_LOADED = "com.mivorio.dev442089.app465876.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev442089.app465876.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev442089.app465876.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev442089.app465876.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent reqIntent) {
		String filename = reqIntent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			broadcast(BROADCAST_FILE_NOT_FOUND, reqIntent);
			return;
		}
		try {
			AudioCacheMap map = AudioCacheMap.load(file);
			// cancelled is set by onDestroy; checking it after the read keeps a map loaded while
			// the service was stopping from being registered.
			if (cancelled) {
				broadcast(BROADCAST_CANCELLED, reqIntent);
				return;
			}
			// Registering before the LOADED broadcast lets receivers fetch the map through
			// AudioCacheService.findCacheMap as soon as they hear it.
			AudioCacheService.registerCacheMap(filename, map);
			broadcast(BROADCAST_LOADED, reqIntent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(BROADCAST_ERROR, reqIntent);
		}
	}
}
