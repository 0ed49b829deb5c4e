/*
 * Plays audio through the Audio66051 and Audio66052 screens with the real AudioService, which
 * setUp binds through Host together with AudioCacheService. Every UI step goes through tap, click
 * or menu; each performs the action and then calls Host.runServices, so started service intents
 * are handled and the looper has idled before the next assertion. Time moves only through
 * idle(millis), which advances the main looper's clock. ShadowMediaPlayer reports the duration
 * field as every track's length, so a test can shorten tracks by changing duration before it plays
 * one.
 */
package com.mivorio.dev442089.app465876;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the audio screens' rows, buttons and menus, with the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackTest {
	/**
	 * Holds each controller opened through open, so tearDown can pause, stop and destroy every
	 * screen after the test.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private AudioService service;
	// length the host reports for every track
	private int duration = 60000;

	@Before
	public void setUp() {
		Host.reset();
		// The lambda reads duration whenever a source is prepared, not when it is registered. That
		// is why endOfTrackAdvancesByRepeatMode can set 1000 before opening its screen and still
		// get one-second tracks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
		Host.bind(AudioCacheService.class);
		service = Host.bindAudio();
	}

	@After
	public void tearDown() {
		// The screens go through the same pause, stop, destroy order as on a device before the
		// service itself is destroyed.
		for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
		service.onDestroy();
	}

	@Test
	public void tappingRowPlaysTrackAndShowsIt() throws Exception {
		Activity screen = open(Audio66051.class);
		tap(screen, 1);

		assertTrue(service.isPlaying());
		assertEquals("High tone", text(screen, R.id.track_title));
		// The 60000 ms length shows as "1:00" and becomes the seek bar's maximum.
		assertEquals("1:00", text(screen, R.id.time_total));
		assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(row(screen, 1).isActivated());
	}

	@Test
	public void pauseBlinksPlayResumesStopResets() throws Exception {
		Activity screen = open(Audio66051.class);
		tap(screen, 0);
		// 3500 ms of playback shows "0:03", so partial seconds are dropped.
		idle(3500);
		assertEquals("0:03", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current time blinks. Two samples 500 ms apart must differ in
		// visibility, whichever phase the first one caught.
		idle(500);
		int first = time.getVisibility();
		idle(500);
		assertNotEquals(first, time.getVisibility());

		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		menu(screen, R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertFalse(row(screen, 0).isActivated());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() throws Exception {
		// While another screen's list plays, next moves this screen's selection only
		Activity other = open(Audio66052.class, PlaylistManagerTest.FEED);
		tap(other, 0);
		Activity screen = open(Audio66051.class);
		// Nothing in this list is playing yet, so next moves only the selection to row 1. The
		// service keeps the title started from the other screen.
		click(screen, R.id.next);
		assertTrue(row(screen, 1).isSelected());
		assertEquals("Introduction", service.getTitle());

		tap(screen, 0);
		click(screen, R.id.next);
		assertEquals("High tone", service.getTitle());
		assertTrue(row(screen, 1).isActivated());
		// Two prev presses from row 1 pass row 0 ("Low tone") and end on "Local radio".
		click(screen, R.id.prev);
		click(screen, R.id.prev);
		assertEquals("Local radio", service.getTitle());
		assertEquals("Local radio", text(screen, R.id.track_title));
	}

	@Test
	public void endOfTrackAdvancesByRepeatMode() throws Exception {
		// One-second tracks let each idle(1100) below run just past a track's end.
		duration = 1000;
		Activity screen = open(Audio66051.class);
		tap(screen, 0);
		// With the starting repeat mode, the end of row 0 advances to row 1, "High tone", and
		// keeps playing.
		idle(1100);
		assertEquals("High tone", service.getTitle());
		assertTrue(service.isPlaying());

		// Each indicator click moves to the next repeat mode: one track, then all tracks, then
		// off.
		click(screen, R.id.indicator_repeat); // one track
		idle(1100);
		assertEquals("High tone", service.getTitle());
		assertTrue(service.isPlaying());

		click(screen, R.id.indicator_repeat); // all tracks
		click(screen, R.id.indicator_repeat); // off
		tap(screen, 3);
		// With repeat off, the end of row 3 stops playback instead of moving on.
		idle(1100);
		assertTrue(service.isStopped());
	}

	@Test
	public void draggingSeekBarSeeks() throws Exception {
		Activity screen = open(Audio66051.class);
		tap(screen, 0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// x is the middle of the track between the paddings. On a 60000 ms track that seeks to
		// about 30000 ms, and the assertion allows 1000 ms either way.
		float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
		touch(seekBar, MotionEvent.ACTION_DOWN, x);
		touch(seekBar, MotionEvent.ACTION_UP, x);
		Host.idle();

		assertEquals(30000, service.getPosition(), 1000);
		assertEquals(TimeFormat.format(service.getPosition()), text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModesAreShownAndKept() throws Exception {
		// The controller is built directly, not through open, because this test destroys and
		// reopens the screen itself.
		ActivityController<Audio66051> controller = Robolectric.buildActivity(Audio66051.class).setup();
		Activity screen = controller.get();
		Host.runServices();
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		// Colour filters stand for each indicator's off state. Later filters are compared with
		// these objects and with the reopened screen's filters.
		Object shuffleOff = shuffle.getColorFilter();
		Object repeatOff = repeat.getColorFilter();

		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		menu(screen, R.id.shuffle_mode_off);
		assertEquals(shuffleOff, shuffle.getColorFilter());
		menu(screen, R.id.shuffle_mode_on);

		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(repeat.getDrawable()));
		assertNotEquals(repeatOff, repeat.getColorFilter());
		menu(screen, R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_repeat_black_24dp, drawableId(repeat.getDrawable()));
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		menu(screen, R.id.repeat_mode_single);

		// A restart shows the kept modes
		controller.pause().stop().destroy();
		Activity again = open(Audio66051.class);
		ImageView repeatAgain = again.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(repeatAgain.getDrawable()));
		assertEquals(repeat.getColorFilter(), repeatAgain.getColorFilter());
		assertEquals(shuffle.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void optionsMenuSharesAndGoesToCurrentTrack() throws Exception {
		Activity screen = open(Audio66051.class);
		menu(screen, R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		tap(screen, 2);
		menu(screen, R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Silence", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingEpisode() throws Exception {
		StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local</title>");
		for (int i = 1; i <= 30; i++) {
			feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"").append(LocalServer.BASE)
					.append("/ep").append(i).append(".wav\" type=\"audio/wav\"/></item>");
		}
		Activity screen = open(Audio66052.class, feed + "</channel></rss>");
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Row 28 only gets a view holder once it is scrolled into view and laid out, which the
		// idle lets happen.
		list.scrollToPosition(28);
		idle(100);
		tap(screen, 28);
		assertEquals("Episode 28", service.getTitle());
		list.scrollToPosition(0);
		idle(100);
		// After scrolling back to the top, row 28 has no holder. Going to the current track must
		// lay it out again without showing a toast.
		assertNull(list.findViewHolderForAdapterPosition(28));

		menu(screen, R.id.goto_current_track);
		idle(100);
		assertNotNull(list.findViewHolderForAdapterPosition(28));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void secondScreenShowsNoTrackWhileFirstPlays() throws Exception {
		Activity first = open(Audio66051.class);
		tap(first, 0);
		Activity second = open(Audio66052.class, PlaylistManagerTest.FEED);

		// A screen opened with another feed shows no current track while the first screen's track
		// keeps playing.
		assertEquals("No track", text(second, R.id.track_title));
		assertEquals(View.VISIBLE, second.findViewById(R.id.play).getVisibility());
		assertTrue(service.isPlaying());
		assertEquals("Low tone", text(first, R.id.track_title));
	}

	private <T extends Activity> T open(Class<T> cls) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
		screens.add(controller);
		Host.runServices();
		return controller.get();
	}

	/**
	 * Host.start serves the feed on the LocalServer only while the screen is set up and its
	 * services run.
	 */
	private <T extends Activity> T open(Class<T> cls, String feed) throws Exception {
		ActivityController<T> controller = Host.start(cls, feed);
		screens.add(controller);
		return controller.get();
	}

	/**
	 * Only rows that are laid out have a view holder. For any other position,
	 * findViewHolderForAdapterPosition returns null and this throws.
	 */
	private static View row(Activity screen, int position) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private static void tap(Activity screen, int position) throws Exception {
		row(screen, position).performClick();
		Host.runServices();
	}

	private static void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		Host.runServices();
	}

	private static void menu(Activity screen, int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		Host.runServices();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int drawableId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at the view's vertical middle. It is recycled once dispatched
		// because obtain takes it from a shared pool.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * The main looper runs each task that falls due within this many milliseconds of its clock.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
