package com.mivorio.dev442089.app465876;

/**
 * A SHOUTcast server's stream status. empty() is the one shared "nothing known" result; callers
 * compare it by identity.
 */
public final class TrackLookupResult {

	private static final TrackLookupResult EMPTY = new TrackLookupResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	// 1 when the stream is up, 0 when down
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String text;

	public TrackLookupResult(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String text) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.text = text;
	}

	public static TrackLookupResult empty() {
		return EMPTY;
	}

	// The song title now playing
	public String getText() {
		return text;
	}
}
