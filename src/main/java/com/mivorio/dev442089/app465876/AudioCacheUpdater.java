package com.mivorio.dev442089.app465876;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY, EXTRA_PATH) as DOWNLOADED in the cache file named by
 * EXTRA_AUDIO_CACHE_FILENAME, which is no longer the service's current file, and saves that file.
 * The registered map of that name is used when there is one, else the file is read. Each answer
 * carries the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
	private static final String EXTRA_KEY = "com.mivorio.dev442089.app465876.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev442089.app465876.extra.PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev442089.app465876.extra.AUDIO_CACHE_FILENAME";
	private static final String BROADCAST_SAVED = "com.mivorio.dev442089.app465876.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev442089.app465876.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev442089.app465876.AudioCacheUpdater.broadcast.ERROR";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must enter the foreground at once
		startForeground(NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent reqIntent) {
		String filename = reqIntent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = reqIntent.getStringExtra(EXTRA_KEY);
		String path = reqIntent.getStringExtra(EXTRA_PATH);
		File file = getFileStreamPath(filename);
		try {
			AudioCacheMap map = AudioCacheService.findCacheMap(filename);
			if (map == null) {
				map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			if (cancelled) {
				broadcast(BROADCAST_CANCELLED, reqIntent);
				return;
			}
			// The downloaded file lies in the cache folder; the item keeps its name
			map.setPath(key, new File(path).getName());
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(file);
			broadcast(BROADCAST_SAVED, reqIntent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(BROADCAST_ERROR, reqIntent);
		}
	}
}
