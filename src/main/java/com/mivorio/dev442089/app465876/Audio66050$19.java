package com.mivorio.dev442089.app465876;

import android.widget.Toast;

final class Audio66050$19 implements Runnable {
    final Audio66050 owner;

    Audio66050$19(Audio66050 audio66050) {
        this.owner = audio66050;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No info dialog follows this failure.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
