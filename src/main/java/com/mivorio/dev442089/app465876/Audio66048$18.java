package com.mivorio.dev442089.app465876;

/**
 * Fills track info from the item alone, with empty artist, album, genre and lyrics.
 */
final class Audio66048$18
        implements Runnable {

    final AudioItem item;
    final Audio66048 audio;

    Audio66048$18(Audio66048 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio66048.access$5300(audio);
        // Here access$5500 runs before the fields are reset, unlike the details callback.
        Audio66048.access$5500(audio);
        audio.url = item.url;
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.lyrics = "";
        audio.duration = item.duration;
        Audio66048.access$5100(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
