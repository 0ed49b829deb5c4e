package com.mivorio.dev442089.app465876;

final class Audio66053$16 implements TrackLookup.LoadCallback {
    final Audio66053 owner;
    final AudioItem item;
    
    Audio66053$16 (Audio66053 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void onLoaded(TrackLookupResult result) {
	// Passes the item captured at construction, so the result is tied to the track that was looked
	// up.
	Audio66053.access$3300(owner, item, result);
    }

    @Override
    public final void onStatus(String byRef, int stateFlag) {
     // keep the text of failed lookups
     if (stateFlag == -3 || stateFlag == -1) {
	  // Only the latest failure is kept.
	  owner.lastBadHtml = byRef;
     }
    }
}
