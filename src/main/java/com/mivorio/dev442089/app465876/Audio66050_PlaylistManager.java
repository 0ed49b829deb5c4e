/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through LocalBroadcastManager. Each
 * step records a PlaylistStatus in a volatile field and in private shared preferences under
 * "STATUS", so the static helpers can query progress from other components without binding to the
 * service. A successful load or expand stores its result in the static lastPlaylist, which a later
 * EXPAND or SAVE intent takes as input. Cancellation arrives through onStartCommand on the main
 * thread, which flags the current loader and expander and then stops the service.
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

public class Audio66050_PlaylistManager
  extends IntentService
{
  /**
   * Prefix shared by the action and broadcast strings, returned by getActionPrefix; the extra keys
   * use the shorter prefix without Audio66050.
   */
  private static final String ACTION_BASE = "com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.";
  /**
   * Static, so it outlives a service instance that is destroyed between intents and can be read by
   * other components in the same process.
   */
  private static Playlist lastPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; nothing in this class sets it back to false.
   */
  private volatile boolean cancelled;
  /**
   * The expander and loader fields are volatile because onStartCommand and onDestroy read them on
   * the main thread while the worker thread replaces them.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Holds the same value last written to preferences by setStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio66050_PlaylistManager()
  {
    super("Audio66050_PlaylistManager");
  }
  
  /**
   * A MAX_AGE of 0 turns the age check in loadPlaylist off, whereas an intent with no such extra
   * gets a one-day limit from onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.action.LOAD", null, context, Audio66050_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist only when it was opened, not failed or cancelled, and passed the age
   * check; every other path returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND,
   * or left as LOADING if the loader was cancelled without failing.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Kept in the field rather than a local so onStartCommand and onDestroy can cancel this loader
    // while open or read is running.
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus failure;
      try
      {
        // The clock is read before open, so time spent opening does not add to the computed age.
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // With maxAgeMillis 86,400,000 (one day) and a timestamp 25 hours old, age is
          // 90,000,000, which exceeds the limit, so the playlist is reported STALE and never read.
          long age = now - this.playlistLoader.timestamp;
          // a positive max age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist here on the worker thread, before onHandleIntent sends
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so any component with a context can see the service's progress;
   * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus constant
   * name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }
  
  private void storeStatus(String key, PlaylistStatus value)
  {
    // commit writes synchronously, so the new status is stored before the caller goes on to send
    // its broadcast.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  public static String getActionPrefix()
  {
    return ACTION_BASE;
  }
  
  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Status is a single value, so during expand-then-save it moves from EXPANDING to SAVING and
   * this check stays true across both phases.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  /**
   * The STATUS extra carries the current status name, which tells receivers which kind of failure
   * occurred; filename and playlist ID are added only when known.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any loader is
   * created.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The field now points at the save loader, so onStartCommand's cancel applies to it, while
    // onDestroy leaves it alone because status is SAVING.
    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (this.playlistLoader == null) {
      return;
    }
    try
    {
      this.playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Every status change goes through here so the field and the persisted copy stay in step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    storeStatus("STATUS", newStatus);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before the first intent is handled, so broadcaster is set before any send.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader in the middle of a save is not marked cancelled when the service is destroyed; a
    // pending or running load loader is.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // The system can deliver a null intent when it restarts the service.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is recorded before the filename is checked, so an empty filename moves LOADING to
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME");
      long maxAge = intent.getLongExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // A cancel from onStartCommand overrides the result even if the playlist loaded, so
      // lastPlaylist is left unchanged and receivers get CANCELLED_LOADING.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // lastPlaylist is set before the broadcast is queued, so a receiver calling
          // getLastPlaylist on receipt finds the new playlist.
          setLastPlaylist(playlist);
          loadedIntent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcaster.sendBroadcast(loadedIntent);
        }
        return;
      }
      // No playlist and no cancel: the STATUS extra set by loadPlaylist, such as STALE or
      // NOT_FOUND, tells receivers why.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    // Builds a new playlist from lastPlaylist plus four string-array resources whose IDs come in
    // extras; each ID must be supplied, since the default 0 is not a valid resource ID and
    // getStringArray would throw.
    if ("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = getLastPlaylist();
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Captured up front so the error broadcasts below can name the source playlist.
      String playlistId = source.id;
      int filesResId = intent.getIntExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME");
      // Only an empty filename disables saving; a null filename with the flag set still reaches
      // savePlaylist, which reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Artist, description, album and image URL are copied from the source before build, so
            // the expanded playlist keeps its metadata.
            Playlist.PlaylistExpander expander = this.playlistExpander;
            expander.artist = source.artist;
            expander.description = source.description;
            expander.album = source.album;
            expander.imageUrl = source.imageUrl;
            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // onStartCommand can cancel the expander while it is building, so the result is discarded if
      // cancellation landed during build.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // The audio service receives the expanded playlist, and lastPlaylist is replaced by the
        // expanded one.
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // lastPlaylist is replaced before broadcasting, so a later SAVE or EXPAND works on the
          // expanded playlist.
          setLastPlaylist(expanded);
          expandedIntent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        // Saving runs within the same intent after the broadcast, moving status from EXPANDED to
        // SAVING and then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expanded, filename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // With no earlier load or expand, lastPlaylist is null and savePlaylist reports
      // ERROR_SAVING.
      savePlaylist(getLastPlaylist(), intent.getStringExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }
  
  /**
   * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which queues
   * work, so a CANCEL reaches the loader and expander while an earlier intent is still being
   * handled; stopSelf then leads to onDestroy.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev442089.app465876.Audio66050.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
