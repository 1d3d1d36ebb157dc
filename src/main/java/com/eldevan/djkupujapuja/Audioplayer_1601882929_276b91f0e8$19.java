package com.eldevan.djkupujapuja;

import android.widget.Toast;

final class Audioplayer_1601882929_276b91f0e8$19 implements Runnable {
    final Audioplayer_1601882929_276b91f0e8 outer;

    Audioplayer_1601882929_276b91f0e8$19(Audioplayer_1601882929_276b91f0e8 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Only removes dialog 3 and shows a long toast. No info dialog is opened.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
