/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step records a PlaylistStatus both in a volatile field and in shared preferences, and other
 * components poll it through readStatus and the is… helpers. Outcomes go out as local broadcasts.
 * A static current playlist links the actions: loading and expanding set it, while expanding and
 * saving read it, so those two need an earlier load or setCurrentPlaylist. A cancel request is
 * handled on the main thread in onStartCommand, and the worker checks for it after loading or
 * expanding.
 */
package com.mivorio.dev442089.app465876;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on a worker thread and
 * broadcasts their status through a local broadcast manager.
 */
public class Audio66048_PlaylistManager
        extends IntentService {
    /**
     * getActionPrefix cuts the suffix off ACTION_LOAD, so that constant must keep ending in
     * "action.LOAD".
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev442089.app465876.Audio66048.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev442089.app465876.Audio66048.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev442089.app465876.Audio66048.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev442089.app465876.Audio66048.PlaylistManager.action.CANCEL";
    private static final String BCAST_PLAYLIST_LOADED =
            "com.mivorio.dev442089.app465876.Audio66048.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev442089.app465876.Audio66048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev442089.app465876.Audio66048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED =
            "com.mivorio.dev442089.app465876.Audio66048.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Receivers of this error action read the status name from EXTRA_STATUS.
     */
    public static final String BCAST_PLAYLIST_ERROR =
            "com.mivorio.dev442089.app465876.Audio66048.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_LOAD_FILENAME =
            "com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds for a saved playlist; zero or less disables the age check.
     */
    private static final String EXTRA_MAX_AGE =
            "com.mivorio.dev442089.app465876.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_EXPAND_FILES_RES_ID =
            "com.mivorio.dev442089.app465876.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_EXPAND_TITLES_RES_ID =
            "com.mivorio.dev442089.app465876.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev442089.app465876.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID =
            "com.mivorio.dev442089.app465876.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev442089.app465876.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_LOAD_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev442089.app465876.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev442089.app465876.PlaylistManager.extra.STATUS";
    /**
     * Name of the preferences file; STATUS_KEY stores the enum name written by every setStatus
     * call.
     */
    private static final String PREFS_KEY = "com.mivorio.dev442089.app465876.Audio66048" +
            ".PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it is shared by every instance and by static callers; the worker thread replaces
     * it when a load or expand succeeds.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a load request with a maxAge of 0, so any saved playlist counts as fresh whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, context, Audio66048_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_LOAD_FILENAME, fileName);
        msgIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return msgIntent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                loadStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return loadStatus;
    }

    public static String getActionPrefix() {
        // Example: returns "com.mivorio.dev442089.app465876.Audio66048.PlaylistManager.".
        return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    public Audio66048_PlaylistManager() {
        super("Audio66048_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, which every broadcast method below depends on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel work in progress, but let a running save complete.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, even during a save.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any file work, so pollers see it while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                // A missing extra defaults to one day; intents from createLoadIntent always carry
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loading returns, and a playlist that was
                    // read anyway is thrown away.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastLoaded(playlist, filename);
                            }
                        } else {
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // or ERROR_LOADING.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist curPlaylist = getCurrentPlaylist();
                if (curPlaylist != null) {
                    String targetId = curPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // A missing id defaults to 0, but each of the four ids must name a string
                    // array, or getStringArray throws Resources.NotFoundException.
                    int filesResId =
                            intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_LOAD_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled && curPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander takes the current playlist's id, title and item
                            // list, and addTracks appends one track per entry from the four
                            // parallel arrays.
                            expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                expander.items = curPlaylist.items;
                                expandedPlaylist = expander.addTracks(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    } else {
                        // This branch runs when a cancel arrived before the expansion started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist.id);
                        return;
                    }
                    // A cancel that arrives while addTracks is running shows up here through the
                    // expander's own state.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The order is: store EXPANDED, notify AudioService, broadcast (which
                            // also replaces the current playlist), then optionally save, which
                            // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                broadcastExpanded(expandedPlaylist);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, targetId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist curPlaylist = getCurrentPlaylist();
                // Saves whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(curPlaylist, intent.getStringExtra(EXTRA_LOAD_FILENAME));
            }
            // ACTION_CANCEL is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is readable through readStatus as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * The field feeds the broadcast extras and onDestroy, while the preference serves static
     * readers.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus(STATUS_KEY, value);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the current playlist here is what later EXPAND and SAVE requests act on.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_LOAD_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_LOAD_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
        // the reasons apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_LOAD_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The extras are added only when non-null, so receivers must allow either one to be
        // absent.
        if (filename != null) {
            intent.putExtra(EXTRA_LOAD_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Opens the file, then compares its stored timestamp with the time taken just before opening.
     * Example: maxAge 86,400,000 with age 3,600,000 reads the playlist and stores FRESH, while age
     * 90,000,000 stores STALE and returns null without reading. A timestamp in the future gives a
     * negative age, which counts as stale unless maxAge is zero or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                // If the loader was cancelled but did not fail, no status is set here; it stays
                // LOADING until onHandleIntent reports the cancellation.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping this playlist, so onDestroy still sees
            // the loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    saved = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Any path that did not finish the save, including rejected arguments and an IOException,
        // ends here.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
}
