/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests act at once in onStartCommand on the main thread by flagging the running
 * loader or expander. Each step records a status through setStatus, both in a volatile field and
 * in private Shared Preferences, so the static helpers such as readStatus and isExpanding can
 * query it from other components. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The playlist is held in a static field shared by every instance, so
 * expand and save work on whatever a load, an expand or setCurrentPlaylist last stored there.
 */
package com.mivorio.dev442089.app465876;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66054_PlaylistManager extends IntentService {

    /**
     * Loads, expands and saves playlists on the worker thread of this IntentService and
     * reports the results as local broadcasts. The current status is also kept in Shared
     * Preferences so that it can be read from outside the service.
     */

    // Actions this service can perform
    private static final String ACTION_LOAD = "com.mivorio.dev442089.app465876.Audio66054.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev442089.app465876.Audio66054.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev442089.app465876.Audio66054.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev442089.app465876.Audio66054.PlaylistManager.action.CANCEL";

    // Extras use a prefix without the "Audio66054" part
    private static final String EXTRA_PREFIX = "com.mivorio.dev442089.app465876.PlaylistManager.";

    /**
     * These ids are read with a default of 0 and passed straight to getStringArray, so an expand
     * intent must carry all four as valid string-array resource ids.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Only used as the fallback age limit when a load intent lacks EXTRA_MAX_AGE_MILLISECS;
     * createLoadIntent always sets 0 instead.
     */
    private static final long MILLISECS_IN_DAY = 86400000L;

    /**
     * writeStatus and readStatus must use the same file name, or the helpers would always see
     * UNKNOWN.
     */
    private static final String PREFS_NAME = "com.mivorio.dev442089.app465876.Audio66054.PlaylistManager";

    /**
     * Declared before the broadcast action constants because it is set by a method call, not a
     * compile-time constant; static fields initialise in textual order, so constants above it
     * would see null.
     */
    private static final String PLAYLIST_MANAGER_ACTION = getActionPrefix();

    /**
     * Static, so it outlives a single service instance and is what setCurrentPlaylist and
     * getCurrentPlaylist share with other classes.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_ERROR = PLAYLIST_MANAGER_ACTION + "broadcast.ERROR";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on the worker thread for each load or save, and marked cancelled from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand; nothing in this class clears it, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    public Audio66054_PlaylistManager() {
        super("Audio66054_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist from the given file,
     * without any limit on the age of the saved playlist.
     *
     * @see IntentService
     * @see #ACTION_LOAD
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio66054_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 disables the age check, since loadPlaylist only compares ages when
        // maxAgeMillis is greater than 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens, is not cancelled or failed, and passes the
     * age check; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the time spent opening does not count toward the age.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled loader changes neither result nor status here; onHandleIntent
                // detects the cancellation afterwards.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = currentTime - loader.timestamp;
                    // Example: with a one-day limit of 86400000 and a file saved 90000000 ms ago
                    // the age is over the limit, so STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws if the stored string is
     * not an enum name, which holds here because writeStatus only stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev442089.app465876.Audio66054.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input is rejected with ERROR_SAVING and an error broadcast, so a save before
     * any playlist exists still reports back.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy, seeing SAVING, leaves this save alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first because broadcastError and the not-loaded broadcast read it, so
     * callers must call setStatus before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Track a set of "stickies", i.e. message values that have a lifetime beyond that which we can
     * pass via a broadcast intent. This method writes the current status to the "stickies" by storing
     * the sticky in Shared Preferences.
     *
     * @param stickyKey the preference key to store the status under
     * @param status the latest status value
     * @see #readStatus
     */
    private void writeStatus(String stickyKey, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(stickyKey, status.name());
                // commit writes synchronously, so another component calling readStatus sees the
                // new value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errStatusIntent = new Intent();
        errStatusIntent.setAction(ACTION_ERROR);
        errStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so the broadcast carries whatever setStatus last recorded.
        errStatusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errStatusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errStatusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errStatusIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read Shared Preferences rather than the field, so they need no service
     * instance and still report the last status after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onHandleIntent call, which every broadcast method depends on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading in progress, but make sure we don't cancel a save!
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel any expanding in progress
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
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; an intent from
                // createLoadIntent carries 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load so a request cancelled midway reports
                    // CANCELLED_LOADING instead of a not-loaded or loaded broadcast.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why no playlist came back, for example
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
                // partway through.
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename disables saving, while a null filename with the
                    // flag true still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before any work returns early, so no expander is built and
                    // nothing else is broadcast.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts with the original id and title; the other
                                // metadata is copied below so the expanded playlist keeps it.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.description = originalPlaylist.description;
                                    expander.artist = originalPlaylist.artist;
                                    expander.genre = originalPlaylist.genre;
                                    expander.imageUrl = originalPlaylist.imageUrl;

                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after build because onStartCommand or onDestroy may cancel the
                    // expander from the main thread while tracks are added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers read the expanded
                                // playlist; AudioService above is handed it too.
                                setCurrentPlaylist(expandedPlaylist);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs after the expanded broadcast, so status moves on from
                            // EXPANDED to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again unless it rejects the input, in which case
                // ERROR_SAVING replaces it.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist, so this depends on an earlier load, expand or
                // setCurrentPlaylist; null gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so it can
                // flag the request the worker is running now instead of waiting behind it.
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats the cancellation for
                // any loader or expander still pending or running.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, which is how every other action
        // reaches the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
