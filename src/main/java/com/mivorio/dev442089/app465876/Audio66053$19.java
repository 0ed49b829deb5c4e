package com.mivorio.dev442089.app465876;

import android.widget.Toast;

final class Audio66053$19 implements Runnable {
    final Audio66053 owner;
	
	Audio66053$19(Audio66053 owner) {
	this.owner = owner;
    }

@Override
public final void run() {
	// Closes dialog 3 first, as the other callbacks do, then reports the failure.
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }		
}
