/*
 * Tests the Track info context-menu entry for asset tracks and a live stream. Each test selects
 * the entry through onContextItemSelected and finds the progress dialog while the lookup runs. It
 * then idles until the support AlertDialog shows and reads its fields. Asset tags go into
 * Robolectric's shadow retriever, keyed by each asset's APK offset through the transform set in
 * setUp, and the stream status comes from a LocalServer page. Two tests hold AsyncTask bodies in a
 * list so they can cancel or recreate the screen mid-lookup, then run them by hand.
 */
package com.mivorio.dev442089.app465876;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The context menu's Track info, from the menu entry to the dialog's fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class TrackInfoTest {
	/**
	 * Expected multi-line texts are joined with the platform separator, since each dialog field is
	 * compared whole.
	 */
	private static final String NL = System.lineSeparator();
	/**
	 * Row index of the live-stream entry on the Audio66051 list; rows 0 and 2 there are assets.
	 */
	private static final int RADIO = 3;

	@Before
	public void setUp() {
		Host.reset();
		Host.bind(AudioCacheService.class);
		Host.bindAudio();
		// The host's retriever: assets are read from the APK, so their offset there names them
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
	}

	@Test
	public void assetTrackShowsItsTagsOrItsOwnInfo() throws Exception {
		// Tags are registered before the screen opens, so the lookup for row 0 finds them.
		tag("Audio66051/tone_low.wav", "Low", "Band", "Album", "1999");
		Activity screen = open(Audio66051.class);
		trackInfo(screen, 0);
		Dialog dialog = awaitInfo();
		assertEquals("Low", field(dialog, R.id.title_text));
		assertEquals("Band", field(dialog, R.id.artist_text));
		assertEquals("Album", field(dialog, R.id.album_text));
		assertEquals("1999", field(dialog, R.id.year_text));
		// An asset has no stream status, so the status heading is hidden along with its field.
		assertNull(field(dialog, R.id.shoutcast_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
		dialog.dismiss();

		// No tags: the track's own title and description
		trackInfo(screen, 2);
		dialog = awaitInfo();
		assertEquals("Silence", field(dialog, R.id.title_text));
		// Row 2 has neither tags nor an artist or year of its own, so those sections stay hidden.
		assertNull(field(dialog, R.id.artist_text));
		assertNull(field(dialog, R.id.year_text));
		assertEquals("One second of silence.", field(dialog, R.id.description_text));

		// Only artist and year are tagged. The track's own title "Introduction" fills the missing
		// title, and the album heading hides with its empty field.
		tag("Audio66052/intro.wav", null, "Host", null, "2001");
		screen = Host.start(Audio66052.class, PlaylistManagerTest.FEED).get();
		trackInfo(screen, 0);
		dialog = awaitInfo();
		assertEquals("Introduction", field(dialog, R.id.title_text));
		assertEquals("Host", field(dialog, R.id.artist_text));
		assertNull(field(dialog, R.id.album_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		assertEquals("2001", field(dialog, R.id.year_text));
	}

	@Test
	public void liveStreamShowsItsStatus() throws Exception {
		// Trace of the comma list against the assertions below: 12 is listeners, 40 is peak, 100
		// is max, 9 is unique and 128 is kbps. Everything after the sixth comma, its own comma
		// included, becomes the song line.
		try (LocalServer server = new LocalServer().serve("/7.html", "text/html",
				"<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>")) {
			Activity screen = open(Audio66051.class);
			trackInfo(screen, RADIO);
			Dialog dialog = awaitInfo();
			// The title is the station name, a blank line, then the song line.
			assertEquals("Local radio" + NL + NL + "Artist - Song, Live", field(dialog, R.id.title_text));
			assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
					+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
			assertNull(field(dialog, R.id.artist_text));
		}
	}

	@Test
	public void failedStreamShowsItsOwnInfoAndIsNotFetchedAgain() throws Exception {
		// No server answers; then one answers with a page that does not hold the status
		for (String page : new String[]{null, "<html><body>no status here</body></html>"}) {
			// A null page means no server is started, so the lookup's connection fails.
			LocalServer server = page == null ? null : new LocalServer().serve("/7.html", "text/html", page);
			Activity screen = open(Audio66051.class);
			trackInfo(screen, RADIO);
			Dialog dialog = awaitInfo();
			// The server is closed only after the dialog shows, so the lookup has already read
			// from it.
			if (server != null) server.close();
			assertEquals("Local radio", field(dialog, R.id.title_text));
			assertNull(field(dialog, R.id.shoutcast_text));
			assertEquals("A live stream served on this machine.", field(dialog, R.id.description_text));
			// After the failure the wait dialog is closed, not left on screen.
			assertFalse(waitDialog().isShowing());
			dialog.dismiss();

			// This server would now return a valid status. The title still lacks a song line,
			// which shows that the failed result was kept and nothing was fetched.
			try (LocalServer good = new LocalServer().serve("/7.html", "text/html", "<html><body>1,1,1,1,1,1,Song</body></html>")) {
				// Shown at once, with no lookup
				trackInfo(screen, RADIO);
				// A single idle is enough here: the same dialog shows again without waiting on a
				// background lookup.
				Host.idle();
				assertTrue(dialog.isShowing());
				assertEquals("Local radio", field(dialog, R.id.title_text));
			}
		}
	}

	@Test
	public void cancelStopsTheLookupAndRotationKeepsIt() throws Exception {
		List<Runnable> lookups = new ArrayList<>();
		// AsyncTask bodies are collected instead of run, so the test decides when the lookup
		// happens.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		tag("Audio66051/tone_low.wav", "Low", "Band", null, null);
		ActivityController<Audio66051> controller = Robolectric.buildActivity(Audio66051.class).setup();
		trackInfo(controller.get(), 0);
		// The screen's task is read directly so its cancellation can be checked after the dialog
		// is cancelled.
		MetadataTask task = controller.get().metadataTask;
		waitDialog().cancel();
		Host.idle();
		assertTrue(task.isCancelled());
		// The held lookup runs after the cancel, yet the latest dialog is still the hidden
		// ProgressDialog, so no info dialog appeared.
		run(lookups);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A rotation while the lookup runs: the new screen starts it again
		trackInfo(controller.get(), 0);
		task = controller.get().metadataTask;
		// recreate stands in for a rotation. The new screen holds a different task and shows its
		// own wait dialog.
		controller.recreate();
		Host.idle();
		assertNotSame(task, controller.get().metadataTask);
		assertTrue(waitDialog().isShowing());
		run(lookups);
		Dialog dialog = awaitInfo();
		// The result lands on the new screen, not the destroyed one.
		assertSame(controller.get(), dialog.getOwnerActivity());
		assertEquals("Low", field(dialog, R.id.title_text));

		// A rotation while the dialog shows: it shows again with the same fields
		controller.recreate();
		Host.idle();
		// The newest dialog is the one shown again for the recreated screen.
		Dialog again = ShadowDialog.getLatestDialog();
		assertSame(controller.get(), again.getOwnerActivity());
		assertTrue(again.isShowing());
		assertEquals("Low", field(again, R.id.title_text));
		assertEquals("Band", field(again, R.id.artist_text));
		assertNull(field(again, R.id.album_text));
	}

	@Test
	public void rotationWhileTheFeedListLoadsKeepsTheAssetLookup() throws Exception {
		List<Runnable> lookups = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		tag("Audio66052/intro.wav", "Intro", "Host", null, null);
		ActivityController<Audio66052> controller = Host.start(Audio66052.class, PlaylistManagerTest.FEED);
		trackInfo(controller.get(), 0);
		// The new screen's list is loaded by the manager, which has not answered yet
		controller.recreate();
		Host.idle();
		// This runs every queued body in order, including any that the recreated screen queued.
		run(lookups);
		Dialog dialog = awaitInfo();
		assertSame(controller.get(), dialog.getOwnerActivity());
		assertEquals("Intro", field(dialog, R.id.title_text));
		assertEquals("Host", field(dialog, R.id.artist_text));
	}

	/**
	 * Builds a DataSource from the asset's descriptor, offset and length; with the transform from
	 * setUp this keys it as the app's retriever will see it. Null values are skipped so that key
	 * stays absent.
	 */
	private static void tag(String asset, String title, String artist, String album, String year) throws Exception {
		DataSource source;
		// The descriptor is closed here; only the DataSource built from it is kept.
		try (AssetFileDescriptor afd = Host.app().getAssets().openFd(asset)) {
			source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
		String[] values = {title, artist, album, year};
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
		}
	}

	private static Activity open(Class<? extends Activity> screen) throws Exception {
		// Services run after setup, so the screen's service work has finished before a row is
		// tapped.
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		Host.runServices();
		return activity;
	}

	private static void trackInfo(Activity screen, int row) {
		// Builds a context item for the row with the Track info string and asserts that the screen
		// reports it handled.
		assertTrue(screen.onContextItemSelected(Host.contextItem(screen, row, R.string.audio_context_menu_track_info)));
	}

	/**
	 * Taking from the front in a loop runs tasks first in, first out, including any added while
	 * others run.
	 */
	private static void run(List<Runnable> lookups) {
		while (!lookups.isEmpty()) lookups.remove(0).run();
	}

	/**
	 * Searches from the newest shown dialog back, returning the latest ProgressDialog; it throws
	 * when none was ever shown.
	 */
	private static Dialog waitDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof ProgressDialog) return shown.get(i);
		}
		throw new AssertionError("no wait dialog");
	}

	/** Idles the main looper until the track-info dialog shows (the lookup runs in the background: up to 5 s). */
	private static Dialog awaitInfo() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			Host.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a showing support AlertDialog counts, so the platform ProgressDialog shown
			// during the lookup is never returned.
			if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) return dialog;
			Thread.sleep(10);
		}
		throw new AssertionError("no track info dialog");
	}

	/** The text of a dialog field, null when its section is hidden. */
	private static String field(Dialog dialog, int id) {
		TextView text = (TextView) dialog.findViewById(id);
		// Both GONE and INVISIBLE count as hidden; the cast assumes every id passed in names a
		// TextView.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}
}
