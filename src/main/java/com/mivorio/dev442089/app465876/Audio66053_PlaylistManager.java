/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action: load
 * reads a file through Playlist.PlaylistLoader, expand builds a larger playlist from four
 * string-array resources through Playlist.PlaylistExpander, and save writes the current playlist
 * back to a file. The static currentPlaylist is shared between these steps; loading and expanding
 * replace it, and AudioService is told of each new playlist. Each status change goes both to a
 * volatile field and to SharedPreferences, so the static checks can read it without a service
 * instance. Cancel intents are acted on in onStartCommand, while the worker may still be busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio66053_PlaylistManager extends IntentService {

	/**
	 * Ends with a dot so that the action and broadcast suffixes below append directly to it.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev442089.app465876.Audio66053.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_ERROR = ACTION_BASE + "broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app465876.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app465876.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app465876.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app465876.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app465876.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app465876.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app465876.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.mivorio.dev442089.app465876.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";
	/**
	 * Drops the trailing dot of ACTION_BASE, so the preferences file is named by the prefix
	 * without its final period.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = ACTION_BASE.substring(0,
			ACTION_BASE.length() - 1);
	/**
	 * Static, so it outlives any one service instance; it is replaced only by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a cancel request and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio66053_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check in loadPlaylist, whereas an intent without
		// this extra is treated as one day old at most.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio66053_PlaylistManager() {
		super("Audio66053_PlaylistManager");
	}

	/**
	 * @param maxAgeMillisecs
	 *            0 = indefinite, otherwise only return the playlist if it is
	 *            less than maxAgeMillisecs old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// Taken before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// With maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now, the
					// age exceeds the limit and the result is STALE with a null playlist; a
					// negative age (timestamp in the future) is also STALE, but only when a limit
					// is set.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// put the newly-loaded playlist into memory for the AudioService
						AudioService.onPlaylistLoaded(playlist);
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

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that matches no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PLAYLIST_STATUS_PREF_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;

	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is sent; a null playlist, a null or
	 * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here keeps a successful save from falling through to the error
					// path.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	private void setStatus(PlaylistStatus newStatus) {
		// The status is kept in memory for broadcasts and also persisted for the static isLoadingOrExpanding,
		// isSavingOrExpanding and isExpanding checks.
		status = newStatus;
		putStatusPref(PLAYLIST_STATUS_PREF_KEY, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

	}

	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the static status checks see the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}

	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the failing status before broadcasting, as
		// each call in this class does.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any context even when this service
	 * is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding; SAVING counts only as saving.
		result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a save already under way is not cancelled;
		// only pending or running work is stopped.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time.
	 * 
	 * @param intent
	 *            The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without the extra limits the playlist to one day old; createLoadIntent
				// passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading, so a cancellation overrides a playlist that was
					// already read; the expander check also covers an expander left from an
					// earlier expand request.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && ((expander.isCancelled())))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						handlePlaylistLoaded(playlist, filename);
					} else {

						// Reached when the file was stale, missing or unreadable, since
						// loadPlaylist then returns null.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);

					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				String oldId = null;
				if (playlistToExpand != null) {
					oldId = playlistToExpand.id;
					Playlist playlistExpanded = null;
					// Each resource id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires SAVE_AFTER_EXPANDING to be true and the filename to be
					// non-empty; a null filename passes this test but is then rejected by
					// savePlaylist with ERROR_SAVING.
					final boolean needsToSave = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander keeps the old id and folder, and the title, artist,
							// description and image URL are copied so the expanded playlist keeps
							// its metadata.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
							if (expander != null) {
								String[] tracks = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = playlistToExpand.title;
								expander.artist = playlistToExpand.artist;
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								playlistExpanded = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
							}

						}

					}
					// Checked after building, since onStartCommand can cancel the expander while
					// addTracks is running.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
						return;
					}
					// The order is: status EXPANDED, AudioService updated, currentPlaylist
					// replaced and broadcast, then the optional save, which moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// make sure the AudioService updates its copy of the playlist
						AudioService.onPlaylistExpanded(playlistExpanded);
						handlePlaylistExpanded(playlistExpanded);
						if (needsToSave) {
							savePlaylist(playlistExpanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; with invalid inputs
				// the status goes straight to ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread when the cancel intent arrives, so it can stop work the
			// worker thread is doing; the intent still goes to super and is queued, and
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * currentPlaylist is replaced before the broadcast, so receivers calling getCurrentPlaylist
	 * get the expanded playlist.
	 */
	private void handlePlaylistExpanded(Playlist playlistExpanded) {
		if (playlistExpanded != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlistExpanded);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
			broadcastManager.sendBroadcast(intent);
		}

	}

	/**
	 * As with expansion, currentPlaylist is set before the broadcast, so receivers see the loaded
	 * playlist along with its filename and id.
	 */
	private void handlePlaylistLoaded(Playlist result, String filename) {
		if (result != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(result);
			intent.putExtra(Audio66053_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio66053_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

}
