package com.mivorio.dev442089.app465876;

final class Audio66050$18 implements Runnable {
    final Audio66050 owner;
    final AudioItem item;

    Audio66050$18(Audio66050 this$0, AudioItem val$item) {
        this.owner = this$0;
        this.item = val$item;
    }

    @Override
    public final void run() {
        // This path runs when no metadata is fetched. It shows dialog 2 with only the item's title
        // and description, and every other field blank.
        owner.removeDialog(3);
        Audio66050.access$5300(owner);
        Audio66050.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio66050.access$5100(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
