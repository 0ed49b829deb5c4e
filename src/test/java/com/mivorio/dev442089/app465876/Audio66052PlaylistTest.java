/*
 * Starts the Audio66052 screen under Robolectric with the cache and audio services bound and
 * checks the playlist manager's local broadcasts. It also checks the saved playlist file and the
 * recycler's row count. After each screen step, Host.runServices lets the queued service work
 * finish before the assertions. summary turns the recorded broadcasts into strings of the form
 * "ACTION STATUS", which keeps the expected order easy to read. The feed is served by LocalServer
 * only inside the try blocks, and outside them the missing server drives the failure paths.
 */
package com.mivorio.dev442089.app465876;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast screen's playlist: expanded and saved on the first start, loaded on the next, and
 * expanded again by the Refresh item; a feed that cannot be read fails the expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio66052PlaylistTest {
	/**
	 * Name of the file the manager saves the playlist under in the app's private files, and the
	 * tests check both that it exists and what bytes it holds.
	 */
	private static final String SAVED = "Audio66052_playlist.json";
	/**
	 * Prefix that every recorded action shares; summary strips it off.
	 */
	private static final String BROADCAST = "com.mivorio.dev442089.app465876.Audio66052.PlaylistManager.broadcast.";

	@Before
	public void setUp() {
		Host.reset();
		Host.bind(AudioCacheService.class);
		Host.bindAudio();
	}

	@Test
	public void firstStartExpandsAndSavesThenNextStartLoadsTheSavedList() throws Exception {
		// with the feed's server down the first start fails the expansion and saves nothing
		List<Intent> seen = record();
		// setup() takes the activity through create, start and resume, so the screen asks for its
		// playlist here.
		ActivityController<Audio66052> down = Robolectric.buildActivity(Audio66052.class).setup();
		Host.runServices();
		// NOT_FOUND because nothing is saved yet; expanding the feed then fails because no server
		// answers.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_EXPANDING]", summary(seen));
		assertFalse(Host.app().getFileStreamPath(SAVED).exists());
		// Running services after the teardown lets any work it queued finish before the next
		// screen starts.
		down.pause().stop().destroy();
		Host.runServices();

		try (LocalServer server = new LocalServer().serve("/podcast.xml", "application/rss+xml", PlaylistManagerTest.FEED)) {
			seen = record();
			ActivityController<Audio66052> first = Robolectric.buildActivity(Audio66052.class).setup();
			Host.runServices();
			// With the feed served, the first start expands it and then saves it, and the file is
			// read on the next start.
			assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", summary(seen));
			assertEquals(3, rows(first.get()));
			first.pause().stop().destroy();
			Host.runServices();

			seen = record();
			ActivityController<Audio66052> next = Robolectric.buildActivity(Audio66052.class).setup();
			Host.runServices();
			// a saved list is LOADED only when FRESH; the screen then saves it back
			assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", summary(seen));
			assertEquals(3, rows(next.get()));
		}
	}

	@Test
	public void refreshShowsItsSpinnerUntilExpandedOrFailed() throws Exception {
		Audio66052 screen = Host.start(Audio66052.class, PlaylistManagerTest.FEED).get();
		// Selecting Refresh expands this item's action view, the spinner, until the expansion ends
		// one way or the other.
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

		// with the feed's server down the expansion fails: the rows and the saved list stay
		byte[] saved = Files.readAllBytes(Host.app().getFileStreamPath(SAVED).toPath());
		List<Intent> seen = record();
		screen.onOptionsItemSelected(refresh);
		// The spinner is shown at once, before any service work has run.
		assertTrue(refresh.isActionViewExpanded());
		Host.runServices();
		assertEquals("[ERROR ERROR_EXPANDING]", summary(seen));
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(3, rows(screen));
		assertArrayEquals(saved, Files.readAllBytes(Host.app().getFileStreamPath(SAVED).toPath()));

		// Adds a third episode before the channel closes, so a successful refresh should raise the
		// row count from 3 to 4.
		String newer = PlaylistManagerTest.FEED.replace("</channel>", "<item><title>Episode 3</title>"
				+ "<enclosure url=\"http://localhost:8765/ep3.wav\" type=\"audio/wav\"/></item></channel>");
		try (LocalServer server = new LocalServer().serve("/podcast.xml", "application/rss+xml", newer)) {
			seen = record();
			screen.onOptionsItemSelected(refresh);
			assertTrue(refresh.isActionViewExpanded());
			Host.runServices();
			assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", summary(seen));
			assertFalse(refresh.isActionViewExpanded());
			assertEquals(4, rows(screen));

			seen = record();
			screen.onOptionsItemSelected(refresh);
			assertTrue(refresh.isActionViewExpanded());
			// another client drops the manager's playlist before the EXPAND runs
			Audio66052_PlaylistManager.setCurrentPlaylist(null);
			Host.runServices();
			// With no playlist left to expand the job reports ERROR_EXPANDING, and the spinner
			// still closes.
			assertEquals("[ERROR ERROR_EXPANDING]", summary(seen));
			assertFalse(refresh.isActionViewExpanded());
		}
	}

	/**
	 * Records the manager's five broadcast actions, and each assignment to seen starts a new
	 * record, so a summary shows only broadcasts sent after that call.
	 */
	private static List<Intent> record() {
		return Host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
				BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
	}

	/**
	 * An ERROR broadcast with STATUS "ERROR_EXPANDING" gives "ERROR ERROR_EXPANDING", and a
	 * broadcast without STATUS gives just the action; the list prints as "[A, B]".
	 */
	private static String summary(List<Intent> broadcasts) {
		List<String> out = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			String status = broadcast.getStringExtra(PlaylistManagerTest.EXTRA + "STATUS");
			out.add(broadcast.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
		}
		return out.toString();
	}

	/**
	 * Counts the adapter's items, not the row views laid out on screen.
	 */
	private static int rows(Audio66052 screen) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}
}
