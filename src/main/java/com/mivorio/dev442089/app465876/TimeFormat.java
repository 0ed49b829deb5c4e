package com.mivorio.dev442089.app465876;

import java.util.Locale;

/**
 * Track times as minutes and seconds, e.g. 61000 gives "1:01".
 */
public class TimeFormat {
	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
