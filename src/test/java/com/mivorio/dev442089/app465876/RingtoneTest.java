/*
 * Opens the Audio66051 and Audio66052 screens and chooses context-menu entries on their rows, then
 * checks the effects. SetRingtoneService's answers are collected by a local receiver as bare
 * action names. The copied file's path is read back through a media-store ContentProvider
 * registered under the "media" authority. Storage permission and the WRITE_SETTINGS app-op are
 * switched through Robolectric shadows to drive the granted path, the system settings detour and
 * its cancel. Share is checked through the send intent each screen starts.
 */
package com.mivorio.dev442089.app465876;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The context menu's Ringtone, Notification sound and Alarm sound, and Share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class RingtoneTest {
	/**
	 * Both screens are checked on their row 0, whose asset asset() gives.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio66051.class, Audio66052.class);
	/**
	 * A new provider per test instance, so rows never carry over between tests.
	 */
	private final MediaStoreStandIn media = new MediaStoreStandIn();
	private final List<String> answers = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The greedy pattern drops everything up to the last dot; for example,
			// "...SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
			answers.add(intent.getAction().replaceFirst(".*\\.", ""));
		}
	};

	@Before
	public void setUp() {
		Host.reset();
		Host.bind(AudioCacheService.class);
		Host.bindAudio();
		IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app465876.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev442089.app465876.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
		// MediaStore inserts made by the code under test land in the provider above.
		ShadowContentResolver.registerProviderInternal("media", media);
	}

	@After
	public void tearDown() {
		// Unregisters so the receiver does not collect answers after its test.
		LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
	}

	@Test
	public void grantedSetsACopyAsEachDefaultSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With both accesses already given, no permission dialog is shown.
		writeSettings(true);
		// The three arrays are parallel: index i pairs a sound type with its menu entry and public
		// folder.
		int[] types = {RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE};
		int[] entries = {R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_ringtone};
		String[] folders = {Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_RINGTONES};
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = open(screen);
			for (int i = 0; i < types.length; i++) {
				answers.clear();
				select(activity, 0, entries[i]);
				Host.runServices();
				assertEquals(Arrays.asList("RINGTONE_SET"), answers);
				// The default for that type must be a copy in the type's public folder, byte for
				// byte equal to the row's asset.
				File copy = defaultCopy(types[i]);
				assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
				assertArrayEquals(bytes(Host.app().getAssets().open(asset(screen))), Files.readAllBytes(copy.toPath()));
			}
		}
		// Not a phone: no ringtone entry
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone type the Ringtone entry is absent, so the lookup returns null.
		assertNull(Host.contextItem(open(Audio66051.class), 0, R.string.audio_context_menu_ringtone));
	}

	@Test
	public void writeSettingsAccessIsAskedFirst() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (Class<? extends Activity> screen : SCREENS) {
			// Both accesses are withdrawn for each screen, so the settings dialog appears every
			// time.
			writeSettings(false);
			shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			answers.clear();
			Activity activity = open(screen);
			select(activity, 0, R.string.audio_context_menu_alarm_sound);
			// Confirming opens the system's write-settings screen for a result, with request code
			// 50.
			confirm(activity, R.string.write_settings_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
			ShadowActivity.IntentForResult system = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.intent.getAction());
			assertEquals(50, system.requestCode);
			// The user gives access there, then to storage
			writeSettings(true);
			// Returning OK after access is given moves on to the storage permission request.
			shadowOf(activity).receiveResult(system.intent, Activity.RESULT_OK, null);
			ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
			// The permission request also shows up as an activity started for result, with the
			// same request code.
			assertEquals(storage.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
			assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
			shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
			Host.runServices();
			assertEquals(Arrays.asList("RINGTONE_SET"), answers);
			// The alarm default is a copy named after the screen's asset file.
			assertEquals(new File(asset(screen)).getName(), defaultCopy(RingtoneManager.TYPE_ALARM).getName());

			// Cancel: no system screen, and a late answer from the one opened before sets nothing
			writeSettings(false);
			// Write access is off again, so the notification entry asks first.
			select(activity, 0, R.string.audio_context_menu_notification_sound);
			confirm(activity, R.string.write_settings_permission_request).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Host.idle();
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
			writeSettings(true);
			// The earlier settings screen answers after the cancel; this must not set a sound.
			shadowOf(activity).receiveResult(system.intent, Activity.RESULT_OK, null);
			Host.runServices();
			// The only answer is still the one from the alarm set above.
			assertEquals(1, answers.size());
			assertNull(defaultCopy(RingtoneManager.TYPE_NOTIFICATION));
		}
	}

	@Test
	public void streamsMissingStorageAndFailedCopiesSetNothing() throws Exception {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(true);
		Activity activity = open(Audio66051.class);
		// With storage unmounted the entry shows a toast and starts no service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(activity, 0, R.string.audio_context_menu_alarm_sound);
		assertEquals("No storage is mounted to set the alarm sound", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 3 of Audio66051 is a live stream, which cannot be copied.
		select(activity, 3, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		Host.runServices();
		assertEquals(0, answers.size());

		// The copy cannot be written: a folder holds its name
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_low.wav").mkdirs());
		// The target name tone_low.wav is taken by a directory, so the copy fails.
		// SetRingtoneService then broadcasts ERROR and leaves the alarm default unset.
		select(activity, 0, R.string.audio_context_menu_alarm_sound);
		Host.runServices();
		assertEquals(Arrays.asList("ERROR"), answers);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception {
		// A playlist an earlier run saved, whose track has album and artist
		try (OutputStream out = Host.app().openFileOutput("Audio66052_playlist.json", Context.MODE_PRIVATE)) {
			// Audio66052 reads this saved playlist. Its single track carries album and artist,
			// which the share text appends as "(album, artist)".
			out.write(("{\"timestamp\": " + System.currentTimeMillis() + ", \"items\": [{\"type\": \"asset\", "
					+ "\"uri\": \"Audio66052/intro.wav\", \"title\": \"Intro\", \"album\": \"Tones\", \"artist\": \"Host\"}]}")
					.getBytes("UTF-8"));
		}
		// Texts in SCREENS order: Audio66051's row has no album or artist, so only its title
		// appears.
		String[] expected = {"Listening to Low tone", "Listening to Intro (Tones, Host)"};
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = open(screen);
			select(activity, 0, R.string.audio_context_menu_share);
			Intent sent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals("text/plain", sent.getType());
			assertEquals(expected[SCREENS.indexOf(screen)], sent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	private static String asset(Class<? extends Activity> screen) {
		// Row 0's asset on each screen.
		return screen == Audio66051.class ? "Audio66051/tone_low.wav" : "Audio66052/intro.wav";
	}

	/** The file the default sound of that type is, from the media store's row; null when none is set. */
	private File defaultCopy(int type) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type);
		// The default URI's trailing id selects the provider row, and that row's DATA column gives
		// the file path.
		return uri == null ? null : new File(media.rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA));
	}

	private static void select(Activity activity, int row, int entry) {
		// The menu item must be handled (true). Host.idle then runs what the handler posted.
		assertTrue(activity.onContextItemSelected(Host.contextItem(activity, row, entry)));
		Host.idle();
	}

	private static android.support.v7.app.AlertDialog confirm(Activity activity, int message) {
		// The latest dialog must be showing and carry the given message.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	private static byte[] bytes(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies in 8 KB chunks until read returns -1, then closes the stream.
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static void writeSettings(boolean allowed) {
		AppOpsManager ops = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
		// Sets the WRITE_SETTINGS app-op for this app's uid and package: allowed, or errored when
		// refused.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static Activity open(Class<? extends Activity> screen) throws Exception {
		// Starts the screen through Host.start, passing the shared FEED text.
		return Host.start(screen, PlaylistManagerTest.FEED).get();
	}

	/** The device's media store: keeps the rows inserted and answers their MIME type. */
	static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Rows keyed by the id that insert hands out.
		 */
		final Map<Long, ContentValues> rows = new HashMap<>();
		/**
		 * Starts at 0, so the first insert gets id 1.
		 */
		private long lastId;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Stores a copy of the inserted values, so later changes to the caller's values do not
			// reach the row.
			rows.put(++lastId, new ContentValues(values));
			// For example, the first insert on a URI returns that URI with "/1" appended.
			return ContentUris.withAppendedId(uri, lastId);
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			int before = rows.size();
			// Ignores the where clause and removes rows whose DATA equals args[0], so args must
			// hold the path first.
			rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
			return before - rows.size();
		}

		@Override
		public String getType(Uri uri) {
			ContentValues row = rows.get(ContentUris.parseId(uri));
			// Unknown ids give a null type.
			return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}
}
