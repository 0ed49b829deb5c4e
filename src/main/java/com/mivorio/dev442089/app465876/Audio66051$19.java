package com.mivorio.dev442089.app465876;

import android.widget.Toast;

final class Audio66051$19 implements Runnable {
    final Audio66051 owner;

    Audio66051$19(Audio66051 audio66051) {
        this.owner = audio66051;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No info dialog follows this failure.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
