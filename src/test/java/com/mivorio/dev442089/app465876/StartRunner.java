/*
 * Drives the launcher under Robolectric with native graphics on a 360x640 dp screen. It checks
 * that the launcher's list holds three rows and renders it. It then clicks each row in turn,
 * checks that the started intent names the expected screen class in this package, builds that
 * screen from the intent, runs queued services and renders it. A local server serves a two-item
 * RSS feed at /podcast.xml for as long as the screens are being opened.
 */
package com.mivorio.dev442089.app465876;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the launcher, taps each screen and writes a PNG of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartRunner {

	@Test
	public void launcherOpensEachScreen() throws Exception {
		// Host state is reset first, and the cache service and audio are bound before the launcher
		// is built, so its setup sees those bindings.
		Host.reset();
		Host.bind(AudioCacheService.class);
		Host.bindAudio();
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView list = findList(launcher);
		// The three rows match the three names below, in adapter order, because rows are clicked
		// by index.
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(Host.render(launcher.getWindow().getDecorView(), "launcher").length() > 0);

		String[] names = {"Audio66051", "Audio66052", "Html27696"};
		try (LocalServer server = new LocalServer().serve("/podcast.xml", "application/rss+xml", "<rss><channel><title>Local</title>"
				+ "<item><title>Episode 1</title><description>The first episode.</description><enclosure url=\"" + LocalServer.BASE + "/ep1.wav\" type=\"audio/wav\"/></item>"
				+ "<item><title>Episode 2</title><description>The second episode.</description><enclosure url=\"" + LocalServer.BASE + "/ep2.wav\" type=\"audio/wav\"/></item>"
				+ "</channel></rss>")) {
		for (int i = 0; i < names.length; i++) {
			// Row i is taken as the i-th child view, which holds only while every row is laid out
			// at once; i serves as both position and id.
			list.performItemClick(list.getChildAt(i), i, i);
			// getNextStartedActivity removes the intent it returns, so each click's intent is read
			// once and the next one is not shadowed by it.
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(getClass().getPackage().getName() + "." + names[i], started.getComponent().getClassName());
			// The screen is built from the captured intent so that its extras reach it; asSubclass
			// throws ClassCastException for a class that is not an Activity.
			Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class), started).setup().get();
			// Services run after setup so the screen's service work is done before it is rendered.
			Host.runServices();
			assertTrue(Host.render(screen.getWindow().getDecorView(), names[i]).length() > 0);
		}
		}
	}

	private static ListView findList(Activity activity) {
		return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
