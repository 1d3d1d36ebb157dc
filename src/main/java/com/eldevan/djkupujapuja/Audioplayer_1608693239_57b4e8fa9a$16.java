package com.eldevan.djkupujapuja;

final class Audioplayer_1608693239_57b4e8fa9a$16 implements Resolver.ResolveListener {

    final Audioplayer_1608693239_57b4e8fa9a this$0;
    final AudioItem item;

    Audioplayer_1608693239_57b4e8fa9a$16(Audioplayer_1608693239_57b4e8fa9a outer, AudioItem audioItem) {
        this$0 = outer;
        item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedMedia resolvedmedia) {
        Audioplayer_1608693239_57b4e8fa9a.access$3300(this$0, item, resolvedmedia);
    }

    @Override
    public final void onError(String s, int errorCode) {
        // Only error codes -3 and -1 record their message. Other codes leave lastResolveError
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastResolveError = s;
        }
    }
}
