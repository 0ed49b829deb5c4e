package com.mivorio.dev442089.app465876;

/**
 * Lookup callback for a single item; results go to the activity.
 */
final class Audio66048$16
        implements TrackLookup.LoadCallback {

    final AudioItem item;
    final Audio66048 audio;

    Audio66048$16(Audio66048 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
        Audio66048.access$3300(audio, item, result);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only codes -3 and -1 store the message; other errors are dropped.
        if (code == -3 || code == -1) {
            audio.errorMessage = msg;
        }
    }
}
