package com.mivorio.dev442089.app465876;

final class Audio66051TrackLookupCallback implements TrackLookup.LoadCallback {
    final Audio66051 owner;
    final AudioItem item;

    Audio66051TrackLookupCallback(Audio66051 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackLookupResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a bad page or a failed fetch stores the stream URL in lastBadStreamUrl. Every other code returns
        // without changing anything.
        switch (code) {
            case TrackLookup.ERROR_BAD_HTML:
            case TrackLookup.ERROR_FETCH:
                owner.lastBadStreamUrl = url;
                return;
            default:
                return;
        }
    }
}
