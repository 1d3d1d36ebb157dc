package com.eldevan.djkupujapuja;

final class Audioplayer_1608693239_57b4e8fa9a$17 implements TrackInfoListener {

    final Audioplayer_1608693239_57b4e8fa9a this$0;
    final AudioItem item;

    Audioplayer_1608693239_57b4e8fa9a$17(Audioplayer_1608693239_57b4e8fa9a outer, AudioItem audioItem) {
        this$0 = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Every dialog field is set before showDialog(2). A null trackinfo leaves artist, album
        // and genre empty rather than null, and details is always empty.
        this$0.removeDialog(3);
        Audioplayer_1608693239_57b4e8fa9a.access$5300(this$0);
        this$0.dialogTitle = item.title;
        if (trackinfo != null) {
            this$0.dialogArtist = trackinfo.artist;
            this$0.dialogAlbum = trackinfo.album;
            this$0.dialogGenre = trackinfo.genre;
        } else {
            this$0.dialogArtist = "";
            this$0.dialogAlbum = "";
            this$0.dialogGenre = "";
        }
        this$0.dialogDetails = "";
        this$0.dialogLocation = item.location;
        Audioplayer_1608693239_57b4e8fa9a.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1608693239_57b4e8fa9a.access$5500(this$0);
        this$0.showDialog(2);
    }
}
