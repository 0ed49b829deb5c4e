/*
 * Tests the Html27696 screen under Robolectric, where the WebView fetches nothing. Each test
 * therefore takes the WebViewClient or WebChromeClient the screen installed, calls its callbacks
 * as a page load would, and checks what the shadows recorded: last loaded URL, history moves,
 * started activities, toasts and dialogs. Every screen comes from open, which idles the main
 * looper so work posted during setup has run before any assertion.
 */
package com.mivorio.dev442089.app465876;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web screen: the bundled page, link routing, the connection error dialog, refresh and back,
 * geolocation. The WebView is Robolectric's; the tests call the screen's clients as it would.
 */
@RunWith(RobolectricTestRunner.class)
public class Html27696Test {
	private static final String INDEX = "file:///android_asset/Html27696/index.html";
	/**
	 * No server is started in this class. The URL only has to look like an ordinary http link that
	 * the screen leaves to the WebView.
	 */
	private static final String PAGE = "http://localhost:8765/news.html";

	/**
	 * setup runs the activity through create, start and resume. The idle then drains whatever
	 * those steps posted to the main looper.
	 */
	private static ActivityController<Html27696> open(Intent intent) {
		ActivityController<Html27696> controller = Robolectric.buildActivity(Html27696.class, intent).setup();
		Host.idle();
		return controller;
	}

