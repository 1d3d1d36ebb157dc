package com.eldevan.djkupujapuja;

final class Audioplayer_1601882929_276b91f0e8$18 implements Runnable {
    final Audioplayer_1601882929_276b91f0e8 outer;
    final AudioItem val$audioItem;

    Audioplayer_1601882929_276b91f0e8$18(Audioplayer_1601882929_276b91f0e8 outer,
            AudioItem audioItem) {
        this.outer = outer;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Fallback used when no track info is available: only the title and description from the
        // item are shown, and every other field is empty.
        this.outer.removeDialog(3);
        Audioplayer_1601882929_276b91f0e8.access$5300(this.outer);
        // Unlike the TrackInfoListener path, access$5500 runs here before the fields are filled
        // in.
        Audioplayer_1601882929_276b91f0e8.access$5500(this.outer);
        this.outer.infoTitle = this.val$audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.val$audioItem.description;
        Audioplayer_1601882929_276b91f0e8.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
