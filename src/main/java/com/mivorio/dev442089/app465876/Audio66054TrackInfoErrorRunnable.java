package com.mivorio.dev442089.app465876;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast instead of opening the details dialog.
 */
final class Audio66054TrackInfoErrorRunnable implements Runnable {
	final Audio66054 outer;
	Audio66054TrackInfoErrorRunnable(final Audio66054 a) {
		outer = a;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
