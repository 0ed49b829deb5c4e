package com.mivorio.dev442089.app465876;

/**
 * The live-stream status lookup's callback and its error codes.
 */
public interface TrackLookup {

	// The stream's status page could not be fetched
	int ERROR_FETCH = -1;
	// The page did not hold the seven status values
	int ERROR_BAD_HTML = -3;

	interface LoadCallback {
		// Called on the main thread with the status, or TrackLookupResult.empty() after onError
		void onLoaded(TrackLookupResult result);

		void onError(String url, int code);
	}
}
