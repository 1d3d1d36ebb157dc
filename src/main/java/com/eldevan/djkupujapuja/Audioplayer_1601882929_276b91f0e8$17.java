package com.eldevan.djkupujapuja;

final class Audioplayer_1601882929_276b91f0e8$17 implements TrackInfoListener {
    final Audioplayer_1601882929_276b91f0e8 outer;
    final AudioItem val$audioItem;

    Audioplayer_1601882929_276b91f0e8$17(Audioplayer_1601882929_276b91f0e8 outer,
            AudioItem audioItem) {
        this.outer = outer;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the gathered fields.
        this.outer.removeDialog(3);
        Audioplayer_1601882929_276b91f0e8.access$5300(this.outer);
        this.outer.infoTitle = this.val$audioItem.title;
        // When trackInfo is null, artist, album and genre are set to empty strings instead of
        // null. The comment is always cleared.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.val$audioItem.description;
        Audioplayer_1601882929_276b91f0e8.access$5100(this.outer);
        // showingTrackInfo is set just before dialog 2 opens.
        this.outer.showingTrackInfo = true;
        Audioplayer_1601882929_276b91f0e8.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
