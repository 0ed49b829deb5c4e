package com.mivorio.dev442089.app465876;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The part the cache file services share: a stop marks the running job cancelled, answers go out
 * as local broadcasts carrying the request's extras, and a service started with
 * startForegroundService enters the foreground at once.
 */
public abstract class AudioCacheWorker extends IntentService {
	// AudioCacheService creates this channel
	private static final String NOTIFICATION_CHANNEL = "audio_cache";

	// Set when the service is stopped while a job runs
	protected volatile boolean cancelled;

	protected AudioCacheWorker(String name) {
		super(name);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	protected void startForeground(int notificationId) {
		startForeground(notificationId, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	protected void broadcast(String action, Intent reqIntent) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(reqIntent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
