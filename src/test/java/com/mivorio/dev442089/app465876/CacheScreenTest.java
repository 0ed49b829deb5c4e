/*
 * Uses the podcast screen's row context menu to drive real AudioService and AudioCacheService
 * instances bound through Host. A LocalServer serves a one-item feed and its WAV episode. setUp
 * binds both services before it builds the screen, runs the queued service work and checks that
 * the episode sits at ROW. Tests pick entries by title string: entry gives null when a row's menu
 * lacks a title, and select asserts that the entry exists and is handled, then runs services.
 * ShadowMediaPlayer media info decides which data sources can play. tearDown destroys the screen
 * and both services, closes the server and drops the registered cache map.
 */
package com.mivorio.dev442089.app465876;

import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast screen's cache and playback entries of a row's context menu (groups 11 to 19) and its
 * cache sync, with the feed and its episode served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
	/**
	 * Used both as the episode's URL and as its cache key.
	 */
	static final String EPISODE = LocalServer.BASE + "/ep1.wav";
	/**
	 * A feed with one item, which the screen shows after its intro asset, at ROW.
	 */
	static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local</title>"
			+ "<item><title>One</title><enclosure url=\"" + EPISODE + "\" type=\"audio/wav\"/></item></channel></rss>";
	// The episode's row, after the intro asset
	static final int ROW = 1;

	private LocalServer server;
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Audio66052> screen;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new LocalServer().serve("/podcast.xml", "application/rss+xml", FEED)
				.serve("/ep1.wav", "audio/wav", CacheTest.WAV);
		cache = Host.bind(AudioCacheService.class);
		audio = Host.bindAudio();
		screen = Robolectric.buildActivity(Audio66052.class).setup();
		Host.runServices();
		// Guards ROW, since every test addresses the episode as row 1.
		assertEquals(EPISODE, audio.getPlaylist().getUri(ROW));
	}

	@After
	public void tearDown() {
		screen.pause().stop().destroy();
		cache.onDestroy();
		audio.onDestroy();
		server.close();
		// Drops the in-memory map registered for the default cache file, so the next test's
		// service starts with an empty cache.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	private MenuItem entry(int row, int title) {
		return Host.contextItem(screen.get(), row, title);
	}

	private void select(int title) throws Exception {
		MenuItem item = entry(ROW, title);
		assertNotNull(item);
		// onContextItemSelected returns true when the screen handled the entry, and running
		// services afterwards lets the job the entry started finish.
		assertTrue(screen.get().onContextItemSelected(item));
		Host.runServices();
	}

	private File cachedFile() {
		// The cache's path for the episode, whether or not a file is there yet.
		return new File(cache.getCachedPath(EPISODE));
	}

	@Test
	public void playFromCacheDownloadsThenPlaysAndPlayingRowOffersPauseStopAndSeek() throws Exception {
		// Only the downloaded file can be played
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(cachedFile().getPath()))
				? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
		assertNull(entry(ROW, R.string.button_pause));
		// Afterwards the cached file exists and nothing is streaming, so the playback comes from
		// the downloaded copy.
		select(R.string.audio_context_menu_download_and_play);
		assertTrue(cachedFile().exists());
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals(EPISODE, audio.getCurrentItem().uri);
		assertFalse(audio.isStreaming());

		// The other row offers play only; the playing row pause, stop and seek to beginning
		assertNotNull(entry(0, R.string.button_play));
		// Stop is offered only on the row that is playing.
		assertNull(entry(0, R.string.menu_stop));
		assertNull(entry(ROW, R.string.button_play));
		select(R.string.button_pause);
		assertTrue(audio.isPaused());
		assertTrue(audio.getPosition() > 0);
		select(R.string.audio_context_menu_seek_to_beginning);
		assertEquals(0, audio.getPosition());
		select(R.string.audio_context_menu_resume);
		assertTrue(audio.isPlaying());
		select(R.string.menu_stop);
		assertTrue(audio.isStopped());
	}

	@Test
	public void downloadPinsAndRemoveFromPinnedClearsPin() throws Exception {
		// The intro asset offers no cache entries, nor does the episode before it is cached
		assertNull(entry(0, R.string.audio_context_menu_download));
		assertNull(entry(0, R.string.audio_context_menu_download_and_play));
		assertNull(entry(ROW, R.string.audio_context_menu_remove_from_pinned));
		assertNull(entry(ROW, R.string.audio_context_menu_delete_from_cache));
		select(R.string.audio_context_menu_download);
		assertTrue(cachedFile().exists());
		assertTrue(cache.isInCache(EPISODE));
		select(R.string.audio_context_menu_remove_from_pinned);
		assertFalse(cache.isInCache(EPISODE));
	}

	@Test
	public void deleteFromCacheRemovesFile() throws Exception {
		select(R.string.audio_context_menu_download);
		final File file = cachedFile();
		select(R.string.audio_context_menu_delete_from_cache);
		// The delete finishes later, so the test polls the cache until the episode has left it.
		CacheTest.await(() -> !cache.isInCache(EPISODE));
		assertFalse(file.exists());
	}

	@Test
	public void cachedEpisodePlaysFromItsFileAtItsStoredPositionAndPauseStoresIt() throws Exception {
		select(R.string.audio_context_menu_download);
		// Gives the cached file a length of 10000 ms, and closing the server next means playback
		// can succeed only from that file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedFile().getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		server.close();
		// A stored position of 2000 ms, where playback must start.
		cache.setItemProgress(EPISODE, 2000);
		select(R.string.button_play);
		assertTrue(audio.isPlaying());
		assertFalse(audio.isStreaming());
		assertTrue(audio.getPosition() >= 2000);
		// Moving the main looper's clock on by 1000 ms moves the shadow player's position to at
		// least 3000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		select(R.string.button_pause);
		int paused = audio.getPosition();
		assertTrue(paused >= 3000);
		// Pausing writes the position into the cache item and marks it PAUSED.
		assertEquals(paused, cache.getCacheItem(EPISODE).progress);
		assertEquals(CacheItem.Status.PAUSED, cache.getCacheItem(EPISODE).status);
	}

	@Test
	public void seekToBeginResetsStoredPosition() throws Exception {
		select(R.string.audio_context_menu_download);
		// A non-zero stored position, so the test can see that seeking to the beginning sets it
		// back to 0.
		cache.setItemProgress(EPISODE, 5000);
		select(R.string.audio_context_menu_seek_to_beginning);
		assertEquals(0, cache.getCacheItem(EPISODE).progress);
	}

	@Test
	public void syncUnpinsItemWhoseFileIsGone() throws Exception {
		select(R.string.audio_context_menu_download);
		// The item is still pinned, but its file is gone.
		assertTrue(cachedFile().delete());
		// Back on the screen, the cache connection runs CacheSyncTask
		screen.pause().stop().restart().resume();
		CacheTest.await(() -> !cache.isInCache(EPISODE));
	}
}
