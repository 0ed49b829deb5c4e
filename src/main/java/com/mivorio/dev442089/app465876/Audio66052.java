/*
 * Shows one built-in playlist of audio tracks in a RecyclerView with a bar of transport controls,
 * and drives a bound AudioService for playback and a bound AudioCacheService for downloaded
 * copies. onStart binds both services and registers local broadcast receivers for playback state,
 * ringtone results and playlist-manager events; onStop saves an expandable playlist, cancels the
 * cache sync pass, unbinds and unregisters. The list is built directly from resource arrays, or,
 * when it needs expansion, loaded or expanded by Audio66052_PlaylistManager in a service, which
 * hands the result back through a static current playlist and a broadcast. Shuffle and repeat
 * modes are persisted in shared preferences and copied to both the activity's list and the
 * service's list. Track-info dialogs are filled by background metadata tasks, and their texts
 * survive instance-state saves.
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
import android.text.format.DateUtils;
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
 * The activity is its own listener for row taps, which go to playTrack, and for row long presses,
 * whose menu items carry the row position as item id and a MENU_GROUP constant as group so
 * onContextItemSelected can decode them. It also handles the transport buttons and mode indicators
 * in onClick.
 */
public class Audio66052 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener,
	PlaylistAdapter.OnItemContextMenuListener, View.OnClickListener
{
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the parent activity can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private static boolean enabled = true;

	/**
	 * Set by onToolbarSwatchReady when the swatch reports a color other than -1, and applied there
	 * as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Created in cacheConnection each time the cache service connects, and cancelled and cleared
	 * in onStop so a background pass does not keep running after the binding is released.
	 */
	private CacheSyncTask syncTask;
	private LocalBroadcastManager localBroadcastManager;
	private CacheManager pendingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist needs expansion; onCreateOptionsMenu keeps the refresh action only
	 * while this is set, and it is saved in instance state so a recreated activity keeps the
	 * action.
	 */
	private boolean needRefreshAction;
	/**
	 * Set by showRefreshItem when the menu has not been created yet, so onCreateOptionsMenu can
	 * start the refresh progress once refreshMenuItem exists; hideRefreshItem clears it.
	 */
	private boolean progressWhenReady;
	/**
	 * Null until the options menu is built, and null when the refresh action was removed;
	 * showRefreshItem and hideRefreshItem both check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The activity's list. onServiceConnected replaces it with the service's own instance when
	 * both are the same playlist, and PlaylistManagerReceiver replaces it with a freshly loaded or
	 * expanded list.
	 */
	private Playlist playlist;
	/**
	 * When set, refreshAdapter and onServiceConnected start track 0 and then clear it; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when the platform asks to retain a non-configuration instance and false again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the resource track list needs expansion through the playlist manager; onRestart
	 * and onStop use it to decide whether to reload, re-expand or save the list.
	 */
	private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
	/**
	 * Together with pendingPosition, -1 means no sound request is waiting. Both hold the request
	 * while a permission dialog or the system settings screen is open, so the result callbacks
	 * know which sound type and which row to set.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	/**
	 * One Toast reused by showToast, so quick repeated mode changes replace the visible text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * ARGB color with alpha 0xDF over white; applyColorTheme replaces it with the toolbar theme's
	 * primary text color when the theme provides one.
	 */
	private int defaultIconColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyColorTheme derives it
	 * from the toolbar theme, falling back to defaultIconColor.
	 */
	private int activeIconColor = defaultIconColor;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound becomes true only in onServiceConnected; bindPending is set before bindService
	 * so a second onStart does not issue another bind while the first connection is still on its
	 * way. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindPending = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share context entries; both
	 * onCreateItemContextMenu and onContextItemSelected check them.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	/**
	 * Decides whether the toolbar share action is forced into the action bar or removed in
	 * onCreateOptionsMenu.
	 */
	private boolean showShareMenu = true;
	/**
	 * Visibility the blinker applies on its next tick to the current-time text; it flips after
	 * each tick.
	 */
	private boolean currentTimeVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; task callbacks
	 * use it to touch dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text handed to setTrackTitle. The Stopped and now-playing handlers compare it with the
	 * no_track string to decide whether to clear the title, and it is saved in instance state and
	 * reshown in onCreate.
	 */
	private String statusText;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. It is consumed
	 * once, by refreshAdapter or onServiceConnected, whichever sees both a playlist and a service
	 * first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live view, and
	 * onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These texts are filled by showTrackInfo or the metadata callback and read by
	 * onPrepareDialog, which hides any row whose text is null or empty; all are saved in instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the "getting track info" dialog is up. It is saved in
	 * instance state, and onCreate treats a restored value as a lookup in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by each completion path.
	 */
	MetadataTask metadataTask;
	/**
	 * Compared by isNewStreamUrl to skip a repeated stream lookup; volatile, so a write from any
	 * thread is seen by the UI thread's check.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * True from the moment the info dialog is shown until OK or cancel; onPrepareDialog fills the
	 * dialog only while it is set, and it survives recreation through instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills its rows and onSaveInstanceState reads its
	 * scroll view's offset.
	 */
	private View trackInfoView;
	/**
	 * -1 until onCreate picks AppInfo's default index; used to put the app name into the fallback
	 * share text.
	 */
	int appIndex = -1;

	/**
	 * This builds "title (album, artist, year)" from whichever parts are non-empty; for example,
	 * title "Song", album "A" and year "1999" give "Song (A, 1999)". Web locations are appended
	 * after a space. An item without a title falls back to its location, and a null item, or one
	 * with neither title nor location, yields an empty text.
	 */
	private String listeningToText(final AudioItem item) {
		String description = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String album = item.album;
				String artist = item.artist;
				// The year part is read from the item's composer field.
				String year = item.composer;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one part exists; for example title
				// "Song" with only artist "B" gives "Song (B)", and a title with no other parts
				// stays "Song".
				if ( hasAlbum || hasArtist || hasYear ) {
					String metadata = title + " (";
					if ( hasAlbum ) {
						metadata += album;
						if ( hasArtist ) {
							metadata += ", " + artist;
						}
						if ( hasYear ) {
							metadata += ", " + year;
						}
					}
					else if ( hasArtist ) {
						metadata += artist;
						if ( hasYear ) {
							metadata += ", " + year;
						}
					}
					else if ( hasYear ) {
						metadata += year;
					}
					title = metadata + ")";
				}
				if ( item.isStream() ) {
					if ( title.length() > 0 ) {
						title += " ";
					}
					title += item.uri;
				}
				description = title;
			}
			else {
				String location = item.uri;
				if ( location != null && location.length() > 0 ) {
					description = item.uri;
				}
			}
		}
		// The description is wrapped in the listening_to format string; an empty result tells the
		// share handlers to fall back to the app name.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Sets the sound of the track at the given playlist position. Request codes
	 * REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION_SOUND and REQUEST_SET_ALARM_SOUND choose
	 * ringtone, notification or alarm.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int position) {
		// Stored first because the rationale dialog and onRequestPermissionsResult run after this
		// method returns and need the request and row back.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		// Permission to change ringtone requires WRITE_EXTERNAL_STORAGE permission.
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
			// A request code other than the three sound codes sets nothing here but still clears
			// the pending values below.
			switch ( requestCode ) {
			case REQUEST_SET_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM_SOUND:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			// With the permission already granted the request completes at once, so nothing is
			// left pending.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
		else if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
			showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio66052.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialogInterface) {
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					});
		}
		else {
			// The answer arrives in onRequestPermissionsResult under this same request code, which
			// then reads pendingPosition to find the row.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
	}

	/**
	 * Ask SetRingtoneService to use the track at the given position as the given sound type.
	 */
	private void setRingtone(final int position, final int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, item at a valid index, not a
		// live stream, and telephony for ringtones. Each failure shows its own long toast and
		// returns.
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem item = null;
				// An out-of-range position leaves item null and ends in the "could not get
				// selected item" toast.
				if ( playlist.isValidIndex(position) ) {
					item = playlist.getItem(position);
				}
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds are
					// still allowed on devices with no phone radio.
					if ( !isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService does the work from the item, the playlist folder and the
					// sound type; its outcome comes back as the RINGTONE_SET or ERROR broadcast
					// registered in onStart.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev442089.app465876.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev442089.app465876.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev442089.app465876.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// getRingtoneTypeLabel throws IllegalArgumentException for any type other than the three
		// RingtoneManager constants, and the callers here pass only those three.
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than
	 * maxAgeMillis. onCreate passes 0 while a track info lookup or dialog is being restored and a
	 * day otherwise. The answer comes back to PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
	 * starts expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.action.LOAD", null,
				this, Audio66052_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME",
				"Audio66052_playlist.json");
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Takes a stream lookup result and clears the task and pending item at once. The dialog work
	 * is posted to the handler, so a caller on a background thread still touches dialogs on the
	 * handler's thread. There the progress dialog is removed, the texts are filled and the info
	 * dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackLookupResult result) {
		metadataTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String html = "";
					// The result is compared by reference with what TrackLookupResult.empty()
					// returns, so only that value or null counts as having no result.
					if ( result != null && result != TrackLookupResult.empty() ) {
						String lineSeparator = System.getProperty("line.separator");
						// Extra text goes after a blank line; for example title "Radio" with text
						// "Now" gives "Radio", an empty line, then "Now".
						trackInfoTitle = (result.getText().length() > 0) ?
								item.title + lineSeparator + lineSeparator + result.getText()
								: item.title;
						// A nonzero status picks the online string, followed by lines for current
						// and unique listeners, peak listeners, maximum listeners and bitrate.
						html = getString(result.status != 0 ?
								R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = html;
					// Stream results have no artist, album or year, so these are blanked and
					// onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Hand the given list to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(final Playlist newList) {
		// Nothing happens while the service is unbound or when no list is given.
		if ( audioService != null && newList != null ) {
			Playlist serviceList = audioService.getPlaylist();
			if ( serviceList != null ) {
				Playlist.checkConsistency();
				// When the service's list differs from the activity's current list, newList is
				// used only if it is the same playlist as the service's; otherwise the method
				// returns without touching the service.
				if ( !serviceList.matches(playlist) ) {
					if ( !serviceList.isSamePlaylist(newList) ) {
						return;
					}
					// The service's own index is trusted only if its item is the track the service
					// reports as current. Otherwise the current item is looked up in newList,
					// first as an item and then by its uri, so the selection follows the track
					// even when positions moved.
					int index = serviceList.getCurrentIndex();
					if ( index == -1 || !AudioItem.isSame(serviceList.getItem(index),
							audioService.getCurrentItem()) )
					{
						AudioItem current = audioService.getCurrentItem();
						if ( current != null ) {
							index = newList.indexOf(current);
							if ( index == -1 ) {
								index = newList.indexOfUri(current.uri);
							}
						}
						else {
							// With no current item the index stays -1, which isValidIndex rejects,
							// so newList keeps its own current index.
							index = -1;
						}
					}
					if ( newList.isValidIndex(index) ) {
						newList.setCurrentIndex(index);
					}
				}
				// Copying the playback state lets the new list report the same state the service
				// is in.
				newList.playerState = audioService.getPlaybackState();
			}
			// Reached when the service has no list, when its list matches, or after the index
			// carry-over; the error count restarts at 0 in each case.
			audioService.setPlaylist(newList);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Applies the mode to the activity's list and, separately, to the service's list, then updates
	 * the indicator, persists the mode and shows the optional toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		// Set playlist's shuffle mode.
		Playlist serviceList = null;
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		if ( audioService != null ) {
			serviceList = audioService.getPlaylist();
		}
		if ( serviceList != null ) {
			serviceList.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when it is not holding the same tracks as the
			// activity's list, which was shuffled just above.
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameTracks(playlist)) ) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				// This is persisted under PREF_KEY_SHUFFLE_MODE, which getShuffleMode reads back
				// in preference to either list.
				editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
				// commit writes synchronously, so the stored mode is in place before
				// getShuffleMode is asked again.
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * The repeat-one and repeat-all states are tinted with defaultIconColor, while OFF and any
	 * other value show the plain repeat icon tinted with activeIconColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if ( indicator != null ) {
			switch ( repeatMode ) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through setRepeatMode and the activity's list through its field;
	 * the mode is then persisted under PREF_KEY_REPEAT_MODE, which getRepeatMode reads before
	 * either list.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		// Set playlist's repeat mode.
		if ( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel both call the same click listener, which tells them apart by the which
	 * argument; Back or a touch outside goes to the cancel listener, so callers must clear pending
	 * state in both listeners.
	 */
	private void showConfirmDialog(final String messageText,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener)
	{
		// Show confirmation dialog.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText)
				.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}


	// ##################################
	// View.OnClickListener implementation
	// ##################################
	@Override
	public void onClick(final View v) {
		// A null view is ignored; otherwise the view id picks one of play, pause, stop, previous,
		// next, shuffle or repeat.
		if ( v != null ) {
			int id = v.getId();
			if ( id == R.id.play ) {
				// Play hands the activity's list to the service, then starts it with its play
				// action and the list's current index, or 0 when there is no list.
				if ( audioService != null ) {
					// Start service to play this playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev442089.app465876.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause ) {
				// Pause and stop only send the service's own action, so they act on whatever list
				// the service holds.
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if ( id == R.id.prev ) {
				// While the service plays this list, it changes the track; otherwise only the
				// list's current index moves and the rows are redrawn, with no playback started.
				if ( isPlayingThisPlaylist() ) {
					// Let the service change the track.
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else {
					// Move to previous track in list.
					if ( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if ( a != null ) {
							a.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ( id == R.id.next ) {
				if ( isPlayingThisPlaylist() ) {
					// Let the service change the track.
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else {
					// Move to next track in list.
					if ( playlist != null ) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if ( a != null ) {
							a.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ( id == R.id.indicator_shuffle ) {
				// Toggle shuffle mode between sequential and shuffle.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if ( id == R.id.indicator_repeat ) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycle repeat mode between none, single and all.
				switch ( repeatMode ) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	// ##################################
	// PlaylistAdapter.OnItemClickListener implementation
	// ##################################

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) during a layout change, are
		// ignored.
		if ( position < 0 ) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}


	// ##################################
	// PlaylistAdapter.OnItemContextMenuListener implementation
	// ##################################

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Each entry uses the row position as its item id and a MENU_GROUP constant as its group;
		// an invalid position or a missing playlist adds no entries at all.
		if ( playlist != null && playlist.isValidIndex(position) ) {
			AudioItem item = playlist.getItem(position);
			if ( item != null ) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if ( showRingtoneOption && isPhone() ) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( showNotificationOption ) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( showAlarmOption ) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( showShareOption ) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Cache and playback entries, each offered only where its handler acts
			boolean inCache = item != null && audioCacheService != null && audioCacheService.isInCache(item.uri);
			// Download entries appear only for network tracks that are not live streams.
			if ( item != null && item.isNetwork() && !item.type.isLiveStream() ) {
				menu.add(MENU_GROUP_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_CACHE, position, 0, R.string.audio_context_menu_download);
			}
			if ( inCache ) {
				menu.add(MENU_GROUP_REFRESH, position, 0, R.string.audio_context_menu_remove_from_pinned);
				menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_from_cache);
			}
			// current means the service plays this list, this row is its current track and
			// playback is not stopped. Exactly one of resume, pause or play is added; stop needs
			// current, and seek-to-start needs current or a cached copy.
			boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
			if ( current && audioService.isPaused() ) {
				menu.add(MENU_GROUP_PLAY_SELECTED, position, 0, R.string.audio_context_menu_resume);
			}
			else if ( current ) {
				menu.add(MENU_GROUP_PAUSE, position, 0, R.string.button_pause);
			}
			else {
				menu.add(MENU_GROUP_PLAY, position, 0, R.string.button_play);
			}
			if ( current ) {
				menu.add(MENU_GROUP_STOP, position, 0, R.string.menu_stop);
			}
			if ( current || inCache ) {
				menu.add(MENU_GROUP_SEEK_TO_START, position, 0, R.string.audio_context_menu_seek_to_beginning);
			}
		}
	}


	// ##################################
	// Activity event handlers
	// ##################################

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returning from the system write-settings screen, the grant is read from canWriteSettings
		// rather than from resultCode.
		if ( requestCode == REQUEST_WRITE_SETTINGS_PERMISSION ) {
			if ( canWriteSettings() ) {
				// Permission was granted, so set ringtone. Should be pending.
				if ( pendingRequestCode != -1 && pendingPosition != -1 ) {
					// This continues to the storage permission step, which may prompt a second
					// time.
					setRingtoneWithPermission(pendingRequestCode, pendingPosition);
				}
			}
			else {
				// Permission was denied. Cancel pending request, if any.
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		// super runs for every request code so results meant for the base activity are still
		// delivered.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id carries the row position set in onCreateItemContextMenu, and -1 passes the item
	 * to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Check if it's one of the items we've added to the context menu.
		int position;
		AudioItem audioItem;
		if ( (position = item.getItemId()) != -1 ) {
			int groupId = item.getGroupId();
			// The track info group is handled below; it only shows the progress dialog, whose
			// onPrepareDialog starts the lookup.
			if ( groupId != MENU_GROUP_TRACK_INFO ) {
				Intent intent = null;
				boolean listUpdated = false;
				switch ( groupId ) {
					case MENU_GROUP_RINGTONE:
						// Menu item for ringtone was chosen.
						if ( showRingtoneOption ) {
							// From API 23 on, writing system sounds needs the write-settings grant
							// first; without it the system settings prompt opens and
							// onActivityResult resumes the request.
							if ( canWriteSettings() ) {
								setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
							}
							else {
								requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
							}
						}
						break;

					case MENU_GROUP_NOTIFICATION:
						// Menu item for notification sound was chosen.
						if ( showNotificationOption ) {
							if ( canWriteSettings() ) {
								setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
							}
							else {
								requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
							}
						}
						break;

					case MENU_GROUP_ALARM:
						// Menu item for alarm sound was chosen.
						if ( showAlarmOption ) {
							if ( canWriteSettings() ) {
								setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, position);
							}
							else {
								requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
							}
						}
						break;

					case MENU_GROUP_SHARE:
						if ( showShareOption ) {
							// Menu item for share was chosen.
							if ( playlist != null ) {
								audioItem = playlist.getItem(position);
								if ( audioItem != null ) {
									String messageText = listeningToText(audioItem);
									// An item with neither title nor location yields empty text,
									// so the share falls back to the app name.
									if ( messageText.length() == 0 ) {
										messageText = getString(R.string.listening_to,
												AppInfo.getName(this, appIndex));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, messageText);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
							if ( intent != null ) {
								startActivity(intent);
							}
						}
						break;

					case MENU_GROUP_CACHE_AND_PLAY:
						if ( playlist != null ) {
							audioItem = playlist.getItem(position);
							if ( audioItem != null && audioItem.isNetwork()
									&& !audioItem.type.isLiveStream() ) {
								// Two separate request codes are drawn so the autoplay and load
								// PendingIntents do not match each other, since PendingIntents
								// with equal intents and request codes are the same object and
								// would reuse old extras.
								int requestCode = RequestCodes.next();
								Playlist listData = playlist;
								String title = audioItem.title;
								// The play intent bundles the row index, player type, playlist id,
								// manager action prefix, an optional title and a PendingIntent
								// that loads the playlist file; the download is given this as its
								// autoplay intent.
								Intent playIntent = new Intent("com.mivorio.dev442089.app465876.audio.action.PLAY", null,
										this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev442089.app465876.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYER_TYPE", 0);
								if ( listData != null ) {
									playIntent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYLIST_ID",
											listData.id);
								}
								playIntent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYLIST_MANAGER_PREFIX",
										Audio66052_PlaylistManager.getActionPrefix());
								if ( title != null && !title.isEmpty() ) {
									playIntent.putExtra("com.mivorio.dev442089.app465876.extra.TITLE", title);
								}
								Intent loadIntent = Audio66052_PlaylistManager.createLoadIntent(
										this, "Audio66052_playlist.json");
								playIntent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
										playIntent, 0);
								if ( autoplayIntent != null ) {
									// A bound cache service is called directly; otherwise the same
									// request goes out as a DOWNLOAD intent with AUTOPLAY true and
									// the autoplay PendingIntent.
									if ( audioCacheService != null ) {
										audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
									}
									else {
										Intent downloadIntent = new Intent(
												"com.mivorio.dev442089.app465876.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev442089.app465876.extra.FROM_URI",
												audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev442089.app465876.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev442089.app465876.extra.AUTOPLAY_INTENT",
												autoplayIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					case MENU_GROUP_CACHE:
						if ( playlist != null ) {
							audioItem = playlist.getItem(position);
							if ( audioItem != null && audioItem.isNetwork()
									&& !audioItem.type.isLiveStream() ) {
								// Plain download without playback: downloadDefault when bound,
								// otherwise a DOWNLOAD intent with AUTOPLAY false.
								if ( audioCacheService != null ) {
									audioCacheService.downloadDefault(audioItem.uri);
								}
								else {
									intent = new Intent("com.mivorio.dev442089.app465876.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev442089.app465876.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("com.mivorio.dev442089.app465876.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;

					case MENU_GROUP_REFRESH:
						// This entry, labelled as removing the pin, clears the item's flag; it
						// needs the bound cache service and has no intent fallback.
						if ( playlist != null && audioCacheService != null ) {
							audioItem = playlist.getItem(position);
							if ( audioItem != null ) {
								audioCacheService.setItemFlag(audioItem.uri, false);
							}
						}
						break;

					// Play and resume share playTrack, which hands this list to the service and
					// starts the chosen row.
					case MENU_GROUP_PLAY:
					case MENU_GROUP_PLAY_SELECTED:
						playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;

					case MENU_GROUP_PAUSE:
						// Pause and stop act only when the service plays this list and the row is
						// its current track; auto-play is turned off and the error count reset
						// first.
						if ( audioService != null && playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
						break;

					case MENU_GROUP_STOP:
						if ( audioService != null && playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
						break;

					case MENU_GROUP_SEEK_TO_START:
						// For the playing row the service seeks to 0 and the cached progress is
						// reset; for another row only the cached progress is reset, and only with
						// a bound cache service. Rows are redrawn when either happened.
						if ( audioService != null && playlist != null ) {
							if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
								audioService.errorCount = 0;
								audioService.setAutoPlay(false);
								audioService.seek(0);
								if ( audioCacheService != null ) {
									audioCacheService.setItemProgress(playlist.getUri(position), 0);
								}
								listUpdated = true;
							}
							else if ( audioCacheService != null ) {
								// Update position of cached item that isn't playing.
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
								listUpdated = true;
							}
							if ( listUpdated ) {
								RecyclerView.Adapter a = recyclerView.getAdapter();
								if ( a != null ) {
									a.notifyDataSetChanged();
								}
							}
						}
						break;

					case MENU_GROUP_DELETE:
						// Delete goes to the bound cache service directly, or as a DELETE intent
						// carrying the item's uri.
						if ( playlist != null ) {
							audioItem = playlist.getItem(position);
							if ( audioItem != null ) {
								if ( audioCacheService != null ) {
									audioCacheService.deleteCachedFile(audioItem.uri);
								}
								else {
									intent = new Intent("com.mivorio.dev442089.app465876.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev442089.app465876.extra.FROM_URI",
											audioItem.uri);
									startService(intent);
								}
							}
						}
						break;

					default:
						// Unknown groups go to super; every handled group falls through to return
						// true, even when nothing could be done.
						return super.onContextItemSelected(item);
				}
			}
			else if ( playlist != null ) {
				// Tell user we're getting metadata.
				audioItem = playlist.getItem(position);
				if ( audioItem != null ) {
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

    @Override
	public void onCreate(final Bundle savedInstanceState) {
		// The layout from setContentView() must be in place by here, since the view lookups below
		// depend on it.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio66052_activity_title);

		// Ensure that the Activity has a media controller layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is swapped for the music_controls layout, and View.NO_ID lets the inflated view
		// keep the id from its own layout.
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if ( stub.inflate() == null ) {
				stub.setVisibility(View.GONE);
			}
        }

		// Set click listeners on buttons.
        if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
        if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if ( prev != null ) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if ( next != null ) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( shuffle != null ) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( repeat != null ) {
			repeat.setOnClickListener(this);
		}

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so it can
        // skip relayout of itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if ( appIndex == -1 ) {
			appIndex = AppInfo.getDefaultIndex(this);
		}

		// Restore state.
		boolean needCreate = false;
		// needCreate becomes true when a lookup was in progress, which makes the saved playlist
		// load with a maximum age of 0.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
			lastBadStreamUrl = savedInstanceState.getString(STATE_KEY_LAST_BAD_STREAM_URL);
			pendingItem = savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
			needCreate = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
			if ( statusText != null ) {
				// The restored status text is shown at once, before any service connects.
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(STATE_KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// Check intent extras.
		Intent intent = getIntent();
		if ( intent != null ) {
			// Missing extra gives -1, meaning no automatic playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from its saved file, and any
		// other list is built right here from resource arrays. When the manager is already busy,
		// the result arrives later as a broadcast once the receivers register in onStart.
		if ( !Audio66052_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audio66052_track_types, R.array.Audio66052_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Playlist is expandable, so reuse a saved one only if it's
				// less than a day old.
				loadPlaylist(needCreate || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same cache key is used in expandPlaylist, so both builders address one
				// cached list.
				expander.cacheKey = "Audio66052/playlist_3";
				expander = expander.configure(this, R.array.Audio66052_track_files,
						R.array.Audio66052_track_titles, R.array.Audio66052_track_descriptions,
						R.array.Audio66052_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The modes come from preferences first, so the built list starts with the user's
				// saved modes.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.needsExpansion(this, R.array.Audio66052_track_types, R.array.Audio66052_track_files);
				// Recomputed only on a fresh start; after recreation the saved values restored
				// above are kept.
				needRefreshAction = playlistExpandable;
			}
			// Playlist is being loaded; show progress if it's being expanded.
			if ( Audio66052_PlaylistManager.isExpanding(this) ) {
				showRefreshItem();
			}
		}
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Record initial rotation.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( d != null ) {
			rotation = d.getRotation();
		}
		// Add themed styling to this activity's host-specific views.
		applyColorTheme(-1);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog runs
	 * before each show and fills in or starts the work.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch ( id ) {
		case DIALOG_TRACK_INFO:
			// Create layout and show dialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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

		case DIALOG_GETTING_TRACK_INFO:
			// Show dialog box telling user we're getting info.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running lookup, and removeDialog discards this dialog so the
			// next request builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if ( metadataTask != null ) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is either forced into the action bar with its icon or removed entirely.
		if ( showShareMenu ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh action is kept only for expandable lists, and progress deferred by
		// showRefreshItem is started now that the item exists.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( progressWhenReady ) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A lookup still running is cancelled and the service reference dropped; the binding
		// itself was released in onStop.
		if ( metadataTask != null ) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retval = false;
		switch ( item.getItemId() ) {
            // The shuffle entries return false, so super.onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries change the mode and consume the event only when a playlist
                // exists; otherwise the event passes to super.
                retval = playlist != null;
                if ( retval ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                retval = playlist != null;
                if ( retval ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                retval = playlist != null;
                if ( retval ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
			case R.id.goto_current_track:
				// The list scrolls to the service's current index; with no current track here, a
				// toast explains and the event is still consumed.
				retval = isPlayingThisPlaylist() && !audioService.isStopped();
				if ( retval ) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				}
				if ( !retval ) {
					// Current playlist isn't this one or there isn't one, so tell
					// user there isn't a current one.
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					retval = true;
				}
				break;
			case R.id.share:
				// Share what is playing.
				retval = true;
				String message = "";
				// The share text prefers the service's title, unless it is the no_track string,
				// plus the uri for streams. It then falls back to the list's current item and
				// finally to the app name.
				if ( audioService != null && audioService.isLoaded() ) {
					String title = audioService.getTitle();
					if ( title != null && title.length() > 0 ) {
						if ( !title.equals(getString(R.string.no_track)) ) {
							message = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null && audioItem.isStream() ) {
						if ( message.length() > 0 ) {
							message += " ";
						}
						message +=  audioItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					message = listeningToText(playlist.getCurrentItem());
				}
				if ( message.length() == 0 ) {
					message = getString(R.string.listening_to, AppInfo.getName(this, appIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.stop:
				if ( audioService != null ) {
					Intent audioIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(audioIntent);
				}
				retval = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion replaces the list, so
				// refreshAdapter can restore it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				retval = true;
				break;
		}
		return retval || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position, the player state and the current track on every pause.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog each artist, album, year, status and description row shows its heading,
	 * divider and text only when the text is non-empty. The progress dialog instead starts the
	 * lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch ( id ) {
		case DIALOG_TRACK_INFO:
			// Set text in text views.
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if ( tv != null ) {
					String title = trackInfoTitle;
					if ( title == null || title.length() == 0 ) {
						title = getString(R.string.track_has_no_title);
					}
					tv.setText(title);
				}

				View box = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( box != null ) {
						box.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( tv != null ) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( box != null ) {
						box.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( tv != null ) {
						tv.setVisibility(View.GONE);
					}
				}

				box = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( box != null ) {
						box.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( tv != null ) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( box != null ) {
						box.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( tv != null ) {
						tv.setVisibility(View.GONE);
					}
				}

				box = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( box != null ) {
						box.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( tv != null ) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( box != null ) {
						box.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( tv != null ) {
						tv.setVisibility(View.GONE);
					}
				}

				box = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( box != null ) {
						box.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( tv != null ) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( box != null ) {
						box.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( tv != null ) {
						tv.setVisibility(View.GONE);
					}
				}

				box = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( box != null ) {
						box.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( tv != null ) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until after the dialog's views are laid out,
                        // so the restored offset is not applied to content that has no height yet.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            // Post scroll y value.
                            scrollView.post(new Runnable() {
                                @Override
								public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
						return;
					}
				}
				else {
					if ( box != null ) {
						box.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( tv != null ) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Live streams use ShoutcastInfoTask unless the URL is lastBadStreamUrl, which shows
			// the dialog at once with an empty result. Assets are read from an
			// AssetFileDescriptor, and other items go to UriMetadataTask with their uri.
			final AudioItem item = pendingItem;
			if ( item != null ) {
				if ( item.type.isLiveStream() ) {
					// Use web to get track info.
					if ( isNewStreamUrl(item.uri) ) {
						pendingItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio66052TrackLookupCallback(this, item));
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, TrackLookupResult.empty());
					return;
				}
				// Use metadata to get track info.
				pendingItem = item;
				// On completion the task and pending item are cleared, and the dialog work is
				// posted to the handler; missing metadata gives empty artist, album and year and
				// the item's own title.
				MetadataTask.Callback callback = new MetadataTask.Callback() {
					@Override
					public void onTrackLookupComplete(final Metadata metadata,
													  final MetadataTask task)
					{
						Audio66052.this.metadataTask = null;
						pendingItem = null;
						if ( handler != null ) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									String title = metadata != null ? metadata.getTitle() : null;
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = metadata != null ? metadata.getArtist() : "";
									trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
									trackInfoYear = metadata != null ? metadata.getYear() : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if ( item.isAsset() ) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					metadataTask = assetTask;
					try {
						String relativePath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves the uri unchanged.
						if ( folder != null && !"".equals(folder) ) {
							relativePath = folder + "/" + relativePath;
						}
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(relativePath)});
						return;
					}
					catch ( IOException e ) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if ( handler != null ) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackLookupResult.empty());
								}
							});
						}
						return;
					}
				}
				UriMetadataTask uriTask = new UriMetadataTask(callback);
				metadataTask = uriTask;
				uriTask.execute(new String[] {item.uri});
				return;
			}
			// With no pending item there is nothing to look up, so the progress dialog is only
			// removed.
			if ( handler != null ) {
				// Closes Getting/Updating Track Info dialog.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Each time the menu is shown, the submenu entry matching the current mode is checked; a
		// repeat mode outside the switch leaves the "off" entry checked.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleModeItem != null ) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if ( shuffleModeMenu != null ) {
				MenuItem item = shuffleModeMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( item != null ) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if ( repeatModeItem != null ) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if ( repeatModeMenu != null ) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatModeMenu.findItem(menuItemId);
				if ( item != null ) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults)
	{
		switch ( requestCode ) {
			// These are answers to the storage permission request; a grant sets the sound for
			// pendingPosition, and an empty result array means the request was cancelled.
			case REQUEST_SET_RINGTONE:
				// If request is cancelled, result arrays are empty.
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					// Permission granted, so set ringtone. Should be pending.
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				// If request is cancelled, result arrays are empty.
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					// Permission granted, so set ringtone. Should be pending.
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM_SOUND:
				// If request is cancelled, result arrays are empty.
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					// Permission granted, so set ringtone. Should be pending.
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Any outcome, granted, denied or unrelated, ends the pending request.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's status decides what happens: EXPANDED expands again,
		// SAVED reloads the saved file no older than a day, and any other status does nothing.
		if ( playlistExpandable ) {
			AdLoader.reset();
			PlaylistStatus status = Audio66052_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The lookup item is saved only while a lookup is pending, so its presence tells onCreate
		// a lookup was in progress.
		if ( pendingItem != null ) {
			outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(STATE_KEY_LAST_BAD_STREAM_URL, lastBadStreamUrl);
		outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the key is absent and onCreate's default of 0 applies.
		if ( showingTrackInfo && trackInfoView != null ) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if ( view != null ) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_KEY_STATUS_TEXT, statusText);
	}

	@Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
		// The service is bound with its START action and player type 0; serviceConnection sets
		// serviceBound when the connection arrives.
		if ( !serviceBound && !bindPending ) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev442089.app465876.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev442089.app465876.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection,  Context.BIND_AUTO_CREATE);
		}
		// cacheBound is taken from bindService's return value at once, unlike the audio binding,
		// which waits for the connection callback.
		if ( !cacheBound ) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
		// through it arrive; the null checks keep a second onStart from registering a receiver
		// twice.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app465876.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev442089.app465876.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev442089.app465876.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev442089.app465876.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev442089.app465876.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app465876.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev442089.app465876.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The service may not be connected yet, so the controls may start cleared until
		// onServiceConnected refreshes them again.
		refreshControls();
	}

    @Override
    public void onStop() {
        super.onStop();
		// If playlist is expandable, ensure it is saved, unless it is being
		// saved or expanded now.
		boolean isExpanding = playlistExpandable
				&& Audio66052_PlaylistManager.isSavingOrExpanding(this);
		if ( playlistExpandable && !isExpanding ) {
			savePlaylist();
		}
		if ( syncTask != null ) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding clears both flags so the next onStart binds again; the audioService reference
		// itself stays until onDestroy.
		if ( serviceBound ) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if ( cacheBound ) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so the next use looks these views up again.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		// A color of -1 means no swatch, so the controls keep their background; the text color is
		// passed on either way, where -1 means "take it from the theme".
		if ( color != -1 ) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if ( controls != null ) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}

	/**
	 * The base hook is overridden without calling super, so a user leaving the activity triggers
	 * nothing here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * With -1 the icon color becomes the toolbar theme's primary text color, or stays as it was
	 * when the theme attribute is missing. The transport buttons and time texts take
	 * defaultIconColor, and the shuffle and repeat indicators take activeIconColor.
	 */
	private void applyColorTheme(int color) {
		// Set icon colors.
		if ( color == -1 ) {
			// Get toolbar text color and use it to set icon color.
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if ( resId != 0 ) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
				defaultIconColor = color;
			}
		}
		else {
			defaultIconColor = color;
		}
		activeIconColor = defaultIconColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if ( resId != 0 ) {
			activeIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, resId), defaultIconColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if ( imageView != null ) {
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if ( imageView != null ) {
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if ( textView != null ) {
			textView.setTextColor(defaultIconColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if ( textView != null ) {
			textView.setTextColor(defaultIconColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if ( imageView != null ) {
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if ( imageView != null ) {
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( imageView != null ) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if ( imageView != null ) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if ( textView != null ) {
			textView.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Base-class hook that supplies this activity's layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	// ##################################
	// Private classes
	// ##################################

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's fields
		 * directly from the background thread.
		 */
		Audio66052 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Reconciles cache entries with files on storage and with playback, one row at a time. A
		 * pinned entry whose file is gone loses its pin, and a downloaded one gains a pin when its
		 * file exists or resets to NONE when it does not. With the service bound, queued entries
		 * start downloading when online, and playing or streaming entries that are not the current
		 * track become STOPPED. The current track is marked streaming, playing or paused. The
		 * result is true when anything changed.
		 */
		@Override
		protected Object doInBackground(final Object[] params) {
			boolean updateNeeded = false;
			if ( activity.playlist != null && activity.audioCacheService != null ) {
				boolean storageReady = DeviceState.isStorageReady();
				boolean online = DeviceState.isOnline();
				int trackCount;
				int i;
				if ( activity.audioService != null ) {
					boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the comparison target is
					// AudioItem.empty(), and isCurrentTrack is only acted on together with
					// isPlayingList.
					AudioItem currentTrack = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					trackCount = activity.playlist.size();
					// isCancelled is checked on every pass so onStop's cancel ends the loop early.
					for ( i = 0; i < trackCount && !isCancelled(); ++i ) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if ( audioItem != null ) {
							String location = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
							if ( activity.audioCacheService.hasItem(location) ) {
								CacheItem item = activity.audioCacheService.getCacheItem(location);
								if ( item.pinned ) {
									if ( !(storageReady && activity.isFileCached(item.localPath)) ) {
										activity.audioCacheService.setItemFlag(location, false);
										updateNeeded = true;
									}
								}
								else if ( item.status == CacheItem.Status.DOWNLOADED ) {
									if ( storageReady && activity.isFileCached(item.localPath) ) {
										activity.audioCacheService.setItemFlag(location, true);
									}
									else {
										activity.audioCacheService.setItemStatus(location, CacheItem.Status.NONE);
									}
									updateNeeded = true;
								}
								CacheItem.Status state = item.status;
								if ( online && state == CacheItem.Status.QUEUED ) {
									// Start download if online and item is enqueued.
									if ( audioItem.isNetwork() && !audioItem.type.isLiveStream() ) {
										activity.audioCacheService.downloadDefault(audioItem.uri);
									}
								}
								else if ( (state == CacheItem.Status.PLAYING
										|| state == CacheItem.Status.STREAMING)
										&& (!isPlayingList || !isCurrentTrack) )
								{
									// Item isn't being played by audio service. Stop it.
									activity.audioCacheService.setItemStatus(location, CacheItem.Status.STOPPED);
									updateNeeded = true;
								}
							}
							if ( isPlayingList && isCurrentTrack ) {
								// Item is current track: mark it streaming, playing or paused.
								CacheItem.Status newState;
								if ( activity.audioService.isPlaying() ) {
									newState = activity.audioService.isStreaming() ?
											CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
								}
								else if ( activity.audioService.isPaused() ) {
									newState = CacheItem.Status.PAUSED;
								}
								else {
									// A current track that is neither playing nor paused keeps the
									// status set above.
									continue;
								}
								activity.audioCacheService.setItemStatus(location, newState);
								updateNeeded = true;
							}
						}
					}
				}
				else {
					trackCount = activity.playlist.size();
					for ( i = 0; i < trackCount && !isCancelled(); ++i ) {
						AudioItem item = activity.playlist.getItem(i);
						if ( item != null ) {
							String location = item.uri;
							if ( activity.audioCacheService.hasItem(location) ) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
								if ( cacheItem.pinned ) {
									if ( storageReady && activity.isFileCached(cacheItem.localPath) ) {
										continue;
									}
									activity.audioCacheService.setItemFlag(location, false);
								}
								else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
									if ( storageReady && activity.isFileCached(cacheItem.localPath) ) {
										activity.audioCacheService.setItemFlag(location, true);
									}
									else {
										activity.audioCacheService.setItemStatus(location, CacheItem.Status.NONE);
									}
								}
								else {
									// Item is not playing or downloading, so nothing to do.
									continue;
								}
								updateNeeded = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null ) {
				AudioCacheService service = activity.audioCacheService;
			}
			return updateNeeded;
		}

		@Override
		protected void onPostExecute(final Object result) {
			// The Boolean built in doInBackground comes back here on the UI thread.
			boolean updateNeeded = (Boolean) result;
			// A cancelled task redraws nothing, since onStop may already have released the
			// bindings.
			if ( !isCancelled() && updateNeeded && activity.recyclerView != null ) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if ( a != null ) {
					a.notifyDataSetChanged();
				}
			}
		}
	}


	// ##################################
	// Private classes that extend Android types
	// ##################################

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored while the service is not playing this activity's list.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ( !isPlayingThisPlaylist() ) {
				return;
			}
			if ( "com.mivorio.dev442089.app465876.broadcast.STATE_CHANGED".equals(action) ) {
				String state = intent.getStringExtra("com.mivorio.dev442089.app465876.extra.STATE");
				// The STATE extra holds a PlaybackState name; Enum.valueOf throws for a name that
				// is not a constant, and for null.
				switch ( AudioService.PlaybackState.valueOf(state) ) {
					// refreshControls also restarts the once-per-second progress updates while
					// playing.
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Preparing a track shows its title, switches to the pause button and resets
					// the position to 0:00.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Paused shows the play button and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if ( blinker != null ) {
							blinker.start();
						}
						break;

					// The seek bar may have been cleared in onStop, so it is looked up again
					// before resetting.
					case Stopped:
						// Update controls for stopped state.
						if ( seekBar == null ) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clear the title unless it shows the no-track text.
						if ( statusText != null && !statusText.equals(
								getString(R.string.no_track)) )
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Every state change redraws the list rows.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if ( a != null ) {
					a.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.dev442089.app465876.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					// The position is in the same units TimeFormat.format takes for durations, as
					// used in refreshControls.
					int position = intent.getIntExtra("com.mivorio.dev442089.app465876.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ( "com.mivorio.dev442089.app465876.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev442089.app465876.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text is blanked when the
				// service is stopped while the title shows something other than no_track.
				if ( nowPlaying == null || nowPlaying.length() == 0 ) {
					nowPlaying = getString(R.string.no_track);
				}
				else if ( audioService != null &&
						  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						  statusText != null && !statusText.equals(getString(R.string.no_track)) )
				{
					// Clear text when stopped with a status shown.
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ( "com.mivorio.dev442089.app465876.broadcast.TRACK_CHANGED".equals(action) ) {
			}
			else if ( "com.mivorio.dev442089.app465876.broadcast.ERROR".equals(action) ) {
				// An error message replaces the track title; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.mivorio.dev442089.app465876.extra.ERROR_MESSAGE");
				if ( message != null ) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ( "com.mivorio.dev442089.app465876.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			}
			else if ( "com.mivorio.dev442089.app465876.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded list replaces the activity's
	 * list, a missing saved list starts an expansion, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			Playlist loaded;
			if ( "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed against the old list before it is replaced; it is also true when the
				// service has no list at all.
				boolean playingThisList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save old music state.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The list comes from the manager's static current playlist, not from the intent.
				loaded = Audio66052_PlaylistManager.getCurrentPlaylist();
				if ( loaded != null ) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Update service's playlist to same state.
					syncServicePlaylist(playlist);
					// Refresh list.
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved back here, while an expanded list is not, since
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					// After syncServicePlaylist, the service gets the list again when it was
					// playing the old list or had none.
					if ( playingThisList ) {
						// Hand this list to the service.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshControls();
					// When the service is paused on this list, the current time starts blinking as
					// it would after a Paused broadcast.
					boolean isPaused = audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
					if ( isPaused ) {
						if ( blinker != null ) {
							blinker.start();
						}
					}
				}
			}
			else if ( "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No playlist to load, so expand one.
				expandPlaylist();
			}
			else if ( "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Playlist was expanded, so show it and hide refresh progress.
				boolean playingThisList =
						audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save old music state.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loaded = Audio66052_PlaylistManager.getCurrentPlaylist();
				if ( loaded != null ) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Update service's playlist to same state.
					syncServicePlaylist(playlist);
					// Refresh list.
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if ( playingThisList ) {
						// Hand this list to the service.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The progress is hidden even when no list came back.
				hideRefreshItem();
			}
			else if ( "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// Do nothing for this event.
			}
			else if ( "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// Service couldn't load or expand list.
				String error = intent.getStringExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.STATUS");
				if ( error != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch ( status ) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	// ##################################
	// Private methods for this class
	// ##################################

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getRingtoneTypeLabel(final int type) {
		switch ( type ) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

    /**
     * statusText is stored even when the title view cannot be found, so later comparisons still
     * see the latest text.
     */
    private void setTrackTitle(final String title) {
		// Cache it; also use it to determine whether to clear the status on stop.
		statusText = title;
        if ( titleView == null ) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if ( titleView != null ) {
            titleView.setText(title);
        }
    }

	/**
	 * Moves the list's current index, then takes the item from the adapter, which must be a
	 * PlaylistAdapter. Without an item or a service nothing plays, although the index has still
	 * moved.
	 */
	private void playTrack(final int index) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter a = recyclerView.getAdapter();
		AudioItem item = null;
		if ( a != null ) {
			PlaylistAdapter adapter = (PlaylistAdapter)a;
			item = adapter.getItem(index);
		}
		if ( item != null && audioService != null ) {
			// Tell audio service to play this playlist and start it.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev442089.app465876.extra.TRACK_INDEX", index);
			startService(intent);
			// Reset titleView pointer, which may be wrong from last activity.
			titleView = null;
			// When not yet bound, the play intent doubles as the bind intent; otherwise the
			// controls are refreshed right away.
			if ( !serviceBound ) {
				bindPending = true;
				bindService(intent, serviceConnection,  Context.BIND_AUTO_CREATE);
			}
			else {
				refreshControls();
			}
		}
	}

    /**
     * Both time setters look their view up on first use and do nothing if it is missing.
     */
    private void setCurrentTime(final String timeStr) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(final String timeStr) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(timeStr);
        }
    }

	/**
	 * Expand the playlist for this activity.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio66052_PlaylistManager.class);
		// An empty expander result is set as the manager's current playlist before the service
		// starts, and the intent carries the resource array ids, the file name and a request to
		// save after expanding. The answer arrives as PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Audio66052/playlist_3";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio66052_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio66052_track_files);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio66052_track_titles);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio66052_track_descriptions);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio66052_track_types);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME",
				"Audio66052_playlist.json");
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Display refresh symbol while expanding list.
		showRefreshItem();
	}

	/**
	 * Ask the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.action.SAVE", null,
				this, Audio66052_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev442089.app465876.PlaylistManager.extra.FILENAME",
				"Audio66052_playlist.json");
		// The intent carries only the file name, so the list itself is handed over through the
		// manager's static current playlist before the service starts.
		Audio66052_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Create a new adapter and assign it to the list, or update an existing adapter.
	 */
	private void refreshAdapter() {
		// Nothing happens before the RecyclerView exists; the first call creates the adapter and
		// later calls swap its playlist.
		if ( recyclerView == null ) {
			return;
		}
		if ( recyclerView.getAdapter() == null ) {
			// Create adapter.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio66052);
			recyclerView.setAdapter(adapter);
		}
		else {
			// Update items in list.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the saved scroll position after every adapter change.
		loadListPosition();
		if ( playlist != null && audioService != null ) {
			// Autoplay starts only when the service is stopped, or paused on a different list, so
			// a list already playing is not interrupted; the request is consumed either way.
			if ( autoPlayTrack >= 0 ) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !playingThisList) ) {
					// Play track at autoPlayTrack index.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if ( autoPlayPending ) {
				// Start playing.
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !playingThisList) ) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The stored preference wins. loadRepeatMode returns OFF by default whenever preferences
	 * exist, so the list and service fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode retval = loadRepeatMode();
		if ( retval == null ) {
			retval = playlist != null ? playlist.repeatMode :
					audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return retval;
	}

	/**
	 * Same order as getRepeatMode: stored preference first, then the activity's list, then the
	 * service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode retval = loadShuffleMode();
		if ( retval == null ) {
			retval = playlist != null ? playlist.shuffleMode :
					audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return retval;
	}

	/**
	 * A private preferences file for the modes, separate from the per-activity file used for the
	 * scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatMode() {
		// Read saved repeat mode.
		Playlist.RepeatMode retval = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			// Enum.valueOf throws if the stored text is not a RepeatMode name.
			retval = Playlist.RepeatMode.valueOf(
					prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return retval;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		// Read saved shuffle mode.
		Playlist.ShuffleMode retval = null;
		SharedPreferences prefs = getPrefs();
		// Stored under PREF_KEY_SHUFFLE_MODE; Enum.valueOf throws if the stored text is not a
		// ShuffleMode name.
		if ( prefs != null ) {
			retval = Playlist.ShuffleMode.valueOf(prefs.getString(
					PREF_KEY_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return retval;
	}

	private void loadListPosition() {
		// getPreferences uses a file private to this activity class; a missing "listIndex" scrolls
		// to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			int index = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if ( layoutManager != null ) {
			// When no row is fully visible, NO_POSITION becomes 0. The player state name and
			// current track are saved with it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION ) {
				// No item is completely visible, so save top item.
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", listIndex);
					if ( playlist != null ) {
						// Save current player state.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with both a bound service and a playlist, and when the service's list is the same
	 * playlist as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean retval = true;
		// Before API 23 the write-settings permission is granted at install, so true is returned.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			retval = Settings.System.canWrite(this);
		}
		return retval;
	}

	private boolean isPhone() {
		// A missing telephony service counts as a phone; otherwise any phone type other than NONE
		// does.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Get the external storage state.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean isFileCached(final String fileName) {
		// The file name is resolved through the cache service's path, so false is returned while
		// the cache service is unbound.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		// Setting sounds requires permission to write system settings.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev442089.app465876"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * This returns false for a null URL and for the URL stored in lastBadStreamUrl, which is kept
	 * across instance state saves.
	 */
	private boolean isNewStreamUrl(final String url) {
		// Check if the last bad stream URL is the one requested.
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * Empty or null text shows nothing; otherwise the single reused toast gets the new text.
	 */
	private void showToast(final String text) {
		if ( text != null && text.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(final boolean showPause) {
		// Hide pause button and show play button if paused, and vice versa.
		boolean buttonState = showPause && isPlayingThisPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if ( playButton != null ) {
			if ( buttonState ) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if ( pauseButton != null ) {
			if ( buttonState ) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    /**
     * SHUFFLE keeps the current drawable and takes defaultIconColor; SEQUENTIAL and any other
     * value show the shuffle icon with activeIconColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( indicator != null ) {
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

                case SHUFFLE:
					indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
            }
        }
    }

	/**
	 * Expanding the action view shows the refresh progress; without a menu item yet, the request
	 * is remembered in progressWhenReady.
	 */
	private void showRefreshItem() {
		boolean startWhenReady;
		if ( refreshMenuItem != null ) {
			refreshMenuItem.expandActionView();
			startWhenReady = false;
		}
		else {
			// Menu isn't ready yet, so show progress once it is.
			startWhenReady = true;
		}
		progressWhenReady = startWhenReady;
	}

	private void hideRefreshItem() {
		if ( refreshMenuItem != null ) {
			refreshMenuItem.collapseActionView();
		}
		progressWhenReady = false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio66052_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Needs the current-time view to have been looked up already, and makes it visible again since
     * a blink may have left it invisible.
     */
    private void stopBlinking() {
        // Stop blinking if blinker exists.
        if ( blinker != null && currentTimeView != null ) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-posts itself on the seek bar every 1000 ms while the service is playing, and stops once
     * playback stops or the seek bar is cleared; a position of -1 is clamped by the seek bar to
     * its minimum and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
		public void run() {
            // Set seekbar progress.
            if ( audioService != null && seekBar != null ) {
                int position = audioService.getPosition();
                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
				}
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
				if ( audioService.isPlaying() ) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
            }
        }
    };

    /**
     * Each tick flips the current time's visibility, and currentTimeVisible tracks the next state.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        // A null view skips the tick without flipping the flag.
        @Override
        public void run() {
            if ( currentTimeView == null ) {
                return;
            }
            else if ( currentTimeVisible ) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            currentTimeVisible = !currentTimeVisible;
        }
    });

	private void refreshControls() {
		// The seek bar is looked up afresh on every refresh, since onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			// Get state from service, if possible.
			if ( audioService != null && isPlayingThisPlaylist() ) {
				// Update music controls from service's state.
				seekBar.setEnabled(true);
				if ( audioService.isLoaded() ) {
					seekBar.setMax(audioService.getDuration());
					if ( titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track)) )
					{
						// Only get new title when no title exists.
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					String currentTime = "0:00";
					if ( position != -1 ) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if ( duration != -1 ) {
						// Format milliseconds to minutes and seconds.
						totalTime = TimeFormat.format(duration);
					}
					setTotalTime(totalTime);
					// Starts the once-per-second progress updates while playing.
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on each refresh. Only user drags seek
				// the service, and only while it plays this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar,
												  final int progress,
												  final boolean fromUser)
					{
						if ( fromUser && audioService != null ) {
							if ( isPlayingThisPlaylist() ) {
								audioService.seek(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Clear music controls.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Update adapter's models.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if ( a != null ) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes from the binder's reference, which may give null; the checks below
			// allow for that.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshControls();
			if ( audioService != null && isPlayingThisPlaylist() ) {
				// Blink the time while paused.
				boolean isPaused = audioService.getPlaybackState() ==
						AudioService.PlaybackState.Paused;
				if ( isPaused ) {
					if ( blinker != null ) {
						blinker.start();
					}
				}
			}
			// A service with no list, or an empty one, receives this list. A service holding the
			// same playlist keeps its own instance, which this activity then adopts so both share
			// index and state.
			if ( playlist != null && audioService != null ) {
				Playlist serviceList = audioService.getPlaylist();
				if ( serviceList == null || serviceList.size() == 0 ) {
					// Service has no list or an empty one, so give it this list.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}
				else if ( playlist.isSamePlaylist(serviceList) ) {
					playlist = serviceList;
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.setPlaylist(serviceList);
					}
				}
				// A pending autoplay from the launching intent or from autoPlayPending runs now
				// that a service exists.
				if ( autoPlayTrack >= 0 ) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending ) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Sets the cache's file name, then calls loadAndMerge with this activity's cache file,
			// before the sync task reads the entries.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Set name of persisted cache.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio66052_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio66052.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingTrackInfo = null;
		}
	};


	// ##################################
	// Private member variables
	// ##################################

	private static final String PREFERENCES_FILE = "com.mivorio.dev442089.app465876.AudioActivity";
	/**
	 * Keys in PREFERENCES_FILE; the shuffle mode is stored under the text "PLAYLIST_MODE".
	 */
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Ids for the managed dialogs, passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids for the row context menu; the row position travels as the item id, so these only
	 * pick the action.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE = 12;
	private static final int MENU_GROUP_REFRESH = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_SELECTED = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_SEEK_TO_START = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * These also serve as the switch cases in setRingtoneWithPermission and as permission
	 * request codes.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for startActivityForResult on the write-settings screen, kept apart from the
	 * permission request codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Keys in the saved instance-state bundle; changing one loses that value across the next
	 * recreation.
	 */
	private static final String STATE_KEY_LAST_BAD_STREAM_URL = "LastBad7Html";
	private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_KEY_STATUS_TEXT = "StatusText";
	private static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
}
