package com.mivorio.dev442089.app465876;

import android.net.Uri;

/**
 * Turns the links a page holds into the URIs handed to other apps.
 */
public class IntentFactory {

	// Lower-cases the scheme (TEL:123 -> tel:123) so the matching app resolves. The tag number
	// the callers pass plays no part in the result.
	public static Uri prepareUri(Uri uri, int tag) {
		return uri.normalizeScheme();
	}

	// A link without a scheme is taken as http
	public static Uri toExternalUri(Uri uri) {
		if (uri.getScheme() == null) {
			return Uri.parse("http://" + uri);
		}

		return uri.normalizeScheme();
	}
}
