package com.mivorio.dev442089.app465876;

final class Audio66052$18 implements Runnable {
    final Audio66052 outer;

    private final AudioItem item;

    Audio66052$18(final Audio66052 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);

        outer.setOrientation();
        outer.revertOrientation();
        // There is no lookup result, so only the title and description come from the item and the
        // other fields are blank.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showInsertPosition();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
