package com.mivorio.dev442089.app465876;

import android.app.PendingIntent;

/**
 * What the screens use of the cache service: one AudioCacheMap of track URLs (keys) to CacheItems,
 * kept in the cache file named by setCurrentFile.
 */
public interface CacheManager {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setCurrentFile(String filename);

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadDefault(String key);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);

	String getCachePath();

	boolean hasItem(String key);

	boolean isInCache(String key);

	CacheItem getCacheItem(String key);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemProgress(String key, int progress);

	void setItemFlag(String key, boolean set);

	void setItemProgressAndStatus(String key, int progress, CacheItem.Status status);

	String getCachedPath(String key);

	String getTempPath(String key);

	void loadAndMerge(String filename);
}
