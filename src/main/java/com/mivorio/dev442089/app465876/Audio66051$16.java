package com.mivorio.dev442089.app465876;

final class Audio66051$16 implements TrackLookup.LoadCallback {
    final Audio66051 owner;
    final AudioItem item;

    Audio66051$16(Audio66051 this$0, AudioItem val$item) {
        this.owner = this$0;
        this.item = val$item;
    }

    @Override
    public final void onLoaded(TrackLookupResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only error codes -3 and -1 store the error text in lastBadHtml. Every other code returns
        // without changing anything.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = error;
                return;
            default:
                return;
        }
    }
}
