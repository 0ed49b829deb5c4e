package com.mivorio.dev442089.app465876;

final class Audio66052$16 implements TrackLookup.LoadCallback {
    final Audio66052 outer;

    private final AudioItem item;

    Audio66052$16(final Audio66052 outer, final AudioItem item) {
        this.outer = outer;

        this.item = item;
    }

    @Override
    public final void onLoaded(TrackLookupResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html, final int error) {
        // The HTML is kept only for error codes -3 and -1. Other codes are ignored.
        if (error == -3 || error == -1) {
            outer.lastBadHtml = html;
        }
    }
}
