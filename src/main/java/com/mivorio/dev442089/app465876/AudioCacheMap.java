package com.mivorio.dev442089.app465876;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Track URLs (keys) and their CacheItems. Downloaded files sit in one cache folder on external
 * storage under names made by generatePath. The map holds at most maxSize items: adding one more
 * drops the least recently used item and deletes its file, reporting to deleteListener.
 * Methods are synchronized, because the cache services read and write maps on worker threads.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	private static final String CACHE_FOLDER = "Android/data/com.mivorio.dev442089.app465876/cache/audio";

	// Placeholder for "no map"; nothing is ever added to it
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteListener deleteListener;
	CacheManager.StatusListener statusListener;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		// Access order, so the eldest entry is the least recently used one
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= AudioCacheMap.this.maxSize) return false;
				deleteFile(eldest.getKey(), resolve(eldest.getValue().localPath));
				return true;
			}
		};
	}

	private void deleteFile(final String key, final String path) {
		if (path.length() <= 0 || !new File(path).exists()) return;
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onDeleted(boolean deleted) {
				DeleteListener listener = deleteListener;
				if (listener != null) listener.onFileDeleted(key, path, deleted);
			}
		}).execute(path);
	}

	/**
	 * Items of other replace this map's items with the same key.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
	}

	/**
	 * A file name for the download of key: the MD5 of the key plus the URL's file extension.
	 */
	public String generatePath(String key) {
		String name;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			name = String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			name = Integer.toHexString(key.hashCode());
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		return extension != null && extension.length() > 0 ? name + "." + extension : name;
	}

	/**
	 * Full path of the item's file in the cache folder, or "" when it has none. A name that is no
	 * key is taken as a file name in the cache folder, which is how the screens resolve an item's
	 * localPath.
	 */
	public synchronized String getCachedPath(String key) {
		CacheItem item = items.get(key);
		return resolve(item != null ? item.localPath : key);
	}

	private String resolve(String name) {
		if (name == null || name.length() <= 0) return "";
		return new File(getCachePath(), name).getAbsolutePath();
	}

	/**
	 * Where Downloader writes the file while it is being downloaded.
	 */
	public String getTempPath(String key) {
		String path = getCachedPath(key);
		return path.length() > 0 ? path + ".tmp" : "";
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * True when the item's file is flagged as kept in the cache (CacheItem.pinned).
	 */
	public synchronized boolean isInCache(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	// The item for key, added when missing
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		CacheManager.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, item.status);
	}

	public synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = obtain(key);
		if (item.status == status) return;
		item.status = status;
		changed(key, item);
	}

	public synchronized void setCached(String key, boolean cached) {
		CacheItem item = obtain(key);
		if (item.pinned == cached) return;
		item.pinned = cached;
		changed(key, item);
	}

	public synchronized void setProgress(String key, int progress) {
		CacheItem item = obtain(key);
		if (item.progress == progress) return;
		item.progress = progress;
		changed(key, item);
	}

	public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		CacheItem item = obtain(key);
		if (item.progress == progress && item.status == status) return;
		item.progress = progress;
		item.status = status;
		changed(key, item);
	}

	/**
	 * Sets the item's file name in the cache folder (see generatePath).
	 */
	public synchronized void setPath(String key, String path) {
		obtain(key).localPath = path;
	}

	/**
	 * Writes the map to a temporary file next to file and then renames it, so a failed write
	 * leaves the old file as it was.
	 */
	public void save(File file) throws IOException {
		File temp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			synchronized (this) {
				out.writeInt(items.size());
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.status.name());
					out.writeBoolean(item.pinned);
					out.writeUTF(item.localPath);
					out.writeInt(item.progress);
				}
			}
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) throw new IOException("Unable to rename " + temp + " to " + file);
	}

	/**
	 * Reads a map written by save into a new map without listeners.
	 */
	public static AudioCacheMap load(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				item.localPath = in.readUTF();
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		} finally {
			in.close();
		}
		return map;
	}
}
