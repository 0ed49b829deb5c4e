/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, restored
 * state, or a default URL from resources. It routes link clicks through a WebViewClient that hands
 * dial, mail, map, market, video and SMS links to other apps through intents. That client records
 * the last handled URL so that an about:blank navigation can be replayed, and it offers a retry
 * dialog when the page being shown fails. The chrome client grants geolocation only when enabled
 * and both location permissions are held; otherwise it keeps the callback and origin until
 * onRequestPermissionsResult answers. The lifecycle methods pause and resume the WebView and
 * cookie sync, and keep a resumed flag that decides whether dialogs may appear.
 */
package com.mivorio.dev442089.app465876;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html27696 extends MivorioActivity {

	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; its action view is expanded while a page loads and
	 * collapsed in onPageFinished.
	 */
	MenuItem refreshItem;
	/**
	 * -1 means the id has not been fetched yet, so onCreate looks it up only on the first pass.
	 */
	int analyticsId = -1;

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	/**
	 * Last URL whose load started, excluding about:blank; refresh and the error dialog's Retry
	 * reload it.
	 */
	private String currentUrl;
	private int state = -1;

	/**
	 * With openExternally false, SMS links go to launchSmsIntent and ordinary links load inside
	 * the WebView rather than in another app.
	 */
	private boolean openExternally = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Pending geolocation request, held between the prompt and the permission result and cleared
	 * once answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private final static int PERMISSIONS_REQUEST_LOCATION = 1;
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * True between onResume and onPause; showConnectionError shows its dialog only while this is
	 * set.
	 */
	private boolean resumed;

	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String name) {
		// The null check is needed because onRenderProcessGone destroys the WebView and nulls this
		// field.
		if (webView != null) {
			try {
				// getMethod finds only public methods; lookup and invocation failures are
				// swallowed, so a missing method is silently a no-op.
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {}
		}
	}

	final class WebViewHandler extends WebViewClient {
        /**
         * Last URL handled or allowed to load, replayed when the page navigates to about:blank;
         * starts empty.
         */
        String lastUrl = "";

        /**
         * Returns true when the URL was dealt with outside the WebView, which cancels the load, or
         * false to let the WebView load it.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlString = url.toString();

			// App URIs count as handled even when opening fails; the failure only produces a
			// toast.
			if (UriUtils.isAppUri(url)) {
				if (!IntentUtils.openAppUri(Html27696.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url.toString();
				return true;
			} else if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in without placing the call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizePhoneUri(url), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				Uri smsUri = IntentFactory.prepareUri(url, 5432);
				launchSmsIntent(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme))
			{
                Uri youtubeUri = IntentFactory.prepareUri(url, 5383);
				launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}

			// In external mode, local URIs still load in the WebView and every other URL is
			// converted and opened in another app.
			if (openExternally) {
				Uri externalUri = null;
				try {
					if (UriUtils.isLocalUri(url)) {
						lastUrl = urlString;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(url);
					urlString = externalUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), urlString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = urlString;
					return true;
				} catch (Exception ex)
				{
					// If toExternalUri throws, externalUri is still null and the toast names the
					// original URL; if opening throws anything other than
					// ActivityNotFoundException, the converted URL is shown. Each path returns
					// true, so the WebView never loads it.
					if (UriUtils.isLocalUri(url)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimDisplayUrl(UriUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
					}

                    lastUrl = url.toString();
					return true;
				}
			}

            // This asset URL loads in the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean recoverableNonWeb = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    recoverableNonWeb = "mivorio".equals(lastScheme);
                    recoverableNonWeb = recoverableNonWeb || "tel".equals(lastScheme) || "mailto".equals(lastScheme);
                    recoverableNonWeb = recoverableNonWeb || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (recoverableNonWeb) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                // Ordinary URLs are recorded before the WebView loads them, so a later about:blank
                // can return here.
                lastUrl = urlString;
                return false;
            }
        }

		/**
		 * Records the target as lastUrl before launching, so a replay repeats the intent. Any
		 * launch exception is caught, and a toast shows unless errorMessageId is 0; callers ignore
		 * the return value.
		 */
		private boolean launchIntent(String action, Uri data, int errorMessageId) {
			lastUrl = data.toString();

			try {
				Intent intent = new Intent(
                        action,
                        data
				);

				startActivity(intent);
				return true;
			} catch (Exception ignored)
			{
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}

            return false;
		}

        /**
         * Same pattern as launchIntent, but the intent is built by IntentUtils from the scheme and
         * failure always shows the generic toast.
         */
        private boolean launchSmsIntent(Uri data, String scheme) {
            lastUrl = data.toString();

            try {
                Intent intent = IntentUtils.createSmsIntent(data, scheme);

                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL cancels the load and is stored as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

            return handleUrl(view, Uri.parse(url));
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl on the failed page after showConnectionError
			// loads the blank page, so Retry and refresh go back to it.
			if (!url.equals("about:blank"))
				currentUrl = url;

			// The flag lets onCreateOptionsMenu show the indicator if the menu is created after
			// loading has started.
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				refreshItem.collapseActionView();
			}

			// Cookies are flushed to storage after every page finishes.
			CookieSyncManager.getInstance().sync();
			// Clearing history once the blank page loads leaves canGoBack false, so the back key
			// in onKeyDown falls through to the activity instead of returning to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		private void showConnectionError(final WebView view, String failingUrl) {
			// Only a failure of the page URL itself triggers the dialog. Example: a broken image
			// URL differs from currentUrl, so nothing happens.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog is skipped while paused or finishing; the blank page still loads.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html27696.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});

					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					alertBuilder.create().show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
			// Newer error callbacks take the same path, using the request URL as the failing URL.
			showConnectionError(view, req.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
			// Newer URL callbacks take the same routing as the string overload.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the app has dealt with the dead renderer. The
			// destroyed WebView is nulled so the null checks elsewhere skip it from then on.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}
	}

	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded, the page is granted twice the estimated size it
			// asked for.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// There are three outcomes: denied when geolocation is disabled, allowed at once when
			// both permissions are held, and otherwise deferred until the runtime permission
			// request is answered.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html27696.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat.checkSelfPermission(Html27696.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Stored because the answer arrives later, either in the dialog listeners or
					// in onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;
					// display permission request
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html27696.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html27696.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html27696.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									default:
										break;
								}
							}
						};

						// OK requests the permissions; Cancel, or dismissing with back, denies the
						// origin straight away.
						new android.support.v7.app.AlertDialog.Builder(Html27696.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										geoCallback.invoke(geoOrigin, false, false);
									}
								})
								.create().show();
					} else {
						ActivityCompat.requestPermissions(Html27696.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
					}
				} else {
					// The grant is not retained, so the next prompt asks again.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (analyticsId == -1) {
			analyticsId = AnalyticsConfig.getId(this);
		}

		setToolbarTitle(R.string.Html27696_activity_title);

		// Must run before the getInstance calls in onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebViewHandler());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		// Mixed content and third-party cookies are set only on Lollipop and later, where these
		// settings exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all zoom settings; on-screen zoom controls stay hidden, so only pinch
		// zoom is available.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener (new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// First tries to view the download with its MIME type; if no activity matches, the
				// URL is opened through IntentUtils instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("com.mivorio.dev442089.app465876.NAVIGATION_PAGE");
		}

		if (navPage != null && !navPage.equals("")) {
            String urlString = "file:///android_asset/Html27696" + navPage;
			webView.loadUrl(urlString);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html27696_webview_content));
		}

		LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdContainer, AdSizes.BannerSize.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// If a page started loading before the menu existed, the indicator is expanded now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Retries the ad into the same container used in onCreate.
		LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdContainer, AdSizes.BannerSize.CONTENT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and reaches the activity only when there is
		// none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// currentUrl is preferred because after a connection error the WebView shows
					// about:blank, and reload() would only reload that blank page.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie sync and clears resumed, mirroring onResume in reverse.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSIONS_REQUEST_LOCATION && geoCallback != null && geoOrigin != null) {
			// An empty result array counts as denied; otherwise every entry must be granted.
			// Example: GRANTED and DENIED give false.
			boolean allowed = (grantResults.length > 0); // auto dismiss on empty arrays
			for (int grantResult : grantResults) {
				// Check if request is granted or not
				allowed &= (grantResult == PackageManager.PERMISSION_GRANTED);
			}

			geoCallback.invoke(geoOrigin, allowed, false);
			// Clearing the pending request means a later result with the same code goes to the
			// superclass instead.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved state is what onCreate restores when no navigation extra is present.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.canReachParent(this, "material");
	}

	/**
	 * Does nothing until the options menu has created refreshItem.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			refreshItem.expandActionView();
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html27696_activity_title);
	}
}
