/*
 * Runs the same load, expand, save and cancel tests against each of the six playlist manager
 * services, one parameterized run per class. Each test builds intents whose action starts with the
 * prefix read from the class's static getActionPrefix, starts them as the screens do, and records
 * the manager's local broadcasts through Host.record. summary turns those broadcasts into short
 * strings such as "ERROR ERROR_EXPANDING p1" for comparison. setUp clears the manager's static
 * Playlist fields, so a playlist made current by one test never reaches the next. Playlist files
 * are written and read back through Playlist.PlaylistLoader, and expansion tests serve FEED on
 * localhost so the feed's episodes can be fetched.
 */
package com.mivorio.dev442089.app465876;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * LOAD, EXPAND, SAVE and CANCEL on each of the six playlist managers, started by intent as the
 * screens start them; what they report is read from their local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Key prefix shared by request extras and broadcast extras; for example, summary reads STATUS
	 * as EXTRA + "STATUS".
	 */
	static final String EXTRA = "com.mivorio.dev442089.app465876.PlaylistManager.extra.";
	/**
	 * RSS with two items whose enclosures point at localhost:8765; after expansion they follow the
	 * resource tracks as list indices 1 and 2.
	 */
	static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local</title>"
			+ "<item><title>Episode 1</title><description>First</description>"
			+ "<enclosure url=\"http://localhost:8765/ep1.wav\" type=\"audio/wav\" length=\"1\"/></item>"
			+ "<item><title>Episode 2</title><description>Second</description>"
			+ "<enclosure url=\"http://localhost:8765/ep2.wav\" type=\"audio/wav\" length=\"1\"/></item>"
			+ "</channel></rss>";

	/**
	 * The "{0}" label names each run by the manager's simple class name, the first element of each
	 * row built below.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		List<Object[]> list = new ArrayList<>();
		for (Class<?> managerClass : Arrays.asList(Audio66048_PlaylistManager.class, Audio66050_PlaylistManager.class,
				Audio66051_PlaylistManager.class, Audio66052_PlaylistManager.class,
				Audio66053_PlaylistManager.class, Audio66054_PlaylistManager.class)) {
			// The row order, name then class, must match the constructor's parameters.
			list.add(new Object[]{managerClass.getSimpleName(), managerClass});
		}
		return list;
	}

	private final Class<? extends IntentService> manager;
	private String prefix;

	/**
	 * name only labels the run and is not kept.
	 */
	public PlaylistManagerTest(String name, Class<? extends IntentService> manager) {
		this.manager = manager;
	}

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// The method is invoked with a null receiver, so it must be static on every manager class.
		prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
		// the current playlist is static: no earlier test's playlist is current
		for (Field field : manager.getDeclaredFields()) {
			if (field.getType() == Playlist.class) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
	}

	@Test
	public void loadReportsFreshStaleMissingAndNoName() throws Exception {
		// Age 0 keeps the loader's own timestamp. The two-hour age exceeds the one-hour
		// MAX_AGE_MILLISECS that load() sends, so old.json is reported STALE.
		save("fresh.json", 0);
		save("old.json", 2 * DateUtils.HOUR_IN_MILLIS);
		assertEquals("[PLAYLIST_LOADED p1]", run(load("fresh.json")));
		// The status is kept in shared preferences named after the prefix minus its last
		// character.
		assertEquals("FRESH", Host.app().getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
				.getString("STATUS", null));
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(load("old.json")));
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(load("missing.json")));
		// An empty filename is reported as a loading error, not as NOT_FOUND.
		assertEquals("[ERROR ERROR_LOADING]", run(load("")));
	}

	@Test
	public void expandTurnsTheFeedIntoEpisodesAndSavesOrFailsWithoutTheFeed() throws Exception {
		// Expansion acts on the current playlist, whose id p1 appears in both success and failure
		// broadcasts.
		loadCurrent();
		try (LocalServer server = new LocalServer().serve("/podcast.xml", "application/rss+xml", FEED)) {
			// SAVE_AFTER_EXPANDING is true in expand(), so one EXPAND run broadcasts both the
			// expansion and the save.
			assertEquals("[PLAYLIST_EXPANDED p1, PLAYLIST_SAVED]", run(expand("expanded.json")));
		}
		// with the feed's server down the expansion fails and the saved list stays
		assertEquals("[ERROR ERROR_EXPANDING p1]", run(expand("expanded.json")));
		// The first track's title is "Introduction", not the loaded "Saved track". This shows the
		// expanded list is rebuilt from the resource arrays, followed by the feed's two episodes.
		Playlist saved = read("expanded.json");
		assertEquals("p1", saved.id);
		assertEquals("[Audio66052/intro.wav Introduction, http://localhost:8765/ep1.wav Episode 1, "
				+ "http://localhost:8765/ep2.wav Episode 2]", tracks(saved));
	}

	@Test
	public void expandHandsTheExpandedPlaylistToAPlayRequestWaitingForIt() throws Exception {
		// Gives every media source a 60000 ms duration, so the player can prepare any track it is
		// handed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Host.bind(AudioCacheService.class);
		AudioService player = Host.bindAudio();
		// The loaded p1 holds one track, so index 2, requested below, exists only after expansion.
		loadCurrent();
		// the second episode, which only the expanded list holds
		player.onStartCommand(new Intent(player.getPlayAction()).putExtra(AudioService.EXTRA_PLAYLIST_ID, "p1")
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 2), 0, 1);
		try (LocalServer server = new LocalServer().serve("/podcast.xml", "application/rss+xml", FEED)) {
			// Only the player's reaction is checked here, not what is saved.
			run(expand(""));
		}
		// The waiting play request received the expanded list and started its index 2, the feed's
		// second item.
		assertEquals("Episode 2", player.getTitle());
		// Releases the player so it does not outlive the test.
		player.onDestroy();
	}

	@Test
	public void cancelBeforeAQueuedExpansionReportsOnlyTheCancel() throws Exception {
		loadCurrent();
		List<Intent> seen = record();
		// The service is created but never started, so no worker thread exists. The CANCEL and the
		// EXPAND below run one after another on the test thread.
		IntentService service = Robolectric.buildService(manager).create().get();
		service.onStartCommand(action("CANCEL"), 0, 1);
		// onHandleIntent is not public, so it is reached by reflection.
		Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, expand("expanded.json"));
		// Delivers the broadcasts the calls queued.
		Host.idle();
		assertEquals("[ERROR CANCELLED_EXPANDING p1]", summary(seen));
	}

	@Test
	public void cancelEndsAnExpansionWaitingOnTheFeed() throws Exception {
		loadCurrent();
		List<Intent> seen = record();
		// Listens on the feed's port with a backlog of 1, standing in for the feed server. The
		// expansion's request can then be held open without an answer.
		try (ServerSocket feed = new ServerSocket(8765, 1, InetAddress.getByName("localhost"))) {
			// The timeout keeps accept from blocking forever if the worker thread never connects.
			feed.setSoTimeout(5000);
			// the system hands each intent to onStartCommand; the worker thread runs EXPAND
			ServiceController<? extends IntentService> service =
					Robolectric.buildService(manager, expand("expanded.json")).create().startCommand(0, 1);
			// Returns once the worker thread has sent its feed request, so the CANCEL below lands
			// during the fetch.
			try (Socket request = feed.accept()) {
				// the expansion now waits for the feed, which answers only after the CANCEL
				service.get().onStartCommand(action("CANCEL"), 0, 2);
				try {
					// The answer is sent only after the cancel. It may fail if the cancel already
					// closed the connection.
					request.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n" + FEED).getBytes("UTF-8"));
				} catch (IOException cutOff) {
					// the cancel closed the connection
				}
			}
			// The broadcast comes from the worker thread at an unknown time. The loop polls for up
			// to 5 s, idling the main looper every 10 ms so a queued broadcast is delivered.
			for (long end = System.currentTimeMillis() + 5000; seen.isEmpty() && System.currentTimeMillis() < end; ) {
				Thread.sleep(10);
				Host.idle();
			}
			service.destroy();
		}
		assertEquals("[ERROR CANCELLED_EXPANDING p1]", summary(seen));
		// A cancelled expansion saves nothing even though SAVE_AFTER_EXPANDING is set.
		assertFalse(Arrays.asList(Host.app().fileList()).contains("expanded.json"));
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsNone() throws Exception {
		// setUp cleared the current playlist, so SAVE has nothing to write.
		assertEquals("[ERROR ERROR_SAVING]", run(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json")));
		loadCurrent();
		assertEquals("[PLAYLIST_SAVED]", run(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json")));
		// The copy holds the single track that save() wrote for p1.
		assertEquals("[Audio66052/intro.wav Saved track]", tracks(read("copy.json")));
	}

	// --- helpers

	private Intent action(String name) {
		// An explicit intent to the manager class, with no data URI; for example, name "LOAD"
		// gives prefix + "action.LOAD".
		return new Intent(prefix + "action." + name, null, Host.app(), manager);
	}

	private Intent load(String filename) {
		// A one-hour limit on the saved file's age.
		return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.HOUR_IN_MILLIS);
	}

	private Intent expand(String filename) {
		// Every manager is given the Audio66052 resource arrays, so all six expand the same
		// tracks.
		return action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio66052_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio66052_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio66052_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio66052_track_types)
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Makes playlist p1 current the way the app does: a LOAD of its saved file. */
	private void loadCurrent() throws Exception {
		save("current.json", 0);
		assertEquals("[PLAYLIST_LOADED p1]", run(load("current.json")));
	}

	private List<Intent> record() {
		// The returned list fills as any of these five broadcasts arrives, and stays empty if none
		// does.
		String broadcast = prefix + "broadcast.";
		return Host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED",
				broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
	}

	/** Starts the intent and returns what the manager broadcast, e.g. "[PLAYLIST_LOADED p1]". */
	private String run(Intent intent) throws Exception {
		// Recording starts before the service does, so no broadcast is missed. Host.runServices
		// then runs the queued intent.
		List<Intent> seen = record();
		Host.app().startService(intent);
		Host.runServices();
		return summary(seen);
	}

	private static String summary(List<Intent> broadcasts) {
		List<String> out = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			// Keeps the action text after "broadcast.", then adds STATUS and then PLAYLIST_ID when
			// present. For example, an ERROR with ERROR_EXPANDING and p1 gives "ERROR
			// ERROR_EXPANDING p1".
			String entry = broadcast.getAction().substring(broadcast.getAction().indexOf("broadcast.") + "broadcast.".length());
			if (broadcast.hasExtra(EXTRA + "STATUS")) entry += " " + broadcast.getStringExtra(EXTRA + "STATUS");
			if (broadcast.hasExtra(EXTRA + "PLAYLIST_ID")) entry += " " + broadcast.getStringExtra(EXTRA + "PLAYLIST_ID");
			out.add(entry);
		}
		// List.toString joins the entries as "[a, b]".
		return out.toString();
	}

	/** Saves playlist p1 through the app's loader, stamped ageMillis ago. */
	private static void save(String filename, long ageMillis) throws Exception {
		List<AudioItem> items = new ArrayList<>();
		items.add(new AudioItem(AudioItem.Type.ASSET, "Audio66052/intro.wav", "Saved track", null));
		new Playlist.PlaylistLoader(new Playlist("p1", "Saved", items)).save(Host.app(), filename);
		// Zero leaves the timestamp the loader wrote.
		if (ageMillis == 0) return;
		JSONObject json;
		try (InputStream in = Host.app().openFileInput(filename)) {
			// The "\A" delimiter makes the whole stream one token, so next() returns the full JSON
			// text.
			json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
		// Backdates the top-level timestamp, which LOAD compares against its maximum age.
		json.put("timestamp", System.currentTimeMillis() - ageMillis);
		try (OutputStream out = Host.app().openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	private static Playlist read(String filename) throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(Host.app(), filename);
		// open must come before read.
		return loader.read(Host.app());
	}

	private static String tracks(Playlist playlist) {
		List<String> out = new ArrayList<>();
		// Each track becomes "uri title", the form the expected strings use.
		for (AudioItem item : playlist.items) out.add(item.uri + " " + item.title);
		return out.toString();
	}
}
