/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, which the static helpers read so other components can
 * poll progress. A loaded or expanded playlist becomes the static current playlist and is handed
 * to AudioService, and SAVE writes that current playlist to a file. CANCEL is caught in
 * onStartCommand on the main thread, which sets the volatile cancel flags that the worker checks
 * after loading and before and after expanding.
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

// a service to manage playlists
public class Audio66052_PlaylistManager extends IntentService {
    // the current playlist
    private static Playlist currentPlaylist;
    // status, also read after onHandleIntent returns
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, and cancelled from the main thread by onDestroy and
     * onStartCommand, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    public Audio66052_PlaylistManager() {
	super("Audio66052_PlaylistManager");
    }
    
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    
    // constants
    private static final String PREFERENCES = "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager";
    /**
     * Key under which setStatus stores the status name in the PREFERENCES file.
     */
    private static final String STATUS = "STATUS";
    static final String LOAD = "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.action.LOAD";
    static final String EXPAND = "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.action.EXPAND";
    static final String SAVE = "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.action.CANCEL";
    private static final String FILENAME = "com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev442089.app465876.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_LOADED = "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String STATUS_EXTRA ="com.mivorio.dev442089.app465876.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev442089.app465876.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.mivorio.dev442089.app465876.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev442089.app465876.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app465876.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app465876.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app465876.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.ERROR";

    
    /**
     * Builds an explicit intent for this service; onHandleIntent reads FILENAME and passes the
     * zero max age to loadPlaylist, where the age test needs a value above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent loadIntent = new Intent(LOAD, null, context, Audio66052_PlaylistManager.class);
	loadIntent.putExtra(FILENAME, filename);
	// max age zero, i.e. the saved playlist never counts as stale
	loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
	return loadIntent;
    }
    
    /**
     * Returns the read playlist only when the open succeeds and the file is fresh enough; every
     * other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	loader = new Playlist.PlaylistLoader();
	Playlist playlist = null;
	
	if (loader != null) {
	    try {
		long now = System.currentTimeMillis();
		
		loader.open(this, filename);
		// A cancelled open matches neither branch, so status stays LOADING and null is returned;
		// onHandleIntent then sees loader.isCancelled() and reports CANCELLED_LOADING.
		if (loader.isCancelled() == false && loader.isFailed() == false) {	    
		    long age = now - loader.timestamp;
		    
		    // With the one-day default of 86,400,000 ms, a file saved two days ago gives an age of
		    // 172,800,000 and is STALE. A negative age, meaning a timestamp later than now, also
		    // counts as stale.
		    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {		        
			setStatus(PlaylistStatus.STALE);
		    } else {
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService receives the playlist before the loaded broadcast goes out from
			// onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
		    }
		} else if (loader.isFailed()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}		
	    } catch (FileNotFoundException e) {
		// Missing files get their own status, so a PLAYLIST_NOT_LOADED receiver can tell them
		// apart from read errors.
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }
    
    // prefix shared by the actions and broadcasts of this service
    public static String getActionPrefix() {
	// The action, broadcast and PREFERENCES names start with this text, but the extra keys use a
	// shorter prefix without the Audio66052 part.
	return "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.";
    }
    
    // access to current playlist from various clients/activities
    static void setCurrentPlaylist(Playlist playlist) {
	// Static, so the value is shared by every instance and by callers in the same process;
	// playlistLoaded and playlistExpanded also replace it.
	currentPlaylist = playlist;		
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }
    
    // access to the status from various clients/activities
    static PlaylistStatus getStatus(ContextWrapper context) {
	
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences p = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

	if (p != null && p.contains(STATUS) == true) {
	    // Only saveStatus writes this key, always with a constant's name(), so valueOf finds a
	    // match; without the key the result is UNKNOWN.
	    result = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	}		
	return result;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
	// loading or expanding
	PlaylistStatus status = Audio66052_PlaylistManager.getStatus(context);	
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the persisted status, which can still hold the last value written by an instance that
     * has since stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = Audio66052_PlaylistManager.getStatus(context);	
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() { 
	// protect a file being saved
	if (status != PlaylistStatus.SAVING && loader != null) {
	    // While SAVING, the loader field is the saver made by savePlaylist, so it is left running
	    // to finish its file.
	    if (loader.isPending() || loader.isRunning()) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	} 
	// The expander is cancelled in any state, including during a save that follows an expand.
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
	    if (LOAD.equals(action)) {
		// Recorded before the filename check, so even an invalid request briefly shows LOADING.
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(FILENAME);
		// one day by default
		final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		// A null or empty filename skips loading and ends as ERROR_LOADING.
		if (filename != null && !"".equals(filename)) {
		    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		    // Any of the three cancel signals wins over the load result, even when a playlist was
		    // read.
		    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
			if (playlist != null) {
			    // tell caller via a broadcast that playlist was loaded
			    playlistLoaded(playlist, filename);
			} else {
			    // Covers STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries whichever of
			    // these loadPlaylist set.
			    playlistNotLoaded(filename);
			}
		    } else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			sendErrorBroadcast(filename, null);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    sendErrorBroadcast(filename, null);
		}
	    } else if (EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist current = getCurrentPlaylist();		
		
		if (current != null) {
		    String currentId = current.id;	
		    // Zero is the default for each missing id, and getStringArray throws
		    // Resources.NotFoundException for an id it cannot find, so callers must supply all
		    // four arrays.
		    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
		    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
		    int descrsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
		    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
		    String filename = intent.getStringExtra(FILENAME);
		    // A null filename passes the empty test here; savePlaylist then rejects it with
		    // ERROR_SAVING.
		    boolean saveAfterExpand =  !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);		

		    Playlist expanded;
		    
		    // A CANCEL that arrived before this point stops the expand before any expander is
		    // built.
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, current.id);
			expanded = null;
			return;
		    } else if (current != null) {
			Resources resources = getResources();
			
			if (resources != null) {			
			    expander = new Playlist.PlaylistExpander(current.id, current.title);
			    if (expander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);			    
				String[] descrs = resources.getStringArray(descrsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				// hand over the fields of the current playlist
				expander.items = current.items;
				// The four arrays are passed together to addTracks, and build() produces the
				// playlist reported below.
				expanded = expander.addTracks(files, titles, descrs, trackTypes).build();	
			    } else {
				expanded = null;
			    }
			} else {
			    expanded = null;
			}
		    } else {
			expanded = null;
		    }
		    
		    // Checked before the result, so a cancel during the build reports CANCELLED_EXPANDING
		    // even if build() returned a playlist.
		    if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, currentId);
		    } else if (expanded != null) {
			setStatus(PlaylistStatus.EXPANDED);
			
			// AudioService receives the expanded playlist, as does the broadcast.
			AudioService.onPlaylistExpanded(expanded);
			
			playlistExpanded(expanded);
			
			// The save sets SAVING and then SAVED or ERROR_SAVING, so after a successful expand
			// the final status is never EXPANDED.
			if (saveAfterExpand) {
			    savePlaylist(expanded, filename);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, currentId);
		    }
		} else {
		    // Without a current playlist no id is known, so the error broadcast carries neither
		    // filename nor id.
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    sendErrorBroadcast(null, null);
		}
	    }  else if (SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		final Playlist playlist = getCurrentPlaylist();
		final String filename = intent.getStringExtra(FILENAME);
		// Saves the current playlist, which may be null; savePlaylist turns that into
		// ERROR_SAVING.
		savePlaylist(playlist, filename);
	    } else if (CANCEL.equals(action)) {
		// handled by onStartCommand
	    }	    
	}
    }

			
    // cancelling has to happen here, as onHandleIntent runs one intent at a time
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

	// onStartCommand runs on the main thread while onHandleIntent may still be busy on the worker,
	// so the flags are set here at once rather than after the queued intents.
	if (intent != null && CANCEL.equals(intent.getAction())) {
	    cancelled = true;
	    if (loader != null) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    } 
	    if (expander != null) {
		expander.cancel();
	    }
	    // The worker thread keeps running its current intent; the volatile flags let it notice the
	    // cancel.
	    stopSelf();
	}	
	// Still passes the CANCEL intent to IntentService, which queues it; onHandleIntent then does
	// nothing with it.
	return super.onStartCommand(intent, flags, startId);
    }
    
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	// The status goes to both the field and preferences, so the field feeds the broadcasts and the
	// preferences feed the static helpers.
	saveStatus(STATUS, status);
    }
   
    private void playlistLoaded(Playlist playlist, String filename) {
	Intent loadedIntent = new Intent();
	loadedIntent.setAction(PLAYLIST_LOADED);
	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	loadedIntent.putExtra(FILENAME, filename);
	loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
	// The playlist becomes current before the broadcast, so receivers calling getCurrentPlaylist
	// see the new one.
	currentPlaylist = playlist;
	broadcastManager.sendBroadcast(loadedIntent);
    }
    
    private void playlistSaved(String filename) {
	Intent savedIntent = new Intent();
	savedIntent.setAction(PLAYLIST_SAVED);
	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	savedIntent.putExtra(FILENAME, filename);
	broadcastManager.sendBroadcast(savedIntent);
    }
    
    private void playlistExpanded(Playlist playlist) {
	Intent expandedIntent = new Intent();
	expandedIntent.setAction(PLAYLIST_EXPANDED);
	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
	currentPlaylist = playlist;
	broadcastManager.sendBroadcast(expandedIntent);
    }
    
    private void playlistNotLoaded(String filename) {
	// tell caller via a broadcast that playlist was not loaded
	Intent loadedIntent = new Intent();
	loadedIntent.setAction(PLAYLIST_NOT_LOADED);
	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// Reads the field, so the status loadPlaylist set must be in place before this broadcast is
	// built.
	loadedIntent.putExtra(STATUS_EXTRA, status.name());
	loadedIntent.putExtra(FILENAME, filename);	
	broadcastManager.sendBroadcast(loadedIntent);
    }
    
    private void savePlaylist(Playlist currentPlaylist, String filename) {
	if (currentPlaylist != null && filename != null && !"".equals(filename)) {
	    setStatus(PlaylistStatus.SAVING);
	    // A new loader wrapping the playlist does the writing and replaces the field, which
	    // onDestroy relies on.
	    loader = new Playlist.PlaylistLoader(currentPlaylist);
	    
	    if (loader != null) {		
		try {
		    loader.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    playlistSaved(filename);
		    return;
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}
	// Reached on null playlist, null or empty filename, or IOException; the successful path
	// returns early.
	setStatus(PlaylistStatus.ERROR_SAVING);
	sendErrorBroadcast(filename, null);
    }
    
    private void sendErrorBroadcast(String filename, String playlistId) {
	
	Intent loadedIntent = new Intent();
	loadedIntent.setAction(ERROR);
	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// Carries the status current at send time, so each caller sets the error status first.
	loadedIntent.putExtra(STATUS_EXTRA, status.name());
	if (filename != null) {
	    loadedIntent.putExtra(FILENAME, filename);
	}
	if (playlistId != null) {
	    loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
	}	
	broadcastManager.sendBroadcast(loadedIntent);
    }
    
    // the status is kept in preferences so other components can read it
    private void saveStatus(String key, PlaylistStatus status) {
	SharedPreferences preferences = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

	if (preferences != null) {
	    SharedPreferences.Editor editor = preferences.edit();	
	    if (editor != null) {
		editor.putString(key, status.name());
		// commit writes synchronously, so the status is stored before the following broadcast is
		// sent.
		editor.commit();
	    }
	}
    }
}
