package com.mivorio.dev442089.app465876;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it to read its state and
 * start it with the play, pause, stop, previous and next actions. Every change is sent as a local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	private static final String PACKAGE_NAME = "com.mivorio.dev442089.app465876";

	public static final String ACTION_START = PACKAGE_NAME + ".audio.action.START";
	public static final String ACTION_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
	public static final String ACTION_PAUSE = PACKAGE_NAME + ".audio.action.PAUSE";
	public static final String ACTION_STOP = PACKAGE_NAME + ".audio.action.STOP";
	public static final String ACTION_PREVIOUS = PACKAGE_NAME + ".audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PACKAGE_NAME + ".audio.action.NEXT";

	public static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = PACKAGE_NAME + ".extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_NAME + ".extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	// The running service, which the playlist managers hand their loaded playlists to
	private static AudioService instance;

	/**
	 * Tracks that failed in a row; the screens reset it when they start playback. A failed track
	 * is skipped until every track of the playlist has failed.
	 */
	public int errorCount;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private LocalBroadcastManager broadcastManager;

	private MediaPlayer player;
	// True once the player is prepared, until it is released
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";

	// The download cache, bound while this service runs
	private CacheManager cacheService;
	// The cached file the current track plays from, or null when it does not play from the cache
	private String cachedPath;
	// Where the prepared track starts, in milliseconds
	private int startPosition;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	// A play request for another playlist waits here until its manager has loaded that playlist
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private String pendingTitle;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				skipTo(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) skipTo(playlist.advance(Playlist.AdvanceMode.MANUAL));
		}
		// START only keeps the service running
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Nothing to keep playing once the last screen has gone
		if (state == PlaybackState.Stopped) stopSelf();
		return false;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		if (instance == this) instance = null;
		super.onDestroy();
	}

	/**
	 * Called by a playlist manager, on its worker thread, after it has loaded a playlist. A play
	 * request waiting for that playlist then starts its track.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) instance.playPending(loaded);
			}
		});
	}

	/**
	 * Called by a playlist manager after an expansion, with the expanded playlist. It is handled
	 * like a loaded playlist.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	// Turning it off drops a play request that waits for its playlist
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	// Whether a track is prepared, playing or paused
	public boolean isLoaded() {
		return prepared;
	}

	// Whether the current track comes from the network, not from the cache
	public boolean isStreaming() {
		return currentItem != null && currentItem.isNetwork() && cachedPath == null;
	}

	// The now-playing text
	public String getTitle() {
		return nowPlayingText;
	}

	// The track last handed to the player, or null before the first one
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	// Milliseconds into the track, or -1 when no track is loaded
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	// Length of the track in milliseconds, or -1 when no track is loaded
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seek(int millis) {
		if (prepared) player.seekTo(millis);
	}

	/**
	 * A track index of another playlist is kept and that playlist's load intent is sent. Otherwise
	 * the track is played, or resumed when it is the paused one.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			autoPlay = true;
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			pendingTitle = title;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					autoPlay = false;
				}
			}
			return;
		}

		if (playlist == null) return;
		if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
		playTrack(index, title);
	}

	private void playPending(Playlist loaded) {
		if (!autoPlay || loaded == null || !TextUtils.equals(loaded.id, pendingPlaylistId)) return;
		if (!loaded.isValidIndex(pendingIndex)) return;

		autoPlay = false;
		pendingPlaylistId = null;
		playlist = loaded;
		errorCount = 0;
		playTrack(pendingIndex, pendingTitle);
	}

	private void playTrack(int index, String title) {
		if (!playlist.isValidIndex(index)) return;
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);

		// The loaded track is not started again, only resumed
		if (prepared && AudioItem.isSame(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}

		releasePlayer();
		currentItem = item;
		cachedPath = null;
		startPosition = 0;
		if (item.isNetwork() && cacheService != null && cacheService.isInCache(item.uri)
				&& new File(cacheService.getCachedPath(item.uri)).exists()) {
			cachedPath = cacheService.getCachedPath(item.uri);
			startPosition = cacheService.getCacheItem(item.uri).progress;
		}
		if (TextUtils.isEmpty(title)) title = item.title;
		if (TextUtils.isEmpty(title)) title = item.uri;
		nowPlayingText = title;

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);

		setState(PlaybackState.Preparing);
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		send(new Intent(BROADCAST_TRACK_CHANGED));

		try {
			if (item.isAsset()) {
				// Assets sit in the playlist's folder, or at the top for an empty folder
				String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				// The cached file, a file path or a network URL
				player.setDataSource(cachedPath != null ? cachedPath : item.uri);
			}
			player.prepareAsync();
		} catch (Exception e) {
			trackFailed();
		}
	}

	// Plays the track a previous or next step chose, from its start; -1 stops
	private void skipTo(int index) {
		if (index == -1) {
			stop();
			return;
		}
		releasePlayer();
		playTrack(index, null);
	}

	private void pause() {
		if (state != PlaybackState.Playing) return;
		player.pause();
		storePosition(player.getCurrentPosition(), CacheItem.Status.PAUSED);
		setState(PlaybackState.Paused);
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player == null) return;
		// A cached track that is stopped or left keeps its position for its next start
		if (prepared) storePosition(player.getCurrentPosition(), CacheItem.Status.STOPPED);
		player.release();
		player = null;
		prepared = false;
	}

	private void storePosition(int position, CacheItem.Status status) {
		if (cachedPath != null && cacheService != null) cacheService.setItemProgressAndStatus(currentItem.uri, position, status);
	}

	private void trackFailed() {
		errorCount++;
		String message = "Unable to play " + nowPlayingText;
		releasePlayer();
		int index = playlist != null && errorCount < playlist.size() ? playlist.advance(Playlist.AdvanceMode.AUTOMATIC) : -1;
		if (index == -1) {
			stop();
			sendError(message);
		} else {
			sendError(message);
			playTrack(index, null);
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
	}

	private void sendError(String message) {
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		errorCount = 0;
		if (startPosition > 0) mp.seekTo(startPosition);
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The playlist's modes choose the next track. With nothing left to play, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		releasePlayer();
		// Played to its end, a cached track starts from the beginning next time
		storePosition(0, CacheItem.Status.STOPPED);
		int index = playlist != null ? playlist.advance(Playlist.AdvanceMode.AUTOMATIC) : -1;
		if (index == -1) stop();
		else playTrack(index, null);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		trackFailed();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}
}
