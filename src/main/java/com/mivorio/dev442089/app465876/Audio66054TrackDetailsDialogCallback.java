package com.mivorio.dev442089.app465876;

final class Audio66054TrackDetailsDialogCallback implements TrackInfoCallback {
	final Audio66054 outer;
	final AudioItem item;
	Audio66054TrackDetailsDialogCallback(final Audio66054 a, final AudioItem i) {
		outer = a;
		item = i;
	}
	@Override
	public final void onTrackInfo(TrackInfo td) {
		// Dialog 3 is closed before dialog 2 opens. With no track info, artist, album and genre
		// become empty strings; the comment is always cleared.
		outer.removeDialog(3);
	outer.unregisterContextMenu();
		outer.detailsTitle = item.title;
			if (td != null) {
				outer.detailsArtist = td.artist;
				outer.detailsAlbum = td.album;
				outer.detailsGenre = td.genre;
			} else {
				outer.detailsArtist = "";
				outer.detailsAlbum = "";
				outer.detailsGenre = "";
			}
			outer.detailsComment = "";
			outer.detailsUrl = item.url;
		outer.initCrossbar();
			// The flag is set before showDialog(2), so the dialog sees the details state.
			outer.showingDetails = true;
			outer.registerContextMenu();
			outer.showDialog(2);
	}
}
