package com.mivorio.dev442089.app465876;

final class Audio66052TrackLookupCallback implements TrackLookup.LoadCallback {
    final Audio66052 outer;

    private final AudioItem item;

    Audio66052TrackLookupCallback(final Audio66052 outer, final AudioItem item) {
        this.outer = outer;

        this.item = item;
    }

    @Override
    public final void onLoaded(TrackLookupResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // The stream URL is kept only for a bad page or a failed fetch. Other codes are ignored.
        if (code == TrackLookup.ERROR_BAD_HTML || code == TrackLookup.ERROR_FETCH) {
            outer.lastBadStreamUrl = url;
        }
    }
}
