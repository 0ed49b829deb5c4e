package com.mivorio.dev442089.app465876;

final class Audio66053$18 implements Runnable {
	final Audio66053 owner;
	final AudioItem item;
	
	Audio66053$18(Audio66053 owner, AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio66053.access$5300(owner);
		
		Audio66053.access$5500(owner);
		
		// no details available: show only what the item itself has
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio66053.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	    }
	}
