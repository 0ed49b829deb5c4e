/*
 * Keeps an in-memory cache of downloaded audio items for one current cache file and coordinates
 * helper services that download, save, load and update those items, reporting outcomes as local
 * broadcasts. Requests arrive as start-command actions or CacheManager calls and are passed by
 * intent to FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater; their results
 * come back through four LocalBroadcastManager receivers registered in onCreate. Those receivers
 * update the current AudioCacheMap, the pending-download set and the active-download count that
 * keeps the service in the foreground, then send a BROADCAST_* intent. Maps are shared by filename
 * through the static cacheMaps registry, and lastChangeTime compared with lastSaveTime decides
 * whether a save is due.
 */
package com.mivorio.dev442089.app465876;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that is both a started service, driven by ACTION_* intents in onStartCommand, and a
 * bound CacheManager whose item methods delegate to the current AudioCacheMap held in cache.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Prefix for the start-command actions below; onStartCommand compares the whole action string,
     * so a caller must use these constants exactly.
     */
    private static final String ACTION_BASE = "com.mivorio.dev442089.app465876.AudioCache.";

    /**
     * ACTION_START and ACTION_SET_ITEM are accepted by onStartCommand but trigger no work there;
     * ACTION_START only gets the service created and running.
     */
    public static final String ACTION_START = ACTION_BASE + "action.START";
    public static final String ACTION_SAVE_CACHE = ACTION_BASE + "action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = ACTION_BASE + "action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = ACTION_BASE + "action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = ACTION_BASE + "action.DOWNLOAD";
    public static final String ACTION_DELETE = ACTION_BASE + "action.DELETE";

    /**
     * Prefix shared by every extra this service reads or writes, both in its own broadcasts and in
     * intents exchanged with the helper services.
     */
    private static final String EXTRA_BASE = "com.mivorio.dev442089.app465876.extra.";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_BASE + "ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = EXTRA_BASE + "MERGE_AND_DELETE";
    public static final String EXTRA_FROM_URI = EXTRA_BASE + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_BASE + "TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_FILE = EXTRA_BASE + "FILE";
    public static final String EXTRA_OVERWRITE = EXTRA_BASE + "OVERWRITE";
    public static final String EXTRA_AUTOPLAY = EXTRA_BASE + "AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_BASE + "AUTOPLAY_INTENT";
    public static final String EXTRA_KEY = EXTRA_BASE + "KEY";
    /**
     * These private extras are only used between this service and its helpers: the downloader
     * reports EXTRA_AUDIO_CACHE_FILENAME and progress counts, and the updater receives EXTRA_KEY
     * and EXTRA_PATH.
     */
    private static final String EXTRA_PATH = EXTRA_BASE + "PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_BASE + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE + "ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = EXTRA_BASE + "TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_BASE + "TOTAL_BYTES";
    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager, so only
     * receivers inside this app process see them.
     */
    private static final String BROADCAST_BASE = "com.mivorio.dev442089.app465876.AudioCache.broadcast.";

    public static final String BROADCAST_SAVED = BROADCAST_BASE + "SAVED";
    public static final String BROADCAST_LOADED = BROADCAST_BASE + "LOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_BASE + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_BASE + "STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_BASE + "DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_BASE + "DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_BASE + "ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = BROADCAST_BASE + "DELETED";

    /**
     * Action strings of the helper services; the receivers registered in onCreate only match
     * intents whose action equals one of these strings exactly.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev442089.app465876.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev442089.app465876.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev442089.app465876.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.mivorio.dev442089.app465876.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev442089.app465876.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev442089.app465876.FileDownloader.broadcast.ERROR";
    private static final String SAVER_BROADCAST_SAVED = "com.mivorio.dev442089.app465876.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.mivorio.dev442089.app465876.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.mivorio.dev442089.app465876.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_BROADCAST_LOADED = "com.mivorio.dev442089.app465876.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev442089.app465876.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.mivorio.dev442089.app465876.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.mivorio.dev442089.app465876.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.mivorio.dev442089.app465876.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.mivorio.dev442089.app465876.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.mivorio.dev442089.app465876.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.mivorio.dev442089.app465876.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Channel id used both for the channel created in onCreate and for the download notification
     * builder.
     */
    private static final String NOTIFICATION_CHANNEL_AUDIO = "audio_cache";
    /**
     * Prefix of the SharedPreferences flag set by markNotFound; for a cache file named "a.cache"
     * the stored key is "notfound_a.cache".
     */
    private static final String PERSIST_NOTFOUND_ = "notfound_";
    /**
     * Name of the private SharedPreferences file that holds the not-found flags.
     */
    private static final String PERSISTENCE_KEY = "AudioCacheService";

    /**
     * First constructor argument of every AudioCacheMap this service creates; getDefaultCacheSize
     * exposes the same value.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Optional extra listener that statusListener forwards status changes to when it is non-null.
     */
    private CacheManager.StatusListener listener;

    /**
     * Wall-clock time of the last status change or load; hasChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save is started and copied into lastSaveTime only when that save reports success.
     */
    private long saveStartTime;
    /**
     * Name of the save currently in flight, or empty when none; startSave refuses a second save of
     * the same name and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load currently in flight, or empty when none; loadFile refuses a repeat load of
     * the same name while it is set.
     */
    private String loadingFilename;
    /**
     * Cache file whose items the current cache holds; empty until setCurrentFile succeeds, and
     * saveIfChanged does nothing while it is empty because startSave rejects empty names.
     */
    private String currentFilename = "";
    /**
     * Number of downloads started in the foreground and not yet finished; each finish path
     * decrements it and leaves the foreground only when it reaches zero.
     */
    private int activeDownloads;
    public AudioCacheService() {
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Static, so registered maps outlive any single service instance for as long as the process
     * lives; created lazily by registerCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every call bumps the counter but reuses one notification id, so three parallel downloads
     * give activeDownloads 3 and a single notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers map under filename, or removes the entry when map is null; the null branch is
     * needed because ConcurrentHashMap rejects null values. Empty or null names are ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <=  0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }

        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns the map registered under filename, or null when the name is empty, nothing has been
     * registered yet, or no entry exists.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename == null || filename.length() <=  0 || cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * Persists a flag saying this cache file should not be loaded again; loadAndMerge checks it
     * through isMarkedNotFound. apply writes the preference asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PERSISTENCE_KEY, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(PERSIST_NOTFOUND_ + filename, true);
        editor.apply();
    }

    /**
     * Reads the flag written by markNotFound; a missing key or empty name counts as not marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PERSISTENCE_KEY, Context.MODE_PRIVATE);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean(PERSIST_NOTFOUND_ + filename, false);
    }

    /**
     * Starts AudioCacheSaver for filename unless that same name is already being saved. The saver
     * only receives the filename, so the map is registered under that name first, and
     * saveStartTime is taken before the start so a change made during the save stays newer than
     * the recorded save time.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // startForegroundService is required on API 26 and later to start a service from the
        // background; the started service then has to call startForeground itself.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Creates the notification channel, makes sure a usable cache map exists and registers the
     * four helper receivers; each registration is guarded so a receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels only exist from API 26 on; the channel is low importance, hidden
        // on the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_AUDIO,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // cache is null after onDestroy and may also hold the EMPTY placeholder; both are replaced
        // by a fresh map so the CacheManager methods have something real to work on.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }
        // The field initializer only passes mapListener, because statusListener is declared after
        // cache and is still null when cache is built; the status listener is therefore attached
        // here.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the in-flight save name so startSave does not see a stale save in
                // progress.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action, which must be non-null; an unknown action does nothing
     * and the result tells the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save request without a filename falls back to the current cache file; with both
            // empty the name stays empty and startSave ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With EXTRA_ONLY_IF_CHANGED false the save always runs; with it true the save runs
            // only when lastChangeTime is newer than lastSaveTime.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // EXTRA_FROM_URI is the key of the item to fetch; a missing EXTRA_AUTOPLAY_INTENT
            // arrives as null and is simply not forwarded by download.
            this.download(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            this.deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers, saves if anything changed and detaches the current map from this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged keeps startSave from rejecting the
            // final save as a duplicate of one still recorded in flight; its result broadcast then
            // has no receiver in this instance.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map can stay registered in the static cacheMaps after this service is gone, so its
        // listeners are cleared to stop it calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null the CacheManager getters return their empty defaults instead of touching
        // a map.
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new binder that gives the client direct access to this service
        // instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when new clients bind after all of them
        // have unbound.
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which is started for downloads that finished for a
     * cache file other than the current one; it fires autoplay, reports the download and releases
     * the foreground slot if the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UPDATER_BROADCAST_SAVED.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    // Without a key the whole result is dropped, including any autoplay request.
                    if (key == null || key.length() <= 0) {
                        return;
                    }
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent can no longer be sent; the exception is
                            // swallowed and processing continues.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key still in pendingDownloads was counted in activeDownloads, so only
                    // then is the count decremented; otherwise the download is just reported.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // An emptied set is dropped to null; addPendingDownload recreates it
                            // and isPendingDownload treats null as empty.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Clamped at zero so repeated finish reports for one key cannot push the
                        // count negative; the cache is saved before the service leaves the
                        // foreground and removes its notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0 && isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0 && isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
        }
    }

    /**
     * Handles results from AudioCacheLoader for both plain loads of the current file and
     * merge-and-delete loads started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (LOADER_BROADCAST_LOADED.equals(action)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename == null || filename.length() <= 0) {
                        return;
                    }
                    // Merge path: the loaded map of another file absorbs the current map, takes
                    // its place under currentFilename, and the other file is deleted, flagged not
                    // found and unregistered. For current "a" and merged "b", the map of "b" ends
                    // up as the map of "a" and "notfound_b" becomes true.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap targetCache = findCacheMap(filename);
                            // When no map is registered under the loaded name nothing happens and
                            // no loaded broadcast is sent.
                            if (targetCache != null) {
                                targetCache.deleteListener = mapListener;
                                targetCache.statusListener = statusListener;
                                if (targetCache != cache && cache != null) {
                                    targetCache.merge(cache);
                                }
                                cache = targetCache;
                                // Re-registering under the current name makes later saves of
                                // currentFilename write the merged map.
                                registerCacheMap(currentFilename, cache);
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion result is not used; the flag and the registry
                                    // removal below already keep this file from being merged
                                    // again.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Marking the cache changed makes the next saveIfChanged persist
                                // the merged items.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load only counts when it is for the current file; switchCache
                        // with copy true then merges the in-memory items into the map registered
                        // for that name.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing the in-flight load name lets a later loadFile of the same
                            // name start again.
                            loadingFilename = "";
                        }
                    }
                } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file for a merge request is flagged so loadAndMerge will not ask
                    // for it again; a missing file for the active plain load is reported as an
                    // error.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        markNotFound(AudioCacheService.this, filename);
                    } else if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Errors of merge-and-delete loads are not reported; only the active plain
                    // load produces an error broadcast.
                    if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (filename != null && filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
        }
    }

    /**
     * Handles FileDownloader results; each intent names the cache file the download was queued
     * for, and isCurrent tells whether that is the file now active.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                boolean isCurrent = filename != null && filename.equals(currentFilename);

                if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_FROM_URI);
                    // Downloads of other cache files are followed here only when the current map
                    // also holds the key; anything else is left to other handlers.
                    if (key == null || key.length() <= 0 || !(isCurrent || cache.hasItem(key))) {
                        return;
                    }
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // The key was already added by download; adding it again has no effect because
                    // pendingDownloads is a set.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }

                if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_FROM_URI);
                    if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Taken before the key is removed from pendingDownloads, because after the
                        // removal isPendingDownload would always answer false and the foreground
                        // slot would never be released.
                        boolean cleanUp = isCurrent || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (cleanUp) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download queued by another cache file, the updater is started to
                    // record the result in that file; all of the downloader's extras are copied so
                    // autoplay settings travel along and come back on the updater's SAVED
                    // broadcast.
                    if (!isCurrent) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        if (filename != null && !filename.isEmpty()
                                && key != null && !key.isEmpty()
                                && to != null && !to.isEmpty()) {
                            Intent updateIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updateIntent.putExtra(EXTRA_KEY, key);
                            updateIntent.putExtra(EXTRA_PATH, to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

                // Updates the foreground notification in place, since it uses the same id, with
                // the file name and a determinate bar.
                if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_FROM_URI);
                    if (key == null || key.length() <= 0 || !(isCurrent || cache.hasItem(key))) {
                        return;
                    }
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String description = "";
                    // The description is the last path segment, split on '/' first and on '\\'
                    // only when no '/' exists; "/data/cache/x.mp3" gives "x.mp3" and a path with
                    // neither separator is shown whole.
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            description = toPath.substring(pos + 1);
                        } else {
                            description = toPath;
                        }
                    }
                    // Both byte counts are cast to int for setProgress, so the bar is exact only
                    // while they fit in an int.
                    Notification notification = getNotificationBuilder().setContentText(description)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_FROM_URI);
                    // A cancel counts if the key belongs to the current file, to the current map
                    // or to the pending set; the status is set only where a map entry can exist,
                    // and the foreground slot is released only where it was taken.
                    if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key) || isPendingDownload(key))) {
                        if (isCurrent || cache.hasItem(key)) {
                            cache.setStatus(key, CacheItem.Status.CANCELLED);
                        }
                        if (isCurrent || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

                if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_FROM_URI);
                    if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key) || isPendingDownload(key))) {
                        if (isCurrent || cache.hasItem(key)) {
                            cache.setStatus(key, CacheItem.Status.ERROR);
                        }
                        // A downloader message is forwarded in EXTRA_FILE of the error broadcast;
                        // without one, broadcastError sends an empty EXTRA_FILE.
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
        }
    }

    /**
     * Handles AudioCacheSaver results; every outcome for the active save clears savingFilename and
     * then starts the deferred load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (SAVER_BROADCAST_SAVED.equals(action)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Results for a name other than the save in flight, including late ones from
                    // an earlier save, are ignored.
                    if (filename == null || !filename.equals(savingFilename)) {
                        return;
                    }
                    // Only a successful save moves lastSaveTime, to the time that save started, so a
                    // change made while it ran still counts. After a cancel or error the cache
                    // still counts as changed, so the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename == null || !filename.equals(savingFilename)) {
                        return;
                    }
                    // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                    // changed.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename == null || !filename.equals(savingFilename)) {
                        return;
                    }
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
        }
    }

    /**
     * Name of a load to start once the running save finishes, or empty when none; loadFile and a
     * successful plain load clear it.
     */
    private String pendingLoadFilename = "";

    /**
     * Starts AudioCacheLoader for filename; its outcome returns through AudioCacheLoaderReceiver,
     * which only acts while loadingFilename still names this file.
     */
    void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            // bail if already loading
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Recorded before the loader starts, so a second call for the same name while the load
        // runs returns early.
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // keys of downloads still in progress
    private Set<String> pendingDownloads;

    /**
     * Turns the map's file-deletion results into a deleted broadcast or an error broadcast with a
     * localized message; attached as deleteListener to every map made current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
            @Override
                public void onFileDeleted(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }

                }
        };

    /**
     * Declared after mapListener on purpose: field initializers run in textual order, so
     * mapListener is already set when this map is built.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

    /**
     * Every status change marks the cache as changed, broadcasts the new status and forwards it to
     * the optional listener.
     */
    private CacheManager.StatusListener statusListener = new CacheManager.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(key, status);
                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * filename must be non-null. The first file ever set merges the in-memory items into its map;
     * switching away from an existing file saves the old one first and then switches without
     * merging; setting the same file again does nothing.
     */
    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename != null && currentFilename.length() > 0) {
                // The save runs asynchronously on the old map, which saveCurrent registers under
                // the old name so the saver still finds it after cache is replaced below.
                saveCurrent();
            } else {
                switchCache(filename, true);
                return;
            }
        }

        switchCache(filename, false);
    }

    /**
     * Makes the map registered under filename current, reattaching this service's listeners
     * because the map may have been detached or created elsewhere; with copy true the previous
     * items are merged in first. Without a registered map a new empty one is registered and filled
     * by a load.
     */
    private void switchCache(String filename, boolean copy) {
        AudioCacheMap targetCache = findCacheMap(filename);
        if (targetCache != null) {
            targetCache.deleteListener = mapListener;
            targetCache.statusListener = statusListener;
            if (copy && cache != null && targetCache != cache) {
                targetCache.merge(cache);
            }
            cache = targetCache;
        } else {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            cache.statusListener = statusListener;
            registerCacheMap(filename, cache);
            loadFile(filename);
        }
        currentFilename = filename;
    }

    /**
     * Registers the current map under currentFilename before saving, since startSave passes only
     * the name to the saver.
     */
    private void saveCurrent() {
        registerCacheMap(currentFilename, cache);
        saveFile(currentFilename);
    }

    private void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * The broadcast helpers all add CATEGORY_DEFAULT, matching the category the receivers' filters
     * in this service declare.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error without details: EXTRA_FILE is sent as an empty string.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by enum name, so a receiver can turn it back with
     * CacheItem.Status.valueOf.
     */
    void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the item's file is already present and overwrite was not requested.
     */
    void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change in the same millisecond that a successful save started counts
     * as saved: with both times 1000 this returns false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current file only when changed; with no current file startSave ignores the empty
     * name.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveFile(currentFilename);
        }
    }

    /**
     * Built once and reused for the foreground start and every progress update, so text and
     * progress set on it carry over until overwritten; download resets the text to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_AUDIO)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily and may be dropped back to null by the receivers when it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe, so download can call it with a null key before checking the key.
     */
    boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the key is already pending, when a non-overwrite request finds the file on
     * disk, or when a download was started; returns false for an empty key, a missing cache, or
     * storage that is not ready.
     */
    @Override
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }

        if (cache != null) {
            if (key == null || key.length() <= 0) {
                return false;
            }

            if (!overwrite) {
                // The cache-hit shortcut also checks the file on disk, so an entry whose file has
                // vanished is downloaded again.
                if (cache.isInCache(key)) {
                    String cachedPath = cache.getCachedPath(key);
                    File file = new File(cachedPath);
                    if (file.exists()) {
                        cache.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, cachedPath);
                        return true;
                    }
                }
            }
            if (DeviceState.isStorageReady()) {
                cache.setStatus(key, CacheItem.Status.QUEUED);
                // make sure the cache directory exists before the download starts
                new File(cache.getCachePath()).mkdirs();
                // The target path is generated and stored on the item before the intent reads it
                // back, so the downloader and the cache agree on one path.
                cache.setPath(key, cache.generatePath(key));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cache.getCachedPath(key));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the file that requested it; FileDownloaderReceiver
                // compares this with currentFilename to decide whether the result updates the
                // current map or goes to AudioCacheUpdater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The overwrite argument only decides whether the cache-hit shortcut above is
                // skipped; the downloader always receives false here.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                // The foreground notification and counter are set up before the downloader starts,
                // so its first broadcast finds the slot already taken.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean downloadDefault(String key) {
        return download(key, false, false, null);
    }

    /**
     * Asks FileDownloader to cancel the download of the given key if it is queued or downloading.
     * @param key
     */
    @Override
    public void cancelDownload(String key) {
        if (cache != null) {
            if (key == null || key.length() <= 0) {
                return;
            }
            // Only queued or running downloads get a cancel request; the pending set and counter
            // are updated later when FileDownloader reports CANCELLED.
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(final String key) {
        if (cache != null) {
            if (key == null || key.length() <= 0) {
                return false;
            }
            if (DeviceState.isStorageReady()) {
                if (cache.isInCache(key)) {
                    final String path = cache.getCachedPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        // A file already missing from disk only has its flag cleared and status
                        // reset, without any broadcast.
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These CacheManager methods delegate to the current map and fall back to empty values when
     * cache is null after onDestroy.
     */
    @Override
    public String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public boolean hasItem(String key) {
        return cache != null ? cache.hasItem(key) : false;
    }

    @Override
    public boolean isInCache(String key) {
        return cache != null ? cache.isInCache(key) : false;
    }

    @Override
    public CacheItem getCacheItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public void setItemFlag(String key, boolean set) {
        if (cache != null) {
            cache.setCached(key, set);
        }
    }

    @Override
    public void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public String getCachedPath(String key) {
        return cache != null ? cache.getCachedPath(key) : "";
    }

    @Override
    public String getTempPath(String key) {
        return cache != null ? cache.getTempPath(key) : "";
    }

    /**
     * filename must be non-null. Names flagged not found, empty names and the current file are
     * skipped; otherwise the loader runs with EXTRA_MERGE_AND_DELETE, and AudioCacheLoaderReceiver
     * merges the result into the current cache and deletes that file.
     */
    @Override
    public void loadAndMerge(String filename) {
        if (filename.length() <= 0 || isMarkedNotFound(this, filename) || filename.equals(currentFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }
}
