package com.mivorio.dev442089.app465876;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms of the URIs the WebView screen routes.
 */
public class UriUtils {

	// The app's own scheme: mivorio:ClassName opens that screen
	public static boolean isAppUri(Uri uri) {
		return "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	// Pages bundled with the app (file:///android_asset/...)
	public static boolean isLocalUri(Uri uri) {
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	// The URI without its scheme, decoded: http://localhost:8080/a -> localhost:8080/a
	public static String getDisplayUrl(Uri uri) {
		String text = uri.getSchemeSpecificPart();
		return text.startsWith("//") ? text.substring(2) : text;
	}

	// Keeps only the last path segment: android_asset/Html27696/index.html -> index.html
	public static String trimDisplayUrl(String url) {
		String trimmed = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}

	// tel:(555) 123-4567 -> tel:5551234567
	public static Uri normalizePhoneUri(Uri uri) {
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}
}