	private static WebView web(Html27696 activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	private static WebViewClient client(WebView web) {
		return shadowOf(web).getWebViewClient();
	}

	/**
	 * isForMainFrame answers true for every URL. So when
	 * failingPageOffersRetryAndBlankReplaysLastUrl gets no dialog for the stylesheet error, only
	 * the URL differs from the one given to onPageStarted.
	 */
	private static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	@Test
	public void loadsBundledPageNavigationPageAndRestoredState() throws Exception {
		ActivityController<Html27696> controller = open(null);
		ShadowWebView shadowWeb = shadowOf(web(controller.get()));
		assertEquals(INDEX, shadowWeb.getLastLoadedUrl());
		// AssetManager.open throws if the asset is absent, so this proves the page the screen
		// loads is really bundled; the stream is closed at once.
		Host.app().getAssets().open("Html27696/index.html").close();

		// Two history entries make the saved state non-trivial. After recreate, the new WebView
		// must end on PAGE and still be able to go back.
		shadowWeb.pushEntryToHistory(INDEX);
		shadowWeb.pushEntryToHistory(PAGE);
		controller.recreate();
		WebView restored = web(controller.get());
		assertEquals(PAGE, shadowOf(restored).getLastLoadedUrl());
		assertTrue(restored.canGoBack());

		Intent nav = new Intent(Host.app(), Html27696.class)
				.putExtra("com.mivorio.dev442089.app465876.NAVIGATION_PAGE", "/index.html#links");
		assertEquals(INDEX + "#links", shadowOf(web(open(nav).get())).getLastLoadedUrl());
	}

	@Test
	public void linksStartTheirIntentsOrStayInTheWebView() {
		Html27696 activity = open(null).get();
		WebView web = web(activity);
		// Columns: the link, the expected intent action, the expected scheme plus scheme-specific
		// part, and the toast expected when no app can take it. For example, "tel:+1-555-0100"
		// must reach the dialer as "tel:+15550100", with the dashes dropped.
		String[][] links = {
				{"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100", "No phone dialer is available"},
				{"mailto:info@localhost", Intent.ACTION_VIEW, "mailto:info@localhost", "No email app is configured"},
				{"geo:0,0?q=Main+St", Intent.ACTION_VIEW, "geo:0,0?q=Main+St", "No app found to open the map location"},
				{"market://details?id=a.b", Intent.ACTION_VIEW, "market://details?id=a.b", "No app found to open the store link"},
				{"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open the link"},
				{"sms:5550100?body=Hi", Intent.ACTION_SENDTO, "sms:5550100", "No app found to open the link"},
		};
		Intent started = null;
		for (String[] link : links) {
			assertTrue(link[0], client(web).shouldOverrideUrlLoading(web, link[0]));
			started = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[0], link[1], started.getAction());
			assertEquals(link[0], link[2], started.getScheme() + ":" + started.getData().getSchemeSpecificPart());
		}
		// started still holds the last row's intent, the sms one. Its "?body=Hi" query must have
		// moved into the sms_body extra, leaving "sms:5550100" as the data.
		assertEquals("Hi", started.getStringExtra("sms_body"));
		// An http link returns false, so the WebView loads it itself and no activity is started.
		assertFalse(client(web).shouldOverrideUrlLoading(web, PAGE));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// For the mivorio scheme, the part after the colon names the screen class to start inside
		// the app.
		assertTrue(client(web).shouldOverrideUrlLoading(web, "mivorio:Audio66051"));
		assertEquals(Audio66051.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// No app handles them: ActivityNotFoundException as on a device, and a toast says so
		shadowOf(Host.app()).checkActivities(true);
		for (String[] link : links) {
			assertTrue(client(web).shouldOverrideUrlLoading(web, link[0]));
			assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
		}
		// A mivorio link naming no existing class still counts as handled but reports the failure.
		assertTrue(client(web).shouldOverrideUrlLoading(web, "mivorio:Nothing"));
		assertEquals("Failed to open Nothing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failingPageOffersRetryAndBlankReplaysLastUrl() {
		Html27696 activity = open(null).get();
		WebView web = web(activity);
		WebResourceError error = new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		};
		// The page is registered first; an error only counts for the URL passed here.
		client(web).onPageStarted(web, PAGE, null);
		client(web).onReceivedError(web, request(PAGE + "/style.css"), error);
		assertNull(ShadowDialog.getLatestDialog());
		// A failure of the page itself blanks the WebView and opens the connection dialog.
		client(web).onReceivedError(web, request(PAGE), error);
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
		// The positive button retries. After the looper idles, the last loaded URL is the failed
		// PAGE again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

		// about:blank after a link: a web link is loaded again, an intent link started again
		assertFalse(client(web).shouldOverrideUrlLoading(web, PAGE + "?b"));
		// "about:blank" as a link replays the last one. For a web link, that means loading PAGE +
		// "?b" into the WebView again.
		assertTrue(client(web).shouldOverrideUrlLoading(web, "about:blank"));
		assertEquals(PAGE + "?b", shadowOf(web).getLastLoadedUrl());
		client(web).shouldOverrideUrlLoading(web, "tel:5550100");
		// This drains the tel intent started just above, so the next check sees only the intent
		// replayed by "about:blank".
		shadowOf(activity).getNextStartedActivity();
		assertTrue(client(web).shouldOverrideUrlLoading(web, "about:blank"));
		assertEquals("tel:5550100", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void refreshReloadsCurrentPageAndBackWalksHistory() {
		Html27696 activity = open(null).get();
		WebView web = web(activity);
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// While a page loads, the refresh item's action view is expanded; onPageFinished collapses
		// it again.
		client(web).onPageStarted(web, PAGE, null);
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		client(web).onPageFinished(web, PAGE);
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());

		// The WebView's own last load is now "about:blank". Refresh must still reload PAGE, the
		// page last reported through onPageStarted.
		web.loadUrl("about:blank");
		assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

		shadowOf(web).pushEntryToHistory(INDEX);
		shadowOf(web).pushEntryToHistory(PAGE);
		// With two history entries, the first back press goes back once and leaves the activity
		// open. The second press finds no earlier page and finishes it.
		pressBack(activity);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Both halves of the key are sent because the activity acts on back at the up of a tracked
	 * down. The idle runs anything the press posted.
	 */
	private static void pressBack(Html27696 activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	@Test
	public void geolocationPromptIsDenied() {
		// Granting both location permissions to the app means the denial below comes from the
		// screen's chrome client, not from a missing permission.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		WebView web = web(open(null).get());
		final String[] answer = new String[1];
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8765",
				(origin, allow, retain) -> answer[0] = origin + " " + allow + " " + retain);
		assertEquals("http://localhost:8765 false false", answer[0]);
	}
}
