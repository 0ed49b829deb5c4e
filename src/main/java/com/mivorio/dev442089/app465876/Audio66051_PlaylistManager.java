/*
 * Runs playlist work on a background queue, one request at a time, driven by LOAD, EXPAND, SAVE
 * and CANCEL intents, and reports each result as a local broadcast carrying a status name, file
 * name or playlist id. onHandleIntent reads the action, calls loadPlaylist or savePlaylist or
 * builds an expanded playlist, and moves the status through setStatus, which also writes it to
 * SharedPreferences so the static is… helpers can read it without a service instance. The loaded
 * or expanded playlist lives in a static field, so EXPAND and SAVE work on whatever an earlier
 * LOAD or setCurrentPlaylist left there. CANCEL is acted on in onStartCommand, before queueing, so
 * it can flag a load or expansion that is already running.
 */
package com.mivorio.dev442089.app465876;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev442089.app465876.PlaylistStatus.*;

public class Audio66051_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev442089.app465876";

    /**
     * Names the preferences file that holds the single "STATUS" key written by saveStatus and read
     * by getStoredStatus.
     */
    private static final String PREFERENCES_NAME = PACKAGE_NAME + ".Audio66051.PlaylistManager";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them and mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and a later EXPAND or SAVE intent,
     * handled by a new instance, still finds it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by CANCEL; onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status last passed to setStatus; broadcasts read their EXTRA_STATUS
     * from it.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Shared by the broadcast and action strings; the extra keys below use a different prefix
     * without the "Audio66051" part.
     */
    public static String getActionPrefix() { return PACKAGE_NAME + ".Audio66051.PlaylistManager."; }

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a LOAD intent carries no EXTRA_MAX_AGE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    public Audio66051_PlaylistManager() {
        super(Audio66051_PlaylistManager.class.getSimpleName());
    }

    /**
     * Puts a max age of 0, which turns off the age check in loadPlaylist, so a load started from
     * this intent never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio66051_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the read playlist and sets status FRESH, or returns null with the status saying why:
     * STALE, NOT_FOUND or ERROR_LOADING. It does not touch currentPlaylist; onHandleIntent sets
     * that after success.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Stored in the field before any I/O so a CANCEL arriving during open or read can mark
        // this loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {
                // Taken before opening, so the age is measured from when the load began.
                final long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                // Returns null; a cancel keeps the status the caller set, a failure reports ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) setStatus(ERROR_LOADING);
                    return null;
                }

                // Example with the default limit 86400000: a timestamp 90000000 ms ago gives age
                // 90000000, above the limit, so STALE; a timestamp in the future gives a negative
                // age and is also STALE.
                final long age = now - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(STALE);
                    return null;
                }

                final Playlist playlist = playlistLoader.read(this);

                setStatus(FRESH);

                // AudioService gets the playlist here, before onHandleIntent sends
                // BROADCAST_PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;

            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Gives UNKNOWN when nothing was stored; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper cw) {
        PlaylistStatus status = UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_NAME, Service.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String name = sp.getString("STATUS", UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }

        return status;
    }

    /**
     * Lets other code supply the playlist that EXPAND expands and SAVE writes, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);

        // Kept in the field as well, and onDestroy leaves it alone while the status is SAVING, so
        // a save is not cut short.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null) {

            try {
                playlistLoader.save(this, filename);

                setStatus(SAVED);

                // Broadcast back
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Each status change goes through here, so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses commit, which writes before returning, so a static helper called right after sees the
     * new status.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Service.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                spe.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS tells receivers which failure happened; file name and playlist id are added
     * only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so any Context can call them with no
     * reference to a running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStoredStatus(cw);
        return status == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStoredStatus(cw);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStoredStatus(cw);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
				if (playlistExpander != null) {
					playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
			}
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Pending or running loads are cancelled here, but a loader working while the status is
        // SAVING is left to finish its write.
        if (status != SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {
            return; // Nothing to do if there is no intent
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // Set first so isLoadingOrExpanding is true while the file is read.
            setStatus(LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked before the null test, so a cancelled load reports CANCELLED_LOADING through
            // BROADCAST_ERROR, not BROADCAST_PLAYLIST_NOT_LOADED.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                // Playlist can't be loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            // Playlist has been loaded
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on a successful load; a failed or cancelled one
                // keeps the previous playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Requires a current playlist; without one the status becomes ERROR_EXPANDING at once.
            setStatus(EXPANDING);

            if (currentPlaylist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Saved now because currentPlaylist is replaced by the expanded playlist; error
            // broadcasts below still report the original id.
            final String playlistClassId = currentPlaylist.id;

            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;

            Playlist playlist = null;

            // Get any neccessary resource ids
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name turns saving off whatever the flag says; a null name leaves it to the
            // flag, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {

                // Expand the playlist
                if (currentPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so CANCEL can stop it; the new playlist copies id and
                        // title through the constructor and artist, album, image URL and genre
                        // through the fields below.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (playlistExpander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.artist = currentPlaylist.artist;
                            playlistExpander.album = currentPlaylist.album;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            playlistExpander.genre = currentPlaylist.genre;
                            // addTracks returns the expander, so build runs on the same object and
                            // gives the finished playlist.
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // Checked after build, so a cancel during track building ends as CANCELLED_EXPANDING
            // even if a playlist was returned.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistClassId);
            } else {

                // Playlist has been expanded
                if (playlist != null) {

                    setStatus(EXPANDED);

                    // AudioService receives the expanded playlist; currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the expanded broadcast, saving the new playlist, so the status
                    // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistClassId);
                }
            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(SAVING);

            // Saves whatever LOAD, EXPAND or setCurrentPlaylist left last; if nothing is there,
            // savePlaylist reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

        } else if(ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
		}
    }
}
