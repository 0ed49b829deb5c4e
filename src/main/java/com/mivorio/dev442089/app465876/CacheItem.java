package com.mivorio.dev442089.app465876;

/**
 * One entry of an AudioCacheMap: what the cache knows about one track URL.
 */
public class CacheItem {
	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public Status status = Status.NONE;
	// Set while the downloaded file is kept in the cache folder
	public boolean pinned;
	// File name of the downloaded file inside the cache folder, "" before a download is queued
	public String localPath = "";
	// Stored play position of the track
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
