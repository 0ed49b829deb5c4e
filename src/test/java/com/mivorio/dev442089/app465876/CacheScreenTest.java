package com.mivorio.dev442089.app465876;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.*;

/**
 * The podcast screen's cache items (context menu groups 11 to 19) and its cache sync, with the feed
 * and its episode served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
	static final String EPISODE = LocalServer.BASE + "/ep1.wav";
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
		audio = Host.bindAudio();
		cache = Host.bind(AudioCacheService.class);
		screen = Robolectric.buildActivity(Audio66052.class).setup();
		Host.runServices();
		assertEquals(EPISODE, audio.getPlaylist().getUri(ROW));
	}

	@After
	public void tearDown() {
		screen.pause().stop().destroy();
		cache.onDestroy();
		audio.onDestroy();
		server.close();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	private void select(int group) throws Exception {
		RoboMenuItem item = new RoboMenuItem(ROW);
		item.setGroupId(group);
		assertTrue(screen.get().onContextItemSelected(item));
		Host.runServices();
	}

	private File cachedFile() {
		return new File(cache.getCachedPath(EPISODE));
	}

	@Test
	public void playFromCacheDownloadsThenPlays() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(1000, 0));
		select(11);
		assertTrue(cachedFile().exists());
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals(EPISODE, audio.getCurrentItem().uri);
	}

	@Test
	public void pinDownloadsAndGroup13ClearsPin() throws Exception {
		select(12);
		assertTrue(cachedFile().exists());
		assertTrue(cache.isInCache(EPISODE));
		select(13);
		assertFalse(cache.isInCache(EPISODE));
	}

	@Test
	public void deleteFromCacheRemovesFile() throws Exception {
		select(12);
		final File file = cachedFile();
		select(19);
		CacheTest.await(() -> !cache.isInCache(EPISODE));
		assertFalse(file.exists());
	}

	@Test
	public void seekToBeginResetsStoredPosition() throws Exception {
		cache.setItemProgress(EPISODE, 5000);
		select(18);
		assertEquals(0, cache.getCacheItem(EPISODE).progress);
	}

	@Test
	public void syncUnpinsItemWhoseFileIsGone() throws Exception {
		select(12);
		assertTrue(cachedFile().delete());
		// Back on the screen, the cache connection runs CacheSyncTask
		screen.pause().stop().restart().resume();
		CacheTest.await(() -> !cache.isInCache(EPISODE));
	}
}
