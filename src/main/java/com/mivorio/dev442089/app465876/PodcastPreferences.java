/*
 * Reads the "stream_type" preference as a StreamType name, giving STREAM when unset; an unknown
 * name makes valueOf throw.
 */
package com.mivorio.dev442089.app465876;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

	public static StreamType getStreamType(Context context) {
		return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("stream_type", StreamType.STREAM.name()));
	}
}
