package com.mivorio.dev442089.app465876;

final class Audio66052$17 implements TrackInfoListener {

    private final AudioItem item;

    final Audio66052 outer;
    Audio66052$17(final Audio66052 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.setOrientation();
        outer.trackInfoTitle = item.title;
        // A null result leaves the artist, album and year blank instead of null.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showInsertPosition();
        // Set before showDialog, so the flag is already true when the dialog is created.
        outer.showingTrackInfo = true;

        outer.revertOrientation();
        outer.showDialog(2);
    }
}
