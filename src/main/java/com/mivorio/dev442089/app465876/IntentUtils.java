package com.mivorio.dev442089.app465876;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the activities that app URIs and outside links lead to.
 */
public class IntentUtils {

	/**
	 * mivorio:ClassName starts that activity of this app. Returns false when the app declares
	 * no such activity.
	 */
	public static boolean openAppUri(Context context, Uri uri) {
		Intent intent = new Intent();
		intent.setClassName(context, IntentUtils.class.getPackage().getName() + "." + uri.getSchemeSpecificPart());
		if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null) {
			return false;
		}

		context.startActivity(intent);
		return true;
	}

	// Throws ActivityNotFoundException when no app views the URL
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * The send intent for an sms:/smsto: link. The number stays in the data; a ?body=text query
	 * (RFC 5724) becomes the sms_body extra that messaging apps read.
	 */
	public static Intent createSmsIntent(Uri data, String scheme) {
		String part = data.getEncodedSchemeSpecificPart();
		int query = part.indexOf('?');
		String number = Uri.decode(query < 0 ? part : part.substring(0, query));

		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, number, null));
		if (query >= 0) {
			String body = Uri.parse(part.substring(query)).getQueryParameter("body");
			if (body != null) {
				intent.putExtra("sms_body", body);
			}
		}

		return intent;
	}
}
