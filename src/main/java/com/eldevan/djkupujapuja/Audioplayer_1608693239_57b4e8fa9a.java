/*
 * Shows this screen's playlist as a list of titles and plays or describes a track when a row is
 * touched. onCreate registers a local receiver for the playlist manager's broadcasts and then asks
 * for PLAYLIST_FILE to be loaded. If the broadcast says nothing was loaded, the receiver sets a
 * fresh Playlist and asks for it to be expanded; otherwise it fills items and the list. A tap goes
 * through Resolver to PlayWhenResolved. A long press shows dialog 3 while TrackInfo reads tags on
 * another thread; one of the three callbacks then removes dialog 3 and either fills the dialog
 * fields and shows dialog 2, or shows a toast.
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
public class Audioplayer_1608693239_57b4e8fa9a extends ListActivity implements AdapterView.OnItemLongClickListener {
    /**
     * The same file name is given to the load request in onCreate and to the expand request in the
     * receiver.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1608693239_57b4e8fa9a.playlist";

    /**
     * Holds the resolved location of the track that failed, not an error message.
     */
    String lastResolveError;
    /**
     * onCreateDialog reads only dialogTitle and dialogText; buildInfoText makes dialogText from
     * the other dialog fields, so they must be set before it runs.
     */
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogGenre;
    String dialogDetails;
    String dialogLocation;
    boolean showingTrackInfo;
    private String dialogText;
    /**
     * onListItemClick and onItemLongClick look items up by list position, so it is replaced in the
     * receiver together with the adapter.
     */
    private List<AudioItem> items = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter is built from the manager's prefix, so only the suffix is checked; any
            // other matching action is taken as a loaded playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // First start: this screen's playlist gets the app's tracks
                Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.setCurrentPlaylist(
                        new Playlist("1608693239_57b4e8fa9a", getTitle().toString()));
                startService(AudioService.expandIntent(context, Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.class,
                        Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.getPrefix(), PLAYLIST_FILE));
            } else {
                // Reached on the main thread, since LocalBroadcastManager delivers there.
                items = AudioItem.of(Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.getCurrentPlaylist());
                setListAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                        Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.getCurrentPlaylist().titles));
            }
        }
    };

    /**
     * The title is set to the track's before AudioService is asked to play.
     */
    static void play(Audioplayer_1608693239_57b4e8fa9a screen, AudioItem audioItem, ResolvedMedia resolvedMedia) {
        screen.setTitle(audioItem.title);
        AudioService.play(screen, resolvedMedia);
    }

    // The info of the last track is cleared
    static void clearTrackInfo(Audioplayer_1608693239_57b4e8fa9a screen) {
        screen.dialogText = null;
        screen.showingTrackInfo = false;
    }

    /**
     * TrackInfo.text drops empty fields and joins the rest with newlines: artist "A", album "",
     * genre "G", details "" and location "x.mp3" give "A\nG\nx.mp3".
     */
    static void buildInfoText(Audioplayer_1608693239_57b4e8fa9a screen) {
        screen.dialogText = TrackInfo.text(screen.dialogArtist, screen.dialogAlbum, screen.dialogGenre,
                screen.dialogDetails, screen.dialogLocation);
    }

    // Dialog 2 is made anew with the info
    static void removeInfoDialog(Audioplayer_1608693239_57b4e8fa9a screen) {
        // Without the removal, showDialog(2) would reuse the earlier instance and skip
        // onCreateDialog.
        screen.removeDialog(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taps reach onListItemClick through ListActivity, but long presses need this listener.
        getListView().setOnItemLongClickListener(this);
        // Registered before the load starts, so that its reply broadcast is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
                AudioService.playlistFilter(Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.getPrefix()));
        startService(Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem audioItem = items.get(position);
        // Resolver calls the listener before it returns, on this thread.
        Resolver.resolve(this, audioItem, new PlayWhenResolved(this, audioItem));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> list, View view, int position, long id) {
        AudioItem audioItem = items.get(position);
        // Dialog 3 is shown first; each of the three callbacks removes it.
        showDialog(3);
        TrackInfo.read(this, audioItem, new ShowTrackInfo(this, audioItem),
                new ShowItemInfo(this, audioItem), new ShowInfoError(this));
        // Returning true consumes the long press, so no tap follows.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = TrackInfo.createDialog(this, id, dialogTitle, dialogText);
        // Ids other than 2 and 3 get null from TrackInfo and go to the platform.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * The static class holds the screen and the item, because the listener needs both.
     */
    static final class PlayWhenResolved implements Resolver.ResolveListener {

        final Audioplayer_1608693239_57b4e8fa9a outer;
        final AudioItem item;

        PlayWhenResolved(Audioplayer_1608693239_57b4e8fa9a outer, AudioItem audioItem) {
            this.outer = outer;
            item = audioItem;
        }

        @Override
        public final void onResolved(ResolvedMedia resolvedmedia) {
            Audioplayer_1608693239_57b4e8fa9a.play(outer, item, resolvedmedia);
        }

        @Override
        public final void onError(String location, int errorCode) {
            // Only ERROR_NOT_CONNECTED and ERROR_NOT_FOUND record their message. Other codes
            // leave lastResolveError unchanged.
            if (errorCode == Resolver.ERROR_NOT_CONNECTED || errorCode == Resolver.ERROR_NOT_FOUND) {
                // For example, a missing "/music/x.mp3" gives ERROR_NOT_FOUND, stores that path,
                // and plays nothing.
                outer.lastResolveError = location;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoListener {

        final Audioplayer_1608693239_57b4e8fa9a outer;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1608693239_57b4e8fa9a outer, AudioItem audioItem) {
            this.outer = outer;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // Every dialog field is set before showDialog(2). A null trackinfo leaves artist, album
            // and genre empty rather than null, and details is always empty.
            outer.removeDialog(3);
            // Resets dialogText and showingTrackInfo before the new values are written.
            Audioplayer_1608693239_57b4e8fa9a.clearTrackInfo(outer);
            outer.dialogTitle = item.title;
            if (trackinfo != null) {
                outer.dialogArtist = trackinfo.artist;
                outer.dialogAlbum = trackinfo.album;
                outer.dialogGenre = trackinfo.genre;
            } else {
                outer.dialogArtist = "";
                outer.dialogAlbum = "";
                outer.dialogGenre = "";
            }
            outer.dialogDetails = "";
            outer.dialogLocation = item.location;
            Audioplayer_1608693239_57b4e8fa9a.buildInfoText(outer);
            outer.showingTrackInfo = true;
            // Dialog 2 is dropped only after dialogText is rebuilt, so the showDialog below
            // creates it with the new text.
            Audioplayer_1608693239_57b4e8fa9a.removeInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Runs when the track has no tags: dialog 2 shows only the title and the location.
     */
    static final class ShowItemInfo implements Runnable {

        final Audioplayer_1608693239_57b4e8fa9a outer;
        final AudioItem item;

        ShowItemInfo(Audioplayer_1608693239_57b4e8fa9a outer, AudioItem audioItem) {
            this.outer = outer;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Fills the same fields as the track-info path, but artist, album, genre and details are
            // always empty here.
            outer.removeDialog(3);
            Audioplayer_1608693239_57b4e8fa9a.clearTrackInfo(outer);
            Audioplayer_1608693239_57b4e8fa9a.removeInfoDialog(outer);
            outer.dialogTitle = item.title;
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogGenre = "";
            outer.dialogDetails = "";
            outer.dialogLocation = item.location;
            Audioplayer_1608693239_57b4e8fa9a.buildInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Runs when the tags could not be read at all.
     */
    static final class ShowInfoError implements Runnable {

        final Audioplayer_1608693239_57b4e8fa9a outer;

        ShowInfoError(Audioplayer_1608693239_57b4e8fa9a outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
