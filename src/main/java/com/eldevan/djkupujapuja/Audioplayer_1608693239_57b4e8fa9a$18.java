package com.eldevan.djkupujapuja;

final class Audioplayer_1608693239_57b4e8fa9a$18 implements Runnable {

    final Audioplayer_1608693239_57b4e8fa9a this$0;
    final AudioItem item;

    Audioplayer_1608693239_57b4e8fa9a$18(Audioplayer_1608693239_57b4e8fa9a outer, AudioItem audioItem) {
        this$0 = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info path, but artist, album, genre and details are
        // always empty here.
        this$0.removeDialog(3);
        Audioplayer_1608693239_57b4e8fa9a.access$5300(this$0);
        Audioplayer_1608693239_57b4e8fa9a.access$5500(this$0);
        this$0.dialogTitle = item.title;
        this$0.dialogArtist = "";
        this$0.dialogAlbum = "";
        this$0.dialogGenre = "";
        this$0.dialogDetails = "";
        this$0.dialogLocation = item.location;
        Audioplayer_1608693239_57b4e8fa9a.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
