// Stand-in for the analytics service, which is not rebuilt: nothing is tracked.
package com.mivorio.dev442089.app465876;

import android.content.Context;

public class AnalyticsConfig {

	// The analytics tracker id; the stand-in has no tracker, 0
	public static int getId(Context context) {
		return 0;
	}
}
