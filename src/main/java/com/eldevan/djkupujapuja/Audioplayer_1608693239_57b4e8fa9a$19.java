package com.eldevan.djkupujapuja;

import android.widget.Toast;

final class Audioplayer_1608693239_57b4e8fa9a$19 implements Runnable {

    final Audioplayer_1608693239_57b4e8fa9a this$0;

    Audioplayer_1608693239_57b4e8fa9a$19(Audioplayer_1608693239_57b4e8fa9a outer) {
        this$0 = outer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
