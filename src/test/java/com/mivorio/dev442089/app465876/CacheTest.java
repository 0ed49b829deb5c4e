/*
 * Exercises AudioCacheService and FileDownloader under Robolectric, through start intents or
 * direct calls. Files come from LocalServer or a JDK HttpServer. recorder keeps the action of
 * every local broadcast from both services in seen, in the order they arrive, so tests check the
 * last action or the first one after a mark. Services made by service() are destroyed in tearDown,
 * and both cache file names are unregistered so no map carries over to the next test. await polls
 * for work finished on other threads, idling Host between polls.
 */
package com.mivorio.dev442089.app465876;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.mivorio.dev442089.app465876.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache service's jobs, driven by start intents: download, delete, save/load/merge, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Both the URL the server answers and the cache key for the track.
	 */
	static final String TRACK = LocalServer.BASE + "/track.wav";
	/**
	 * The bytes served as audio/wav, which the downloaded file must match byte for byte.
	 */
	static final byte[] WAV = "RIFF\0\0\0\0WAVEfmt tone".getBytes();
	private static final String DOWNLOADER_BROADCAST = "com.mivorio.dev442089.app465876.FileDownloader.broadcast.";
	/**
	 * Two cache file names; OTHER's map is merged into the map loaded from FILE.
	 */
	private static final String FILE = "audio_cache.dat", OTHER = "Audio66052_cache.dat";

	private final Context app = Host.app();
	private final List<String> seen = new ArrayList<>();
	private final List<AudioCacheService> services = new ArrayList<>();
	/**
	 * Keeps only the action strings, and no extras.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			seen.add(intent.getAction());
		}
	};

	@Before
	public void setUp() {
		Host.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR,
				BROADCAST_DELETED, BROADCAST_SAVED, BROADCAST_LOADED, DOWNLOADER_BROADCAST + "DOWNLOADED", DOWNLOADER_BROADCAST + "CANCELLED", DOWNLOADER_BROADCAST + "ERROR"}) {
			filter.addAction(action);
		}
		// A broadcast that carries categories matches only a filter that lists each of them, so
		// this lets through broadcasts sent with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Destroys each bound service so its work and state end with the test.
		for (AudioCacheService service : services) service.onDestroy();
		AudioCacheService.registerCacheMap(FILE, null);
		AudioCacheService.registerCacheMap(OTHER, null);
	}

	private AudioCacheService service() {
		AudioCacheService service = Host.bind(AudioCacheService.class);
		services.add(service);
		return service;
	}

	/**
	 * Passes the key and file name as extras; either may be null. It runs services so the job has
	 * finished when it returns.
	 */
	private void start(String action, String key, String filename) throws Exception {
		app.startService(new Intent(action, null, app, AudioCacheService.class)
				.putExtra(EXTRA_FROM_URI, key).putExtra(EXTRA_FILENAME, filename));
		Host.runServices();
	}

	/**
	 * Polls every 10 ms for up to 5000 ms and fails with "timed out"; Host.idle runs pending
	 * main-thread work between polls.
	 */
	static void await(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Host.idle();
		}
	}

	@Test
	public void downloadCachesTrackOnceAndRefusesHtml() throws Exception {
		AudioCacheService service = service();
		try (LocalServer server = new LocalServer().serve("/track.wav", "audio/wav", WAV).serve("/page.wav", "text/html", "<html/>")) {
			// The download is expected to start this activity when it completes, and the test
			// checks for it below.
			PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
			app.startService(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, TRACK)
					.putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
			Host.runServices();
			File file = new File(service.getCachedPath(TRACK));
			// The cached file lies directly in the cache folder.
			assertEquals(new File(service.getCachePath()), file.getParentFile());
			assertArrayEquals(WAV, Files.readAllBytes(file.toPath()));
			assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(TRACK).status);
			assertTrue(service.isInCache(TRACK));
			assertTrue(seen.contains(BROADCAST_DOWNLOADED));
			assertEquals("test.AUTOPLAY", shadowOf(Host.app()).getNextStartedActivity().getAction());

			// A second download of the same key is not fetched again and answers ALREADY_IN_CACHE.
			start(ACTION_DOWNLOAD, TRACK, null);
			assertEquals(BROADCAST_ALREADY_IN_CACHE, seen.get(seen.size() - 1));
			// Nothing is downloading, so no "downloading" notification is left standing
			assertTrue(shadowOf(service).isForegroundStopped());

			String page = LocalServer.BASE + "/page.wav";
			// Named .wav but served as text/html, it is refused: the status is ERROR and no file
			// is kept.
			start(ACTION_DOWNLOAD, page, null);
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
			assertEquals(BROADCAST_ERROR, seen.get(seen.size() - 1));
			assertFalse(new File(service.getCachedPath(page)).exists());
		}
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		AudioCacheService service = service();
		try (LocalServer server = new LocalServer().serve("/track.wav", "audio/wav", WAV)) {
			start(ACTION_DOWNLOAD, TRACK, null);
		}
		final File file = new File(service.getCachedPath(TRACK));
		assertTrue(file.exists());
		start(ACTION_DELETE, TRACK, null);
		// Deleting finishes on another thread, so the test waits for DELETED before it checks the
		// file.
		await(() -> seen.contains(BROADCAST_DELETED));
		assertFalse(file.exists());
		assertFalse(service.isInCache(TRACK));
	}

	@Test
	public void savedCacheLoadsIntoNewServiceAndMergesOtherFile() throws Exception {
		AudioCacheService first = service();
		// Running services lets the work that selecting a file started finish before any items are
		// set.
		first.setCurrentFile(FILE);
		Host.runServices();
		first.setItemFlag(TRACK, true);
		// The flag and progress 42 are what the second service must show after it loads the file.
		first.setItemProgress(TRACK, 42);
		start(ACTION_SAVE_CACHE, null, FILE);
		assertTrue(seen.contains(BROADCAST_SAVED));
		assertTrue(app.getFileStreamPath(FILE).exists());
		first.onDestroy();
		services.remove(first);
		// A new process knows no maps
		AudioCacheService.registerCacheMap(FILE, null);

		AudioCacheService second = service();
		start(ACTION_LOAD_CACHE, null, FILE);
		// The file is selected after the load, and its items then answer the checks below.
		second.setCurrentFile(FILE);
		assertTrue(second.isInCache(TRACK));
		assertEquals(42, second.getCacheItem(TRACK).progress);

		String other = LocalServer.BASE + "/other.wav";
		// A separate map saved under OTHER, with one item at progress 7.
		AudioCacheMap otherMap = new AudioCacheMap(10, null);
		otherMap.setProgress(other, 7);
		otherMap.save(app.getFileStreamPath(OTHER));
		// The merge adds the other item and keeps TRACK at 42; the OTHER file is removed
		// afterwards, which is why the test waits for it to go.
		second.loadAndMerge(OTHER);
		Host.runServices();
		assertEquals(7, second.getCacheItem(other).progress);
		assertEquals(42, second.getCacheItem(TRACK).progress);
		await(() -> !app.getFileStreamPath(OTHER).exists());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		// requested opens once half the body has been sent; release holds back the rest, so the
		// download stays running.
		final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/slow.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// The response announces 200 bytes but sends only 100 until release opens.
			exchange.sendResponseHeaders(200, 200);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[100]);
				out.flush();
				requested.countDown();
				release.await(5, TimeUnit.SECONDS);
				out.write(new byte[100]);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		try {
			String key = "http://localhost:" + server.getAddress().getPort() + "/slow.wav";
			AudioCacheService service = service();
			service.downloadDefault(key);
			// FileDownloader runs its download on its own worker thread, as on the device
			FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
			// Each intent the cache service started is passed to the downloader by hand, with
			// start ids 1, 2 and 3 in order.
			downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 1);
			assertTrue(requested.await(5, TimeUnit.SECONDS));
			// The query makes this a separate key, a second download queued behind the first.
			String next = key + "?next";
			service.downloadDefault(next);
			downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);

			service.cancelDownload(key);
			downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 3);
			// Only the running download stops: the service keeps the one queued behind it
			assertFalse(shadowOf(downloader).isStoppedBySelf());
			Host.idle();
			// Takes the count before releasing the server, so the first broadcast after it can be
			// checked.
			final int mark = seen.size();
			release.countDown();
			await(() -> seen.size() > mark);
			assertEquals(DOWNLOADER_BROADCAST + "CANCELLED", seen.get(mark));
			assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(key).status);
			// Neither the final file nor the temporary one remains after the cancel.
			assertFalse(new File(service.getCachedPath(key)).exists());
			assertFalse(new File(service.getTempPath(key)).exists());
			// The queued download still runs after the cancel and completes.
			await(() -> seen.contains(DOWNLOADER_BROADCAST + "DOWNLOADED"));
			assertTrue(new File(service.getCachedPath(next)).exists());
			downloader.onDestroy();
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cancelWithoutExtrasAndRequestWithoutExtrasCrashNothing() throws Exception {
		// A CANCEL with no extras and a request with no action or extras; the only thing expected
		// is an ERROR broadcast.
		Intent cancel = new Intent("com.mivorio.dev442089.app465876.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		Robolectric.buildService(FileDownloader.class).create().get().onStartCommand(cancel, 0, 1);
		app.startService(new Intent(app, FileDownloader.class));
		Host.runServices();
		assertEquals(DOWNLOADER_BROADCAST + "ERROR", seen.get(seen.size() - 1));
	}

	@Test
	public void cancelAfterDownloadLeavesItDownloaded() throws Exception {
		AudioCacheService service = service();
		try (LocalServer server = new LocalServer().serve("/track.wav", "audio/wav", WAV)) {
			service.downloadDefault(TRACK);
			// Both calls are queued before any service work runs, and the download still ends as
			// DOWNLOADED with no error broadcast.
			service.cancelDownload(TRACK);
			Host.runServices();
		}
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(TRACK).status);
		assertFalse(seen.contains(DOWNLOADER_BROADCAST + "ERROR"));
	}

	@Test
	public void failedDownloadOfFileSwitchedAwayLeavesForeground() throws Exception {
		AudioCacheService service = service();
		service.setCurrentFile(FILE);
		Host.runServices();
		// The path does not exist on the server, and the current file changes before the failure
		// is reported, yet the service must still leave the foreground.
		service.downloadDefault(LocalServer.BASE + "/missing.wav");
		service.setCurrentFile(OTHER);
		Host.runServices();
		assertTrue(seen.contains(DOWNLOADER_BROADCAST + "ERROR"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
