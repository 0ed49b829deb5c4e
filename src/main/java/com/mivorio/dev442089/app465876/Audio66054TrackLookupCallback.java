package com.mivorio.dev442089.app465876;

/**
 * Forwards a track lookup for one item to the Audio66054. Any other error code is ignored.
 */
final class Audio66054TrackLookupCallback implements TrackLookup.LoadCallback {
	final Audio66054 outer;
	final AudioItem item;
	Audio66054TrackLookupCallback(final Audio66054 a, final AudioItem i) {
		outer = a;
		item = i;
	}
	@Override
	public final void onLoaded(TrackLookupResult pr) {
		outer.showTrackDetailsForItem(item, pr);
	}
	@Override
	public final void onError(String uri, int error) {
		// only these error codes keep the uri
		if ((error == -3) || (error == -1)) {
			outer.failedLookupUri = uri;
		}
	}
}
