package com.eldevan.djkupujapuja;

final class Audioplayer_1601882929_276b91f0e8$16 implements Resolver.ResolveListener {
    final Audioplayer_1601882929_276b91f0e8 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1601882929_276b91f0e8$16(Audioplayer_1601882929_276b91f0e8 outer, AudioItem audioItem) {
        this$0 = outer;
        val$audioItem = audioItem;
    }

    @Override
    public final void onResolved(ResolvedMedia resolvedMedia) {
        // Passes the captured item and the resolved media back to the outer class.
        Audioplayer_1601882929_276b91f0e8.access$3300(this$0, val$audioItem, resolvedMedia);
    }

    @Override
    public final void onError(String filename, int statusCode) {
        // Only codes -3 and -1 record the filename on the outer class. Every other code is
        // ignored.
        switch (statusCode) {
            default: return;
            case -3:
            case -1: {
                this$0.unresolvedFilename = filename;
            }
        }
    }
}
