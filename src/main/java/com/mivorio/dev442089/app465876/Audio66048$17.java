package com.mivorio.dev442089.app465876;

final class Audio66048$17
        implements DialogCallback {

    final AudioItem item;
    final Audio66048 audio;

    Audio66048$17(Audio66048 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetailsReady(TrackDetails details) {
        audio.removeDialog(3);
        Audio66048.access$5300(audio);
        audio.url = item.url;
        // Null details leave artist, album and genre as empty strings, so none of them is null
        // afterwards.
        if (details != null) {
            audio.artist = details.artist;
            audio.album = details.album;
            audio.genre = details.genre;
        } else {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        // Lyrics are always cleared, whether or not details arrived.
        audio.lyrics = "";
        audio.duration = item.duration;
        Audio66048.access$5100(audio);
        // The ready flag is set only after url and duration are copied from the item, and before
        // access$5500 and dialog 2.
        audio.trackInfoReady = true;
        Audio66048.access$5500(audio);
        audio.showDialog(2);
    }
}
