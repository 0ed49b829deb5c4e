package com.mivorio.dev442089.app465876;

import android.content.Context;

/**
 * The app's name. The app has one name, at index 0.
 */
public class AppInfo {

	public static int getDefaultIndex(Context context) {
		return 0;
	}

	public static String getName(Context context, int index) {
		return context.getString(R.string.app_name);
	}
}
