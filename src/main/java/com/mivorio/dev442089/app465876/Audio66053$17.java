package com.mivorio.dev442089.app465876;

final class Audio66053$17 implements DialogCallback {
	final Audio66053 owner;
	final AudioItem item;
	
	Audio66053$17(Audio66053 owner, AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails details) {
		final Audio66053 adaptee = owner;
		adaptee.removeDialog(3);
		Audio66053.access$5300(adaptee);
		// All fields are set before access$5100 and showDialog, so the dialog shows the new
		// values.
		adaptee.trackInfoTitle = item.title;
		if (details != null) {
		    adaptee.trackInfoArtist = details.artist;
		    adaptee.trackInfoAlbum = details.album;
		    adaptee.trackInfoYear = details.year;
		} else {
		    adaptee.trackInfoArtist = "";
		    adaptee.trackInfoAlbum = "";
		    adaptee.trackInfoYear = "";
		}
		adaptee.trackInfoShoutcast = "";
		adaptee.trackInfoDescription = item.description;
		Audio66053.access$5100(adaptee);
		adaptee.showingTrackInfo = true;
		
		Audio66053.access$5500(adaptee);
		// show the track info dialog
		adaptee.showDialog(2);
	    }
	}
