package com.mivorio.dev442089.app465876;

/**
 * Opens the details dialog for an item without track info. Only the title and url are filled; the
 * other fields are blanked so earlier values are not shown.
 */
final class Audio66054ShowTrackDialogRunnable implements Runnable {
	final Audio66054 outer;
	final AudioItem item;
	Audio66054ShowTrackDialogRunnable(final Audio66054 a, final AudioItem i) {
		outer = a;
		item = i;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.unregisterContextMenu();
		outer.registerContextMenu();
		outer.detailsTitle = item.title;
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsGenre = "";
		outer.detailsComment = "";
		outer.detailsUrl = item.url;
		outer.initCrossbar();

		outer.showingDetails = true;
		outer.showDialog(2);
	}
}
