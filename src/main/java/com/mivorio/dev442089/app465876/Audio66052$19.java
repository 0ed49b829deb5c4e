package com.mivorio.dev442089.app465876;

import android.widget.Toast;

final class Audio66052$19 implements Runnable {
    final Audio66052 outer;

    Audio66052$19(final Audio66052 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
