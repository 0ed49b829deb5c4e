/*
 * Shows a playlist built from resource arrays in a RecyclerView, plays it through a bound
 * AudioService, and manages downloads through a bound AudioCacheService, keeping the list and the
 * control bar in step with both. onCreate either builds the playlist at once or asks
 * Audio66051_PlaylistManager to load or expand it. The manager answers with local broadcasts,
 * which PlaylistManagerReceiver turns into a new playlist, a refreshed adapter and a reconciled
 * service playlist. onStart binds both services and registers the receivers, and onStop undoes
 * each of those steps, so broadcasts reach this activity only between the two. Shuffle and repeat
 * modes live in shared preferences and are copied into each new playlist. A per-track context menu
 * sets ringtones through a two-step permission flow, shares, manages cached copies, and opens a
 * track-info dialog fed by background metadata tasks.
 */
package com.mivorio.dev442089.app465876;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The class is its own click handler for the control bar buttons, and also the adapter's
 * item-click and item-context-menu listener, so rows call back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio66051 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Cache key given to each PlaylistExpander this class builds, in onCreate's non-expandable
	 * path and in expandPlaylist, so both builds use the same key.
	 */
	private static final String PLAYLIST_KEY = "Audio66051/playlist_2";
	private static boolean defaultEnabled = true;

	// ids for context menu groups
	protected static final int MENU_GROUP_RINGTONE = 1;
	protected static final int MENU_GROUP_NOTIFICATION = 2;
	protected static final int MENU_GROUP_ALARM = 3;
	protected static final int MENU_GROUP_SHARE = 4;
	protected static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Groups 11 to 19 cover the cache and playback entries. In each context menu entry the group
	 * id picks the action and the item id carries the playlist index, which is how
	 * onContextItemSelected gets both from one MenuItem.
	 */
	protected static final int MENU_GROUP_PLAY_FROM_CACHE = 11;
	protected static final int MENU_GROUP_PIN_TO_CACHE = 12;
	protected static final int MENU_GROUP_REMOVE_FROM_PINNED = 13;
	protected static final int MENU_GROUP_CONTEXT_PLAY = 14;
	protected static final int MENU_GROUP_CONTEXT_RESUME = 15;
	protected static final int MENU_GROUP_CONTEXT_PAUSE = 16;
	protected static final int MENU_GROUP_CONTEXT_STOP = 17;
	protected static final int MENU_GROUP_CONTEXT_SEEK_TO_BEGIN = 18;
	protected static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Each value serves twice: as the runtime permission request code and as the stored
	 * pendingPermissionRequest. onRequestPermissionsResult and requestRingtonePermission map them
	 * back to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;

	/**
	 * Ids for the managed dialogs. showDialog passes them to onCreateDialog, which builds a dialog
	 * the first time until removeDialog drops it, and to onPrepareDialog, which fills it or starts
	 * work on each showing.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_WAIT_FOR_TRACKINFO = 3;

	/**
	 * Stays -1 until onCreate replaces it with AppInfo.getDefaultIndex; it is then passed to
	 * AppInfo.getName for the fallback share text.
	 */
	int colorIndex = -1;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	// Whether the playlist has entries that need expansion
	private boolean playlistExpandable;
	/**
	 * Never set to true in this class. When true, the first track starts once the playlist and
	 * service are both ready.
	 */
	private boolean pendingAutoStart;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// for dealing with permissions
	private int pendingPermissionRequest = -1;
	/**
	 * Both fields hold -1 when no request is pending. requestRingtonePermission and
	 * requestWriteSettingsPermission fill them, and they are cleared after a permission answer or
	 * a refusal, so a result that arrives later still finds the type and the playlist index to act
	 * on.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	// Refresh icon
	private MenuItem refreshItem = null;
	// Indicates whether we should spin the indicator when the refresh icon is created
	private boolean startProgressWhenReady;
	// Indicates whether we need to create the refresh action. Must be persisted in bundle.
	private boolean needRefreshAction;

	// Metadata
	private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * STATE_GETTING_TRACK_INFO holds the AudioItem whose lookup was running. onCreate restores it
	 * into pendingTrackItem and, together with STATE_SHOWING_TRACK_INFO, uses it to start the
	 * playlist load with a maximum age of 0 instead of 24 hours.
	 */
	private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String STATE_LAST_BAD_STREAM_URL = "LastBad7Html";
	private final static String STATE_STATUS_TEXT = "StatusText";
	private final static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Views for metadata
	private View trackInfoView;
	/**
	 * The trackInfo fields are written by the metadata callback or by setTrackInfo and read by
	 * onPrepareDialog. They are saved in the bundle whether or not the dialog is showing, so a
	 * recreated activity can show the same details again. trackInfoScrollY is the description
	 * scroll offset to restore.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Whether we're showing the metadata dialog
	boolean showingTrackInfo;

	// Track or stream we're getting metadata on
	AudioItem pendingTrackItem;

	/**
	 * volatile, so a write from any thread is seen by the UI thread. isNewStreamUrl compares live
	 * stream URLs against it, and the value survives recreation through STATE_LAST_BAD_STREAM_URL.
	 */
	volatile String lastBadStreamUrl;

	/**
	 * The lookup behind the wait dialog. It is cleared when a result arrives, and cancelled when
	 * that dialog is cancelled or the activity is destroyed.
	 */
	MetadataTask metadataTask;

	/**
	 * The playlist the adapter shows. onServiceConnected may swap it for the service's own
	 * instance when both describe the same playlist, after which both sides share one object.
	 * cacheService is set in cacheConnection's onServiceConnected and set back to null in onStop.
	 */
	private Playlist playlist;
	private CacheManager cacheManager;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * serviceBinding turns true when bindService is called and stays true until onStop, so onStart
	 * does not bind a second time while a connection is still on its way.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// The toolbar color
	private int toolbarColor;

	// The accent color derived from the toolbar color
	private int accentColor = 0xDFFFFFFF;

	// The icon color derived from the toolbar color
	private int iconColor = 0xDFFFFFFF;

	// Config
	private boolean ringtoneEnabled = true;
	/**
	 * Together with ringtoneEnabled above, these flags start as true and are not changed in this
	 * class. Each one gates both its context menu entry and the matching branch of
	 * onContextItemSelected.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	// Optional UI elements
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily with findViewById and may stay null when the layout lacks
	 * them. onStop drops seekBar and trackTitleView so they are looked up again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, kept even when no view exists yet. It is saved in the
	 * bundle and compared with the no_track string to tell the placeholder apart from real
	 * metadata.
	 */
	private String statusText;

	/**
	 * Flipped on each blink tick: the current-time view is shown when this was true and hidden on
	 * the next tick.
	 */
	private boolean blinkVisible = false;

	// Toast
	private Toast toast = null;

	/**
	 * Created with the activity, so it is tied to the main thread's looper; metadata callbacks
	 * post through it to change dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();

	// rotation
	private int lastRotation = -1;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected or refreshAdapter first sees both a playlist and a service consumes it
	 * and resets it to -1, so it is acted on at most once.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean isParentReachable() {
		// Parent navigation is offered only when ActivityHelper.canReachParent allows it for this
		// activity with the "material" argument.
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio66051_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Runs when the AudioService binding completes. It takes the service from the binder,
	 * refreshes the controls, and reconciles the playlists, so the service and this activity agree
	 * on the current playlist before any auto-play starts.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			updateControls();

			// A paused service on this playlist starts the blinking time display, as
			// AudioServiceReceiver does on a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			// Three outcomes: an empty service gets this activity's playlist; a service holding
			// the same playlist keeps its instance, which this activity and its adapter adopt so
			// the current index and state are shared; a service playing a different playlist is
			// left untouched.
			if (playlist != null && audioService != null) {
				// Set the audioService playlist
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// Service playlist is empty
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// Service playlist has something in it
					if (playlist.isSamePlaylist(audioPlaylist)) {
						// Just use the service's playlist
						playlist = audioPlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						// Update the current playlist in the adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// An explicit AutoPlayTrack index wins over pendingAutoStart, and both are cleared
				// so a later reconnect does not restart playback. These branches sit inside the
				// null check above, so without a playlist the request waits for refreshAdapter.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoStart = false;
				}
				else if (pendingAutoStart) {
					playTrack(0);
					pendingAutoStart = false;
				}
			}
			// The icons follow getShuffleMode and getRepeatMode, which read the saved preferences
			// first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; onStop reads it to decide whether unbindService is still
		// needed.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service binding completes. The service's file is selected and this
	 * activity's cache data is merged into it before CacheSyncTask starts, so the sync pass sees
	 * the merged entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio66051_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio66051.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheManager = null;
		}
	};

	/**
	 * Each tick toggles the current-time view's visibility, which makes the time blink while
	 * playback is paused; stopBlink stops the ticks and forces the view visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second. A position of -1 shows as 0:00. The runnable
	 * posts itself again only while the service is playing, so it stops by itself after a pause or
	 * a stop, and updateControls posts it again later.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The checks run in this order, each ending with a toast: external storage mounted, a playlist
	 * present, a valid index, not a live stream, and for TYPE_RINGTONE a device with telephony.
	 * Only then does SetRingtoneService receive the item, the playlist folder and the type;
	 * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts. For example, on a
	 * tablet with PHONE_TYPE_NONE a ringtone request stops at the last check, while notification
	 * and alarm requests go through.
	 */
	private void setRingtoneFromItem(int id, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		// An out-of-range id, such as a pendingItemIndex of -1, leaves item null and ends with the
		// could-not-get-item toast.
		if (playlist.isValidIndex(id)) item = playlist.getItem(id);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev442089.app465876.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev442089.app465876.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev442089.app465876.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setTrackTitle(String title) {
		// Keep a copy since this could be called when view doesn't exist yet
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTime(String current) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(current);
	}

	private void setTotalTime(String total) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(total);
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Selects the track in the activity's playlist first, then needs both an adapter item at that
	 * index and a bound service; without either, nothing is started. The service gets this
	 * playlist with errorCount and auto-play reset, then a play intent that names the track index.
	 */
	private void playTrack(int track) {
		if (playlist != null) playlist.setCurrentIndex(track);

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev442089.app465876.extra.TRACK_INDEX", track);
			startService(intent);

			// Dropping the cached title view makes updateControls take the title from the service,
			// since it does so whenever trackTitleView is null.
			trackTitleView = null;

			// When the service is not yet bound, binding with the same intent leads to
			// onServiceConnected, which then refreshes the controls; when it is bound, they are
			// refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	/**
	 * Needs the current-time view to have been looked up. The view is forced visible because
	 * stopping in the middle of a blink could leave it hidden.
	 */
	private void stopBlink() {
		if (blinkController == null) return;
		if (currentTimeView == null) return;

		blinkController.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	// Is this what we're playing?
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * When both views exist, exactly one of play and pause is visible. Pause shows only while
	 * playback runs on this activity's playlist; for example, a service playing another playlist
	 * leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingThis = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setVisibility(isPlayingThis ? View.GONE : View.VISIBLE);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setVisibility(isPlayingThis ? View.VISIBLE : View.GONE);
	}

	/**
	 * A backgroundColor of -1 means no swatch, so only the indicator colors are applied; a
	 * textColor of -1 makes applyToolbarTheme fall back to the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			// Align the media controls toolbar with the app bar
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Set the indicator colors
		applyToolbarTheme(textColor);
	}

	/**
	 * accentColor tints the play, pause, prev and next buttons and the title and time texts;
	 * iconColor tints the shuffle and repeat indicators. With overrideColor -1 and no toolbar
	 * theme attribute, accentColor keeps its previous value.
	 */
	private void applyToolbarTheme(int overrideColor) {
		// Without a supplied color, take the text color from the toolbar theme
		if (overrideColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			accentColor = overrideColor;
		}

		// Set the color for icons
		iconColor = accentColor;
		// iconColor starts as the accent and is replaced by the theme's icon color for that accent
		// when a toolbar theme resolves. updateShuffleIcon and updateRepeatIcon later switch
		// active indicators to accentColor.
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(accentColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(accentColor);
	}

	/**
	 * The saved preference wins. loadShuffleMode returns null only when no preferences object is
	 * available, and an unset preference reads as SEQUENTIAL, so the playlist and service
	 * fallbacks apply only in that null case.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				result = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Shuffles the activity's playlist and sets the mode on the service's playlist too. The choice
	 * is committed to preferences so getShuffleMode returns it next time. The toast is skipped for
	 * a null or empty message, which is what the options menu passes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		// Update audioService's playlist value
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		// When hasSameTracks reports the same tracks as this playlist, which has just been
		// shuffled above, the service playlist is not shuffled a second time; otherwise it gets
		// its own shuffle.
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			// Shuffle if there's no playlist to base on, or if it's a different playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.hasSameTracks(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// commit writes synchronously, so the mode is stored before the toast appears.
		SharedPreferences prefs = getPlaybackModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any other
	 * value reset the shuffle drawable and use iconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton == null) return;
		int drawable = R.drawable.ic_shuffle_black_24dp;
		int color;
		switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(drawable));
				color = iconColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(drawable));
				color = iconColor;
				break;
		}
		imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Same order as getShuffleMode: the preference comes first, with OFF for an unset value, and
	 * the playlist and service are consulted only when no preferences object exists.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				result = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * The service takes the mode through setRepeatMode, while the playlist field is set directly;
	 * the result is committed under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPlaybackModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable and the other modes to the plain repeat
	 * drawable. The tint set on the last line decides the final color: accentColor for ONE_TRACK
	 * and ALL_TRACKS, iconColor for OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null) return;
		int color;
		switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = iconColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = iconColor;
				break;
		}
		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Asks Audio66051_PlaylistManager to load the saved playlist JSON, passing age as the maximum
	 * age in milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
	 * second makes PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void startPlaylistLoad(long age) {
		final Intent intent = new Intent("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.action.LOAD", null, this, Audio66051_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME", "Audio66051_playlist.json");
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	/**
	 * Writes the first fully visible row, plus the playlist's player state and current index, to
	 * this activity's private preferences; restoreListScroll reads listIndex back.
	 */
	private void saveListState() {
		if (layoutManager == null) return;

		// Record the currently scrolled position for later
		int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, which an empty list returns for example, is stored as 0, so
		// restoreListScroll scrolls to the top.
		scrollPosition = scrollPosition != RecyclerView.NO_POSITION ? scrollPosition : 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", scrollPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. Then it restores
	 * the scroll and handles a pending auto-play once both a playlist and a service exist.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			// Create a new adapter
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio66051);
			recyclerView.setAdapter(adapter);
		}
		else {
			// Update the adapter
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		if (playlist != null) {
			if (audioService != null) {
				// A requested track starts only if the service is preparing, or paused on a
				// different playlist; for example, a service already playing this same playlist is
				// not restarted. autoPlayTrack is cleared whether or not playback started, so the
				// request is not retried.
				if (autoPlayTrack >= 0) {
					final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean startPlay = false;
					if (audioService.isPreparing()) startPlay = true;
					else if (audioService.isPaused() && !isSamePlaylist) startPlay = true;
					if (startPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
				else {
					if (pendingAutoStart) {
						final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean startPlay = false;
						if (audioService.isPreparing()) startPlay = true;
						else if (audioService.isPaused() && !isSamePlaylist) startPlay = true;
						if (startPlay) playTrack(0);
					}
				}
				pendingAutoStart = false;
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected in it
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkConsistency();
			// When the service playlist no longer matches the current one, the new playlist's
			// current index is rebuilt, but only if the service is on the same playlist; a service
			// on another playlist returns here and keeps its own.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

				// The service playlist's index is kept if its item is the service's current item.
				// Otherwise the current item is looked up in the new playlist, first as an item
				// and then by URI; for example, a current track that moved from index 3 to 5 is
				// found at 5. A result of -1 leaves the new playlist's index as it was.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}
			// The new playlist takes over the service's playback state, so it carries the same
			// state as the playlist it replaces.
			newPlaylist.playerState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * current one, a failed load triggers expansion, and an expansion error stops the spinner.
	 * Saved notices need no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Get selected track info before refreshing adapter
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get saved repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist is handed over through the manager's static current
				// playlist, not through the broadcast's extras. The repeat and shuffle modes read
				// before the swap are written into it, so the saved preference survives the
				// reload.
				Playlist newPlaylist = Audio66051_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Written back through the manager so the file holds the modes just applied;
					// the PLAYLIST_SAVED reply is ignored below.
					savePlaylist();

					// isSamePlaylist was computed against the old playlist, before the swap, so a
					// service that held no playlist or the old one is moved to the new instance.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays
				// through expandPlaylist.
				expandPlaylist();
			} else if ("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Get selected track info before refreshing adapter
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get saved repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio66051_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner stops after an expansion even when no playlist was available.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.broadcast.ERROR".equals(action)) {
				String sStatus = intent.getStringExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					// The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
					// acts, by stopping the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							// Ignore other statuses
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts onto the control bar and the list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Each broadcast is dropped unless the service is playing this activity's playlist, so
			// another playlist's progress does not show here.
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev442089.app465876.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.mivorio.dev442089.app465876.extra.STATE");

				// Preparing shows the title and the pause button with zeroed progress. Playing
				// refreshes the controls, which also posts progressUpdater again. Paused starts
				// the blink. Stopped resets the progress and blanks the title unless it already
				// shows no_track.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) blinkController.start();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					default:
						break;
				}

				// Rows show per-track state, so the whole list redraws after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev442089.app465876.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev442089.app465876.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped the text is blanked,
				// unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Stopped: don't show the now playing text
					text = "";
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev442089.app465876.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev442089.app465876.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev442089.app465876.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev442089.app465876.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text.
				String message = intent.getStringExtra("com.mivorio.dev442089.app465876.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev442089.app465876.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev442089.app465876.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * Null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button id it receives;
	 * cancelListener covers dismissal by back or a touch outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If it is granted, the
	 * sound is set at once and the pending values are cleared. Otherwise the permission is
	 * requested, after a rationale dialog when the system asks for one, and the answer arrives in
	 * onRequestPermissionsResult with the stored index.
	 */
	private void requestRingtonePermission(int type, int id) {
		pendingPermissionRequest = type;
		pendingItemIndex = id;

		// Check whether permission has already been granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int btn) {
						switch (btn) {
							case Dialog.BUTTON_POSITIVE:
								// pendingPermissionRequest is used as the request code for the same
								// reason. It still holds the request here, because only a negative or
								// cancelled answer clears it.
								ActivityCompat.requestPermissions(Audio66051.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			// The type doubles as the request code, so onRequestPermissionsResult gets
			// PERMISSION_RINGTONE, PERMISSION_NOTIFICATION or PERMISSION_ALARM back.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Permission is already granted
		switch (type) {
			case PERMISSION_RINGTONE:
				setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION:
				setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM:
				setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * First step of setting a sound when system settings cannot yet be written. After
	 * confirmation, the system write-settings screen opens with request code 50, and
	 * onActivityResult continues with requestRingtonePermission if access was given. A refusal or
	 * cancel clears the pending values.
	 */
	private void requestWriteSettingsPermission(int type, int id) {
		pendingPermissionRequest = type;
		pendingItemIndex = id;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev442089.app465876"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * pending request resumes only when both stored values are set; if access is still missing
	 * they are cleared. Other codes go to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingItemIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grantResults array counts as a denial. The pending values are cleared afterwards in
	 * every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Control bar clicks. Play, pause and stop go to the service by intent when it is bound. Prev
	 * and next move the service only when it plays this playlist; otherwise they move only the
	 * selection in the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, the play intent names track 0.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev442089.app465876.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					Audio66051.this.getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// When this playlist is not playing, prev and next only move the highlighted
					// track and redraw the list; no playback starts.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// The shuffle button toggles between the two modes, with a toast for each.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	@Override
	public void onItemClick(int index) {
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if (index < 0) return;

		playTrack(index);

		getEventName();
		Audio66051.this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds the menu for one row; each entry's item id is the playlist index and its group id is
	 * the action. Ringtone needs a phone device, the download entries need a network track that is
	 * not a live stream, and the two removal entries need a cached copy. For example, a cached
	 * track that is not current gets Play, Remove from pinned, Delete from cache and Seek to
	 * beginning, among others.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(index)) return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);  // Set the context menu title to the track title
			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhoneDevice()) {
			menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		// Cache and playback entries, each offered only where its handler acts
		boolean inCache = audioItem != null && cacheService != null && cacheService.isInCache(audioItem.uri);
		if (audioItem != null && audioItem.isNetwork() && !audioItem.type.isLiveStream()) {
			menu.add(MENU_GROUP_PLAY_FROM_CACHE, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(MENU_GROUP_PIN_TO_CACHE, index, 0, R.string.audio_context_menu_download);
		}
		if (inCache) {
			menu.add(MENU_GROUP_REMOVE_FROM_PINNED, index, 0, R.string.audio_context_menu_remove_from_pinned);
			menu.add(MENU_GROUP_DELETE_FROM_CACHE, index, 0, R.string.audio_context_menu_delete_from_cache);
		}
		// current means the service plays this playlist, this row is its current index, and
		// playback is not stopped. A paused current track offers Resume, any other current track
		// offers Pause, and other rows offer Play; Stop appears only for the current track.
		boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(index) && !audioService.isStopped();
		if (current && audioService.isPaused()) {
			menu.add(MENU_GROUP_CONTEXT_RESUME, index, 0, R.string.audio_context_menu_resume);
		} else if (current) {
			menu.add(MENU_GROUP_CONTEXT_PAUSE, index, 0, R.string.button_pause);
		} else {
			menu.add(MENU_GROUP_CONTEXT_PLAY, index, 0, R.string.button_play);
		}
		if (current) menu.add(MENU_GROUP_CONTEXT_STOP, index, 0, R.string.menu_stop);
		if (current || inCache) menu.add(MENU_GROUP_CONTEXT_SEEK_TO_BEGIN, index, 0, R.string.audio_context_menu_seek_to_beginning);
	}

	/**
	 * Dispatches on the group id and uses the item id as the playlist index. An item id of -1 or
	 * an unknown group goes to the superclass; each known group returns true even when its checks
	 * end early.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		AudioItem audioItem;

		switch (groupId) {
			// Only records the item and shows the wait dialog; onPrepareDialog starts the lookup
			// for it.
			case MENU_GROUP_TRACK_INFO:
				if (playlist == null) break;
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_WAIT_FOR_TRACKINFO);
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Permission to write system settings is checked first, and only then is the
					// storage permission requested; notification and alarm follow the same two
					// steps.
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_NOTIFICATION, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_ALARM, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_ALARM, index);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// Get current track name
							String nowPlayingText = buildNowPlayingText(selectedItem);
							// buildNowPlayingText returns an empty string for an item with neither
							// title nor URI, and the share text then names the app.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, colorIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Downloads the track and plays it when the download is done. A PendingIntent to the
			// AudioService PLAY action carries the index, the playlist id, the manager prefix, the
			// title and a nested PendingIntent for a playlist load. It goes to the cache service
			// either by a direct call or, when unbound, in a DOWNLOAD intent with AUTOPLAY set.
			case MENU_GROUP_PLAY_FROM_CACHE: {
				if (playlist == null) break;
				audioItem = playlist.getItem(index);
				if (audioItem == null) break;
				if (!audioItem.isNetwork()) break;
				if (audioItem.type.isLiveStream()) break; // Don't cache radio stations

				// Each PendingIntent gets its own request code from RequestCodes.next. With flags
				// 0, getService returns an existing PendingIntent whose intent matches and whose
				// request code is equal, and extras do not count in that match, so shared codes
				// could merge the intents for different tracks.
				int requestCode = RequestCodes.next();

				// Intent that plays the track once it has been downloaded
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;
				Intent serviceIntent = new Intent("com.mivorio.dev442089.app465876.audio.action.PLAY", null, this, AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev442089.app465876.extra.TRACK_INDEX", index);
				serviceIntent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					serviceIntent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				serviceIntent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYLIST_MANAGER_PREFIX", Audio66051_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					serviceIntent.putExtra("com.mivorio.dev442089.app465876.extra.TITLE", title);
				}
				Intent loadIntent = Audio66051_PlaylistManager.createLoadIntent(this, "Audio66051_playlist.json");
				serviceIntent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				// A null PendingIntent ends the action with an error toast before any download
				// starts.
				PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
				if (playPendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}

				if (cacheService != null) {
					cacheService.download(audioItem.uri, false, true, playPendingIntent);
				} else {
					intent = new Intent("com.mivorio.dev442089.app465876.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev442089.app465876.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.mivorio.dev442089.app465876.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev442089.app465876.extra.AUTOPLAY_INTENT", playPendingIntent);
					startService(intent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Downloads without playing, through downloadDefault when bound or a DOWNLOAD intent
			// with AUTOPLAY false otherwise; live streams and local tracks are skipped.
			case MENU_GROUP_PIN_TO_CACHE:
				if (playlist == null) break;
				audioItem = playlist.getItem(index);
				if (audioItem == null) break;
				if (!audioItem.isNetwork()) break;
				if (audioItem.type.isLiveStream()) break; // Don't cache radio stations

				if (cacheService == null) {
					intent = new Intent("com.mivorio.dev442089.app465876.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev442089.app465876.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.mivorio.dev442089.app465876.extra.AUTOPLAY", false);
					startService(intent);
				} else {
					cacheService.downloadDefault(audioItem.uri);
				}
				break;
			// Clears the item's flag, the same call CacheSyncTask uses to unpin an entry; this
			// needs the bound service.
			case MENU_GROUP_REMOVE_FROM_PINNED:
				if (playlist == null) break;
				if (cacheService == null) break;
				audioItem = playlist.getItem(index);
				if (audioItem == null) break;

				cacheService.setItemFlag(audioItem.uri, false);
				break;
			// Deletes the cached copy through the bound service or, when unbound, through a DELETE
			// intent.
			case MENU_GROUP_DELETE_FROM_CACHE:
				if (playlist == null) break;
				audioItem = playlist.getItem(index);
				if (audioItem == null) break;

				if (cacheService == null) {
					intent = new Intent("com.mivorio.dev442089.app465876.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev442089.app465876.extra.FROM_URI", audioItem.uri);
					startService(intent);
				} else {
					cacheService.deleteCachedFile(audioItem.uri);
				}
				break;
			// Resume goes through playTrack like Play, sending a play intent for the same index.
			case MENU_GROUP_CONTEXT_PLAY:
			case MENU_GROUP_CONTEXT_RESUME:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop check again that the service still plays this playlist at this index,
			// since playback may have moved on after the menu was built.
			case MENU_GROUP_CONTEXT_PAUSE:
				if (audioService == null) break;
				if (playlist == null) break;
				if (!playlist.isSamePlaylist(audioService.getPlaylist())) break;
				if (!playlist.isCurrentIndex(index)) break;
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			case MENU_GROUP_CONTEXT_STOP:
				if (audioService == null) break;
				if (playlist == null) break;
				if (!playlist.isSamePlaylist(audioService.getPlaylist())) break;
				if (!playlist.isCurrentIndex(index)) break;
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			// For the current track the service seeks to 0 and the cached progress is reset; for
			// another track only the cached progress is reset, which needs the cache service. The
			// list redraws when either happened.
			case MENU_GROUP_CONTEXT_SEEK_TO_BEGIN: {
				if (audioService == null) break;
				if (playlist == null) break;
				boolean updateUI = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					audioService.seek(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
					}
					updateUI = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(index), 0);
					updateUI = true;
				}
				if (updateUI) {
					// Update cache status
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds share text. Example: title Song, album A, artist B and no composer give "Song (A,
	 * B)"; a stream also gets a space and its URI. An item without a title uses its URI alone, and
	 * the text is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String author = item.artist;
				String composer = item.composer;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;

				// Present parts are joined in album, artist, composer order with ", " between
				// them, and missing parts are left out.
				if (hasAlbum || hasAuthor || hasComposer) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasAuthor) title += ", " + author;
						if (hasComposer) title += ", " + composer;
					} else if (hasAuthor) {
						title += author;
						if (hasComposer) title += ", " + composer;
					} else if (hasComposer) {
						title += composer;
					}
					title += ")";
				}

				if (item.isStream()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				result = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				result = item.uri;
			}
		}

		// A non-empty text is wrapped in listening_to; an empty one stays empty.
		if (result.length() > 0) result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Share is pinned as an action or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed, recorded in
	 * startProgressWhenReady, starts now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Optionally hide share option
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Turn the refresh action into a progress indicator, if appropriate
			if (startProgressWhenReady) startRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload takes the inflater and a false flag; its result is what this
		// method returns.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returns true when a case handled the item; shuffle items, and repeat items without a
	 * playlist, also fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Scrolls to the service playlist's current index, which requires this playlist to be
			// playing and not stopped.
			case R.id.goto_current_track:
				if (isPlayingThisPlaylist() && !audioService.isStopped()) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			// Saves the scroll position, then rebuilds the playlist from resources through
			// expandPlaylist, which starts the spinner.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share: {
				String text = "";

				// Share text prefers the service's loaded title, skipping the no_track
				// placeholder, plus a stream's URI; then the playlist's current item; and last the
				// app name.
				if (audioService != null && audioService.isLoaded()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getName(this, colorIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * opens; repeat falls back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				// Current shuffle mode
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = submenu.findItem(id);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				// Current repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = submenu.findItem(id);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, as on a Wi-Fi-only tablet,
	 * does not.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) return true;
		return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before API 23, writing settings needs no runtime grant, so the answer is true; from API 23
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Builds a managed dialog the first time its id is shown. The track-info view is kept in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it, and both its OK
	 * button and its cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACKINFO:
				// The contents are set in onPrepareDialog
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// Cancelling the wait dialog stops a running lookup and removes the dialog, so the
			// next showDialog builds and prepares it afresh and starts a new lookup.
			case DIALOG_WAIT_FOR_TRACKINFO:
				ProgressDialog alert = new ProgressDialog(this);
				dialog = alert; // Need to return the untyped dialog
				alert.setMessage(getString(R.string.getting_track_info));
				alert.setIndeterminate(true);
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							Audio66051.this.removeDialog(DIALOG_WAIT_FOR_TRACKINFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For the track-info dialog, fills each section from the trackInfo fields and hides a
	 * section's heading, line and text when its value is empty. For the wait dialog, starts the
	 * lookup for pendingTrackItem: a null item posts removal and an error toast, live streams use
	 * ShoutcastInfoTask, and assets and other URIs use their metadata tasks.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACKINFO) {
			// Nothing is filled unless showingTrackInfo is set.
			if (!showingTrackInfo) return;
			if (trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// Set title
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Set artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Set album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Set year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Set shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Set description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after the
						// dialog has laid out the text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_WAIT_FOR_TRACKINFO) {
			final AudioItem pendingItem = pendingTrackItem;
			// Removal is posted rather than done here, since this code runs while the dialog is
			// being prepared.
			if (pendingItem == null) {
				if (handler != null) handler.post(new Runnable() {
					public void run() {
						Audio66051.this.removeDialog(DIALOG_WAIT_FOR_TRACKINFO);
						Toast.makeText(Audio66051.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
				return;
			}

			if (pendingItem.type.isLiveStream()) {
				// Live stream: look up the stream's status unless this URL failed before
				if (!isNewStreamUrl(pendingItem.uri)) {
					showTrackInfo(pendingItem, TrackLookupResult.empty());
					return;
				}

				// metadataTask is set so that cancelling the wait dialog or destroying the
				// activity can cancel this lookup.
				ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio66051TrackLookupCallback(this, pendingItem));
				metadataTask = task;
				task.execute(new String[]{pendingItem.uri});
				return;
			}

			// Shared by the asset and URI tasks. It clears the pending state, then posts to the
			// handler so the dialog swap and the field updates run on the main thread.
			MetadataTask.Callback callback = new MetadataTask.Callback() {
				@Override
				public void onTrackLookupComplete(final Metadata metadata, MetadataTask task) {
					final String currentTitle = metadata != null ? metadata.getTitle() : null;
					pendingTrackItem = null;
					metadataTask = null;

					if (handler != null) handler.post(new Runnable() {
						public void run() {
							// Remove "Getting Track Info" message
							Audio66051.this.removeDialog(DIALOG_WAIT_FOR_TRACKINFO);

							// Display the result
							trackInfoTitle = currentTitle != null && currentTitle.length() > 0 ? currentTitle : pendingItem.title;
							// A null metadata gives empty album, artist and year; the title falls
							// back to the item's own title, and the stream section stays empty.
							trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
							trackInfoArtist = metadata != null ? metadata.getArtist() : "";
							trackInfoYear = metadata != null ? metadata.getYear() : "";
							trackInfoShoutcast = "";
							trackInfoDescription = pendingItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACKINFO);
						}
					});
				}
			};

			// An asset is opened through AssetManager.openFd; if that throws, the pending state is
			// cleared and an error toast is posted instead of a lookup.
			if (pendingItem.isAsset()) {
				AssetMetadataTask task = new AssetMetadataTask(callback);
				metadataTask = task;
				try {
					String assetName = pendingItem.uri;
					String folder = playlist != null ? playlist.folder : null;
					// Asset names are relative to the playlist folder. For example, folder "audio"
					// and uri "a.mp3" open "audio/a.mp3".
					if (folder != null && !"".equals(folder)) assetName = folder + "/" + assetName;
					AssetFileDescriptor afd = getAssets().openFd(assetName);
					task.execute(new AssetFileDescriptor[]{afd});
				}
				catch (IOException e) {
					e.printStackTrace();
					metadataTask = null;
					pendingTrackItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								Audio66051.this.removeDialog(DIALOG_WAIT_FOR_TRACKINFO);
								Toast.makeText(Audio66051.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				return;
			}

			UriMetadataTask task = new UriMetadataTask(callback);
			metadataTask = task;
			task.execute(new String[]{pendingItem.uri});
		}
	}

	/**
	 * A null result, or the empty result compared by reference, gives just the item's title and no
	 * stream section. Otherwise the title gains the result text after a blank line, and the stream
	 * section lists online or offline (a non-zero status means online), current and unique
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	private void setTrackInfo(final AudioItem item, TrackLookupResult result) {
		String shoutcast;
		if (result != null && result != TrackLookupResult.empty()) {
			String sep = System.getProperty("line.separator");
			trackInfoTitle = result.getText().length() > 0 ? item.title + sep + sep + result.getText() : item.title;

			shoutcast =
					getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
							getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
							getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Package-private entry for live stream lookups. It clears the pending lookup at once and
	 * posts the dialog change, as the metadata callback does.
	 */
	void showTrackInfo(final AudioItem item, final TrackLookupResult trackLookupResult) {
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null) handler.post(new Runnable() {
			public void run() {
				// Remove "Getting Track Info" message
				Audio66051.this.removeDialog(DIALOG_WAIT_FOR_TRACKINFO);

				// Display the result
				setTrackInfo(item, trackLookupResult);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACKINFO);
			}
		});
	}

	/**
	 * False for a null URI or for the URL stored as lastBadStreamUrl.
	 */
	private boolean isNewStreamUrl(String uri) {
		return uri != null && !uri.equals(lastBadStreamUrl);
	}

	/**
	 * True only with a bound cache service, a non-empty path, and a file present at the path the
	 * service resolves it to.
	 */
	private boolean isCachedFileAvailable(String localPath) {
		return cacheService != null && localPath != null && localPath.length() > 0
				&& new File(cacheService.getCachedPath(localPath)).exists();
	}

	/**
	 * For an expandable playlist, resets the ad loader and acts on the manager's stored status:
	 * EXPANDED expands again, SAVED starts a load with a 24-hour maximum age, and other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio66051_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L); // 24 hours
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The scroll position is saved on each pause, so restoreListScroll finds it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the sync
	 * task, unbinds both services, unregisters the three receivers, drops cached views and stops
	 * the spinner. Receivers are set to null so onStart registers them again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio66051_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Binds the audio service with a START intent unless it is bound or binding, binds the cache
	 * service, registers the three local receivers, then refreshes the controls. Each step is
	 * skipped when already done, so a repeated onStart without an onStop adds nothing.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getStreamType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev442089.app465876.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's result, so it is true once binding is under way, before
		// onServiceConnected runs.
		if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app465876.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev442089.app465876.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev442089.app465876.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev442089.app465876.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev442089.app465876.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app465876.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev442089.app465876.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update controls -- especially the track time and seekbar
		updateControls();
	}

	/**
	 * Redraws the control bar from the service. When the service is missing or plays another
	 * playlist, everything is reset to the no_track state. Otherwise the seek bar takes the
	 * duration as its maximum and the position as its progress, with -1 shown as 0:00, and
	 * progressUpdater is posted while playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);
		// The title is taken from the service only when no title view is cached or the current
		// text is null or no_track, so metadata already shown is not overwritten.
		if (audioService.isLoaded()) {
			// Set seekBar max
			int duration = audioService.getDuration();
			seekBar.setMax(duration);

			// If not showing metadata...
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getTitle());
			}

			// Seek to the current position
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormat.format(seekPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			// Set total time
			duration = audioService.getDuration();
			setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					// A user drag seeks the service only when it plays this playlist; the time
					// text follows the thumb either way.
					if (isPlayingThisPlaylist()) audioService.seek(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override
	public void onBackPressed() {
		// Let parent handle this
		super.onBackPressed();
	}

	/**
	 * Order matters: the broadcast manager is fetched before onStart registers receivers with it,
	 * and the control bar is inflated before its buttons are wired. The bundle restores dialog and
	 * spinner state, the intent supplies autoPlayTrack, and then the playlist is built at once or
	 * requested from the manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio66051_activity_title);

		boolean showingDelayedTrackInfo = false;
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of one
			// assigned by the stub.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

		// Set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// colorIndex is assigned only while still -1.
		if (colorIndex == -1) colorIndex = AppInfo.getDefaultIndex(this);

		// Restore bundle variables
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadStreamUrl = savedInstanceState.getString(STATE_LAST_BAD_STREAM_URL);
			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			showingDelayedTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Optionally start playing a track when ready
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoStart = false;

		// If the manager is idle, the playlist's kind is decided now. An expandable playlist is
		// loaded from its file, with a maximum age of 0 when a track-info dialog was showing or
		// pending and 24 hours otherwise; a non-expandable one is built at once from the resource
		// arrays.
		if (!Audio66051_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audio66051_track_types, R.array.Audio66051_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Start playlist load task
				if (showingTrackInfo || showingDelayedTrackInfo) {
					startPlaylistLoad(0);
				} else {
					startPlaylistLoad(86400000L); // 24 hours
				}
			} else {
				// Non-expandable
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = PLAYLIST_KEY;
				expander = expander.configure(this, R.array.Audio66051_track_files, R.array.Audio66051_track_titles, R.array.Audio66051_track_descriptions, R.array.Audio66051_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = this.getClass().getName();
				playlist = expander.build();

				// Refresh adapter
				refreshAdapter();
			}
		} else {
			// Get the stored value only if initial state -- otherwise it was saved in the bundle
			if (savedInstanceState == null) {
				// While the manager is busy, a fresh start reads the expandable flag from the
				// resources, and a recreated activity keeps the restored values; an expansion
				// under way shows the spinner.
				playlistExpandable = Playlist.needsExpansion(this, R.array.Audio66051_track_types, R.array.Audio66051_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio66051_PlaylistManager.isExpanding(this)) startRefreshSpinner();
		}

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation when a display is available.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Initial control colors
		applyToolbarTheme(-1);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * so onCreateOptionsMenu starts it.
	 */
	private void startRefreshSpinner() {
		boolean startWhenReady = true;
		if (refreshItem != null) {
			refreshItem.expandActionView();
			startWhenReady = false;
		}
		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Clears the recorded request too, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) refreshItem.collapseActionView();
		startProgressWhenReady = false;
	}

	/**
	 * The scroll offset is read from the live dialog and saved only while it shows; otherwise
	 * onCreate restores 0. pendingTrackItem is saved only while a lookup is pending, and onCreate
	 * reads it as a track-info request still in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		outState.putString(STATE_LAST_BAD_STREAM_URL, lastBadStreamUrl);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		// Remember metadata regardless of whether window is showing
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels a running metadata lookup and drops the pending item and the service reference
	 * before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Seeds the manager's current playlist with a fresh build that uses the saved modes, then
	 * sends EXPAND with the resource array ids and the file name and asks for a save afterwards.
	 * The answer arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast, both of which stop
	 * the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio66051_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = PLAYLIST_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = this.getClass().getName();
		Audio66051_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66051_track_files);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66051_track_titles);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66051_track_descriptions);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66051_track_types);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME", "Audio66051_playlist.json");
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The playlist goes through the manager's static slot, set before the service starts, so the
	 * save writes this playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev442089.app465876.Audio66051.PlaylistManager.action.SAVE", null, this, Audio66051_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME", "Audio66051_playlist.json");
		Audio66051_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the activity
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getPlaybackModePreferences() {
		return getSharedPreferences("com.mivorio.dev442089.app465876.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * An unset value reads as OFF. A stored name must match a RepeatMode constant, since
	 * Enum.valueOf throws IllegalArgumentException otherwise. Null is returned only when no
	 * preferences object exists.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPlaybackModePreferences();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}
		return result;
	}

	/**
	 * Same as loadRepeatMode, with SEQUENTIAL as the unset value.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPlaybackModePreferences();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}
		return result;
	}

	// Brings the cache status of the playlist's tracks in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the background pass reads the activity's playlist
		 * and services through it.
		 */
		Audio66051 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			// The result is true when any cache entry was changed, and onPostExecute redraws the
			// list only then. Without a playlist or a cache service, nothing is checked.
			if (owner.playlist == null || owner.cacheService == null) return result;

			boolean storageReady = DeviceState.isStorageReady();
			boolean online = DeviceState.isOnline();

			// Two passes: with the audio service, the cache status also follows playback; without
			// it, only pinned and downloaded entries are checked against the files on disk. Both
			// loops stop early once the task is cancelled.
			if (owner.audioService != null) {
				boolean isThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
				// When the service plays another playlist, isCurrentTrack is computed against
				// AudioItem.empty(), and below it is acted on only together with isThisPlaylist.
				AudioItem currentTrack = isThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

				int count = owner.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = owner.playlist.getItem(i);
					if (item == null) continue;
					String uri = item.uri;
					boolean isCurrentTrack = item.isSameTrack(currentTrack);

					// If there's a cache item...
					if (owner.cacheService.hasItem(uri)) {
						CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

						// A pinned entry whose file is gone, or whose storage is not ready, is
						// unpinned. A downloaded, unpinned entry becomes pinned when its file
						// exists and drops to NONE when it does not.
						if (cacheItem.pinned) {
							// Pinned item without its cached file loses the pinned flag
							if (!(storageReady && owner.isCachedFileAvailable(cacheItem.localPath))) {
								owner.cacheService.setItemFlag(uri, false);
								result = true;
							}
						}
						else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
							// Item has been downloaded -- make sure cached file exists
							if (storageReady && owner.isCachedFileAvailable(cacheItem.localPath)) owner.cacheService.setItemFlag(uri, true);
							else
								owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
							result = true;
						}

						// While online, a QUEUED network track that is not a live stream is
						// downloaded. A PLAYING or STREAMING entry that is not the current track
						// of this playlist is set to STOPPED.
						CacheItem.Status status = cacheItem.status;
						if (online && status == CacheItem.Status.QUEUED) {
							// Download queued tracks, but not live streams
							if (item.isNetwork() && !item.type.isLiveStream()) {
								owner.cacheService.downloadDefault(item.uri);
							}
						}
						else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
								&& (!isThisPlaylist || !isCurrentTrack)) {
							owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
							result = true;
						}
					}

					// The current track takes its status from the player: STREAMING or PLAYING
					// while playing, PAUSED while paused; other states leave it unchanged.
					if (isThisPlaylist && isCurrentTrack) {
						if (owner.audioService.isPlaying()) {
							owner.cacheService.setItemStatus(uri, owner.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
							result = true;
						}
						else if (owner.audioService.isPaused()) {
							owner.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
							result = true;
						}
					}
				}
			} else {
				// Without the service only files are checked. Entries that are pinned with their
				// file present, or neither pinned nor DOWNLOADED, are skipped, and each other
				// cache entry counts as a change.
				int size = owner.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = owner.playlist.getItem(i);
					if (item == null) continue;
					String uri = item.uri;

					// Skip track if it is not in the cache
					if (!owner.cacheService.hasItem(uri)) continue;

					CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

					if (cacheItem.pinned) {
						if (storageReady && owner.isCachedFileAvailable(cacheItem.localPath)) continue;
						owner.cacheService.setItemFlag(uri, false);
					}
					else {
						if (cacheItem.status != CacheItem.Status.DOWNLOADED) continue;
						if (storageReady && owner.isCachedFileAvailable(cacheItem.localPath)) owner.cacheService.setItemFlag(uri, true);
						else
							owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
					}
					result = true;
				}
			}

			return result;
		}

		/**
		 * The redraw runs on the main thread after the pass, and is skipped when the task was
		 * cancelled, nothing changed, or the list view is gone.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean updated = (Boolean) o;
			if (!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
