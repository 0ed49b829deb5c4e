package com.mivorio.dev442089.app465876;

final class Audio66050$17 implements TrackMetadataListener {
    final Audio66050 owner;
    final AudioItem item;

    Audio66050$17(Audio66050 this$0, AudioItem val$item) {
        this.owner = this$0;
        this.item = val$item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        owner.removeDialog(3);
        Audio66050.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the info dialog. Artist, album and year are blanked so values
        // from an earlier track are not shown.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio66050.access$5100(owner);
        // The ready flag is set only after every trackInfo field has been assigned for this item.
        owner.trackInfoReady = true;
        Audio66050.access$5500(owner);
        owner.showDialog(2);
    }
}
