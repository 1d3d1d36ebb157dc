/*
 * Runs one audio player screen over its playlist manager's local broadcasts and the shared info
 * fields. onCreate registers the receiver and asks the manager to load PLAYLIST_FILE. A not-loaded
 * answer sets a fresh playlist and asks for an expand and save, and any other answer rebuilds the
 * list from the manager's current playlist. A touch resolves the item and plays it through
 * AudioService. A long press shows dialog 3 while TrackInfo reads the track; each callback removes
 * dialog 3 and then either fills the info fields and shows dialog 2, or shows a toast.
 */
package com.eldevan.djkupujapuja;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * An audio player screen: the tracks of its playlist, which its PlaylistManager loads or, on the
 * first start, expands from the app's tracks and saves. A touch plays a track, a long press
 * shows its info.
 */
public class Audioplayer_1601882929_276b91f0e8 extends ListActivity implements AdapterView.OnItemLongClickListener {
    private static final String PLAYLIST_FILE = "Audioplayer_1601882929_276b91f0e8.playlist";

    String unresolvedFilename;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set to true once the info text is built and shown, and set back to false by clearTrackInfo.
     */
    boolean showingTrackInfo;
    private String infoText;
    /**
     * Indexed by list position, so it must hold the tracks in the adapter's order; it stays empty
     * until a playlist broadcast arrives.
     */
    private List<AudioItem> items = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter from playlistFilter takes three actions, so PLAYLIST_LOADED and
            // PLAYLIST_EXPANDED both reach the else branch and refresh the list.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // First start: this screen's playlist gets the app's tracks
                Audioplayer_1601882929_276b91f0e8_PlaylistManager.setCurrentPlaylist(
                        new Playlist("1601882929_276b91f0e8", getTitle().toString()));
                // The new playlist is set as current first, because the expand request works on
                // the manager's current playlist.
                startService(AudioService.expandIntent(context, Audioplayer_1601882929_276b91f0e8_PlaylistManager.class,
                        Audioplayer_1601882929_276b91f0e8_PlaylistManager.getPrefix(), PLAYLIST_FILE));
            } else {
                // The items and the adapter titles come from the same current playlist, so a
                // clicked position points at the matching AudioItem.
                items = AudioItem.of(Audioplayer_1601882929_276b91f0e8_PlaylistManager.getCurrentPlaylist());
                setListAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                        Audioplayer_1601882929_276b91f0e8_PlaylistManager.getCurrentPlaylist().titles));
            }
        }
    };

    static void play(Audioplayer_1601882929_276b91f0e8 screen, AudioItem audioItem, ResolvedMedia resolvedMedia) {
        screen.setTitle(audioItem.title);
        AudioService.play(screen, resolvedMedia);
    }

    // The info of the last track is cleared
    static void clearTrackInfo(Audioplayer_1601882929_276b91f0e8 screen) {
        screen.infoText = null;
        screen.showingTrackInfo = false;
    }

    static void buildInfoText(Audioplayer_1601882929_276b91f0e8 screen) {
        // The title is not part of this text; onCreateDialog passes infoTitle to
        // TrackInfo.createDialog separately.
        screen.infoText = TrackInfo.text(screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment,
                screen.infoDescription);
    }

    // Dialog 2 is made anew with the info
    static void removeInfoDialog(Audioplayer_1601882929_276b91f0e8 screen) {
        screen.removeDialog(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getListView().setOnItemLongClickListener(this);
        // Registered before the load request is started, so the manager's answer cannot arrive
        // while no receiver is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
                AudioService.playlistFilter(Audioplayer_1601882929_276b91f0e8_PlaylistManager.getPrefix()));
        startService(Audioplayer_1601882929_276b91f0e8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered here because the receiver holds this activity, and a later broadcast would
        // otherwise call setListAdapter on a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem audioItem = items.get(position);
        // Resolver answers synchronously, either with onResolved, which plays the track, or with
        // onError for a missing file or a stream with no network.
        Resolver.resolve(this, audioItem, new PlayWhenResolved(this, audioItem));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> list, View view, int position, long id) {
        AudioItem audioItem = items.get(position);
        // Dialog 3 stays up while the info is read; each of the three callbacks removes it first.
        showDialog(3);
        TrackInfo.read(this, audioItem, new ShowTrackInfo(this, audioItem),
                new ShowItemInfo(this, audioItem), new ShowInfoError(this));
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // For an id that TrackInfo.createDialog returns null for, the Activity's default handling
        // is used instead.
        Dialog dialog = TrackInfo.createDialog(this, id, infoTitle, infoText);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    static final class PlayWhenResolved implements Resolver.ResolveListener {
        final Audioplayer_1601882929_276b91f0e8 outer;
        final AudioItem audioItem;

        PlayWhenResolved(Audioplayer_1601882929_276b91f0e8 outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResolved(ResolvedMedia resolvedMedia) {
            Audioplayer_1601882929_276b91f0e8.play(outer, audioItem, resolvedMedia);
        }

        @Override
        public final void onError(String filename, int statusCode) {
            // Only ERROR_NOT_CONNECTED and ERROR_NOT_FOUND record the filename on the outer
            // class. Every other code is ignored.
            if (statusCode == Resolver.ERROR_NOT_CONNECTED || statusCode == Resolver.ERROR_NOT_FOUND) {
                // This field has no reader in this class.
                outer.unresolvedFilename = filename;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoListener {
        final Audioplayer_1601882929_276b91f0e8 outer;
        final AudioItem audioItem;

        ShowTrackInfo(Audioplayer_1601882929_276b91f0e8 outer,
                AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.outer.removeDialog(3);
            Audioplayer_1601882929_276b91f0e8.clearTrackInfo(this.outer);
            this.outer.infoTitle = this.audioItem.title;
            // A null trackInfo still shows a dialog; its artist, album and genre are blank and
            // only the item's description is filled in.
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            // The comment is always blank here, because nothing from trackInfo is copied into it.
            this.outer.infoComment = "";
            this.outer.infoDescription = this.audioItem.description;
            Audioplayer_1601882929_276b91f0e8.buildInfoText(this.outer);
            this.outer.showingTrackInfo = true;
            // The old dialog 2 is dropped only after the fields are filled, so showDialog(2) calls
            // onCreateDialog again and builds the dialog from this track's text.
            Audioplayer_1601882929_276b91f0e8.removeInfoDialog(this.outer);
            this.outer.showDialog(2);
        }
    }

    static final class ShowItemInfo implements Runnable {
        final Audioplayer_1601882929_276b91f0e8 outer;
        final AudioItem audioItem;

        ShowItemInfo(Audioplayer_1601882929_276b91f0e8 outer,
                AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audioplayer_1601882929_276b91f0e8.clearTrackInfo(this.outer);
            // Unlike the TrackInfoListener path, removeInfoDialog runs here before the fields are
            // filled in.
            Audioplayer_1601882929_276b91f0e8.removeInfoDialog(this.outer);
            this.outer.infoTitle = this.audioItem.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoDescription = this.audioItem.description;
            Audioplayer_1601882929_276b91f0e8.buildInfoText(this.outer);
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    static final class ShowInfoError implements Runnable {
        final Audioplayer_1601882929_276b91f0e8 outer;

        ShowInfoError(Audioplayer_1601882929_276b91f0e8 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // On failure only the progress dialog goes away; the info fields keep the last track's
            // values.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
