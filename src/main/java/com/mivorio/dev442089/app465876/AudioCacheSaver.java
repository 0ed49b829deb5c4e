package com.mivorio.dev442089.app465876;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.findCacheMap) to the file of
 * that name in the app's files folder. Each answer carries the request's extras.
 */
public class AudioCacheSaver extends AudioCacheWorker {
	private static final String BROADCAST_SAVED = "com.mivorio.dev442089.app465876.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev442089.app465876.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev442089.app465876.AudioCacheSaver.broadcast.ERROR";
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must enter the foreground at once
		startForeground(NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent reqIntent) {
		String filename = reqIntent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		if (map == null) {
			broadcast(BROADCAST_ERROR, reqIntent);
			return;
		}
		if (cancelled) {
			broadcast(BROADCAST_CANCELLED, reqIntent);
			return;
		}
		try {
			map.save(getFileStreamPath(filename));
			broadcast(BROADCAST_SAVED, reqIntent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(BROADCAST_ERROR, reqIntent);
		}
	}
}
