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
 * Issue 5: the context menu's Track info, from the menu entry to the dialog's fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class TrackInfoTest {
	private static final String NL = System.getProperty("line.separator");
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
		tag("Audio66051/tone_low.wav", "Low", "Band", "Album", "1999");
		Activity a = open(Audio66051.class);
		trackInfo(a, 0);
		Dialog d = awaitInfo();
		assertEquals("Low", field(d, R.id.title_text));
		assertEquals("Band", field(d, R.id.artist_text));
		assertEquals("Album", field(d, R.id.album_text));
		assertEquals("1999", field(d, R.id.year_text));
		assertNull(field(d, R.id.shoutcast_text));
		assertEquals(View.GONE, d.findViewById(R.id.shoutcast_heading).getVisibility());
		d.dismiss();

		// No tags: the track's own title and description
		trackInfo(a, 2);
		d = awaitInfo();
		assertEquals("Silence", field(d, R.id.title_text));
		assertNull(field(d, R.id.artist_text));
		assertNull(field(d, R.id.year_text));
		assertEquals("One second of silence.", field(d, R.id.description_text));

		tag("Audio66052/intro.wav", null, "Host", null, "2001");
		a = Host.start(Audio66052.class, PlaylistManagerTest.FEED).get();
		trackInfo(a, 0);
		d = awaitInfo();
		assertEquals("Introduction", field(d, R.id.title_text));
		assertEquals("Host", field(d, R.id.artist_text));
		assertNull(field(d, R.id.album_text));
		assertEquals(View.GONE, d.findViewById(R.id.album_heading).getVisibility());
		assertEquals("2001", field(d, R.id.year_text));
	}

	@Test
	public void liveStreamShowsItsStatus() throws Exception {
		try (LocalServer server = new LocalServer().serve("/7.html", "text/html",
				"<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>")) {
			Activity a = open(Audio66051.class);
			trackInfo(a, RADIO);
			Dialog d = awaitInfo();
			assertEquals("Local radio" + NL + NL + "Artist - Song, Live", field(d, R.id.title_text));
			assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
					+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", field(d, R.id.shoutcast_text));
			assertNull(field(d, R.id.artist_text));
		}
	}

	@Test
	public void failedStreamShowsItsOwnInfoAndIsNotFetchedAgain() throws Exception {
		// No server answers; then one answers with a page that does not hold the status
		for (String page : new String[]{null, "<html><body>no status here</body></html>"}) {
			LocalServer server = page == null ? null : new LocalServer().serve("/7.html", "text/html", page);
			Activity a = open(Audio66051.class);
			trackInfo(a, RADIO);
			Dialog d = awaitInfo();
			if (server != null) server.close();
			assertEquals("Local radio", field(d, R.id.title_text));
			assertNull(field(d, R.id.shoutcast_text));
			assertEquals("A live stream served on this machine.", field(d, R.id.description_text));
			assertFalse(waitDialog().isShowing());
			d.dismiss();

			try (LocalServer good = new LocalServer().serve("/7.html", "text/html", "<html><body>1,1,1,1,1,1,Song</body></html>")) {
				// Shown at once, with no lookup
				trackInfo(a, RADIO);
				Host.idle();
				assertTrue(d.isShowing());
				assertEquals("Local radio", field(d, R.id.title_text));
			}
		}
	}

	@Test
	public void cancelStopsTheLookupAndRotationKeepsIt() throws Exception {
		List<Runnable> lookups = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		tag("Audio66051/tone_low.wav", "Low", "Band", null, null);
		ActivityController<Audio66051> c = Robolectric.buildActivity(Audio66051.class).setup();
		trackInfo(c.get(), 0);
		MetadataTask task = c.get().metadataTask;
		waitDialog().cancel();
		Host.idle();
		assertTrue(task.isCancelled());
		run(lookups);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A rotation while the lookup runs: the new screen starts it again
		trackInfo(c.get(), 0);
		task = c.get().metadataTask;
		c.recreate();
		Host.idle();
		assertNotSame(task, c.get().metadataTask);
		assertTrue(waitDialog().isShowing());
		run(lookups);
		Dialog d = awaitInfo();
		assertSame(c.get(), d.getOwnerActivity());
		assertEquals("Low", field(d, R.id.title_text));

		// A rotation while the dialog shows: it shows again with the same fields
		c.recreate();
		Host.idle();
		Dialog again = ShadowDialog.getLatestDialog();
		assertSame(c.get(), again.getOwnerActivity());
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
		ActivityController<Audio66052> c = Host.start(Audio66052.class, PlaylistManagerTest.FEED);
		trackInfo(c.get(), 0);
		// The new screen's list is loaded by the manager, which has not answered yet
		c.recreate();
		Host.idle();
		run(lookups);
		Dialog d = awaitInfo();
		assertSame(c.get(), d.getOwnerActivity());
		assertEquals("Intro", field(d, R.id.title_text));
		assertEquals("Host", field(d, R.id.artist_text));
	}

	private static void tag(String asset, String title, String artist, String album, String year) throws Exception {
		DataSource source;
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
		Activity a = Robolectric.buildActivity(screen).setup().get();
		Host.runServices();
		return a;
	}

	private static void trackInfo(Activity a, int row) {
		assertTrue(a.onContextItemSelected(Host.contextItem(a, row, R.string.audio_context_menu_track_info)));
	}

	private static void run(List<Runnable> lookups) {
		while (!lookups.isEmpty()) lookups.remove(0).run();
	}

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
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) return d;
			Thread.sleep(10);
		}
		throw new AssertionError("no track info dialog");
	}

	/** The text of a dialog field, null when its section is hidden. */
	private static String field(Dialog d, int id) {
		TextView v = (TextView) d.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}
}
