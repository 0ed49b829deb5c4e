// Stand-in for the ad service, which is not rebuilt: it loads no ads and shows nothing.
package com.mivorio.dev442089.app465876;

import android.content.Context;
import android.widget.LinearLayout;

public class AdLoader {

	// Would load a content ad into the container
	public static void load(Context context, LinearLayout container) {
	}

	// Would load a banner of the given size into the container
	public static void loadAd(Context context, LinearLayout container, AdSizes.BannerSize size) {
	}

	// Would drop the loaded ad so the next load fetches a new one
	public static void reset() {
	}
}
