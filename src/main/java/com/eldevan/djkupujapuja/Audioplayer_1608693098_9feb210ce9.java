/*
 * Lists the tracks of this screen's playlist, kept by its own playlist manager, and plays or
 * describes a touched track. onCreate registers for the manager's playlist broadcasts and asks it
 * to load PLAYLIST_FILE. A PLAYLIST_NOT_LOADED answer makes a new Playlist named after this screen
 * current and asks for it to be expanded and saved, while any other answer fills items and the
 * list from the manager's current playlist. A touch resolves the item through Resolver, and
 * PlayWhenResolved hands the media to AudioService. A long press shows dialog 3 and asks TrackInfo
 * for the item's info; the callback that answers fills the track fields and rebuilds dialog 2 from
 * them.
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
public class Audioplayer_1608693098_9feb210ce9 extends ListActivity implements AdapterView.OnItemLongClickListener {
    /**
     * Private file that both the load and the expand request name, so an expanded playlist is
     * saved where the next start loads it.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1608693098_9feb210ce9.playlist";

    /**
     * Set by PlayWhenResolved only for not-connected and not-found errors; it keeps the last such
     * message and nothing here clears it.
     */
    String errorMessage;
    /**
     * The track fields below are filled by ShowTrackInfo or ShowItemInfo, joined into trackText by
     * buildInfoText, and read when dialog 2 is created.
     */
    String trackTitle;
    String trackComposer;
    String trackPerformer;
    String trackAlbum;
    String trackComment;
    String trackDescription;
    /**
     * True once the info for dialog 2 has been gathered; clearTrackInfo resets it.
     */
    boolean trackInfoLoaded;
    private String trackText;
    /**
     * Empty until a playlist answer arrives; it is built from the same playlist as the adapter's
     * titles, so a list position indexes both.
     */
    private List<AudioItem> items = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the NOT_LOADED answer is told apart, by its suffix; LOADED and EXPANDED both
            // refresh the list.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // First start: this screen's playlist gets the app's tracks
                Audioplayer_1608693098_9feb210ce9_PlaylistManager.setCurrentPlaylist(
                        new Playlist("1608693098_9feb210ce9", getTitle().toString()));
                // Expands the playlist just made current, under this screen's action prefix; an
                // EXPANDED answer to it lands in the else branch.
                startService(AudioService.expandIntent(context, Audioplayer_1608693098_9feb210ce9_PlaylistManager.class,
                        Audioplayer_1608693098_9feb210ce9_PlaylistManager.getActionPrefix(), PLAYLIST_FILE));
            } else {
                // AudioItem.of walks fileNames and takes titles and descriptions at the same
                // index.
                items = AudioItem.of(Audioplayer_1608693098_9feb210ce9_PlaylistManager.getCurrentPlaylist());
                setListAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                        Audioplayer_1608693098_9feb210ce9_PlaylistManager.getCurrentPlaylist().titles));
            }
        }
    };

    /**
     * Shows the track's title on the screen, then starts playback of the resolved URI.
     */
    static void play(Audioplayer_1608693098_9feb210ce9 screen, AudioItem audioItem, ResolvedMedia resolvedMedia) {
        screen.setTitle(audioItem.title);
        AudioService.play(screen, resolvedMedia);
    }

    // The info of the last track is cleared
    static void clearTrackInfo(Audioplayer_1608693098_9feb210ce9 screen) {
        // The text stays null until buildInfoText runs again.
        screen.trackText = null;
        screen.trackInfoLoaded = false;
    }

    static void buildInfoText(Audioplayer_1608693098_9feb210ce9 screen) {
        // Fields go in the order composer, performer, album, comment, description.
        screen.trackText = TrackInfo.text(screen.trackComposer, screen.trackPerformer, screen.trackAlbum,
                screen.trackComment, screen.trackDescription);
    }

    // Dialog 2 is made anew with the info
    static void removeInfoDialog(Audioplayer_1608693098_9feb210ce9 screen) {
        // Removing the managed dialog makes the next showDialog(2) call onCreateDialog, so the new
        // trackText is used.
        screen.removeDialog(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getListView().setOnItemLongClickListener(this);
        // Registered before the load request starts, so the manager's answer has a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
                AudioService.playlistFilter(Audioplayer_1608693098_9feb210ce9_PlaylistManager.getActionPrefix()));
        startService(Audioplayer_1608693098_9feb210ce9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem audioItem = items.get(position);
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
        // When TrackInfo.createDialog returns null for an id, the ListActivity default handles it.
        Dialog dialog = TrackInfo.createDialog(this, id, trackTitle, trackText);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * Plays a touched item once Resolver has turned its location into media; it holds the screen
     * it was created from.
     */
    static final class PlayWhenResolved implements Resolver.ResolveListener
    {
        final AudioItem audioItem;
        final Audioplayer_1608693098_9feb210ce9 outer;

        @Override
        public final void onResolved(ResolvedMedia resolvedMedia)
        {
            // Forwards the resolved media together with the item this listener was created for.
            Audioplayer_1608693098_9feb210ce9.play(outer, audioItem, resolvedMedia);
        }

        @Override
        public final void onError(String errorMessage, int errorCode)
        {
            // Only ERROR_NOT_CONNECTED and ERROR_NOT_FOUND record the message; other codes are ignored.
            if(errorCode == Resolver.ERROR_NOT_CONNECTED
               ||
               errorCode == Resolver.ERROR_NOT_FOUND)
                outer.errorMessage = errorMessage;
        }

        PlayWhenResolved(Audioplayer_1608693098_9feb210ce9 outer,
                                                             AudioItem audioItem)
        {
            this.outer = outer;
            this.audioItem = audioItem;
        }
    }

    static final class ShowTrackInfo implements TrackInfoListener
    {
        final AudioItem audioItem;
        final Audioplayer_1608693098_9feb210ce9 outer;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown at the end.
            outer.removeDialog(3);
            Audioplayer_1608693098_9feb210ce9.clearTrackInfo(outer);
            outer.trackTitle = audioItem.title;

            // Without track info, the composer, performer and album fields become empty strings rather
            // than null.
            if(trackinfo != null)
            {
                outer.trackComposer = trackinfo.composer;
                outer.trackPerformer = trackinfo.performer;
                outer.trackAlbum = trackinfo.album;
            } else
            {
                outer.trackComposer = "";
                outer.trackPerformer = "";
                outer.trackAlbum = "";
            }

            outer.trackComment = "";
            outer.trackDescription = audioItem.description;
            // Builds trackText from the fields just set, before dialog 2 is recreated below.
            Audioplayer_1608693098_9feb210ce9.buildInfoText(outer);
            // Set before removeInfoDialog and showDialog(2) run.
            outer.trackInfoLoaded = true;

            Audioplayer_1608693098_9feb210ce9.removeInfoDialog(outer);
            outer.showDialog(2);
        }

        ShowTrackInfo(Audioplayer_1608693098_9feb210ce9 outer, AudioItem audioItem)
        {
            this.outer = outer;
            this.audioItem = audioItem;
        }
    }

    /**
     * Shows dialog 2 from the item's own title and description when TrackInfo has no info to give.
     */
    static final class ShowItemInfo implements Runnable
    {
        final AudioItem audioItem;
        final Audioplayer_1608693098_9feb210ce9 outer;

        @Override
        public final void run()
        {
            // Fallback that fills the same fields as a null-info result.
            outer.removeDialog(3);
            Audioplayer_1608693098_9feb210ce9.clearTrackInfo(outer);

            // Here removeInfoDialog runs before the fields are set, unlike in ShowTrackInfo.
            Audioplayer_1608693098_9feb210ce9.removeInfoDialog(outer);
            outer.trackTitle = audioItem.title;
            outer.trackComposer = "";
            outer.trackPerformer = "";
            outer.trackAlbum = "";
            outer.trackComment = "";
            outer.trackDescription = audioItem.description;
            Audioplayer_1608693098_9feb210ce9.buildInfoText(outer);
            outer.trackInfoLoaded = true;

            outer.showDialog(2);
        }

        ShowItemInfo(Audioplayer_1608693098_9feb210ce9 outer, AudioItem audioItem)
        {
            this.outer = outer;
            this.audioItem = audioItem;
        }
    }

    /**
     * Leaves trackText and trackInfoLoaded as the last successful read left them.
     */
    static final class ShowInfoError implements Runnable
    {
        final Audioplayer_1608693098_9feb210ce9 outer;

        @Override
        public final void run()
        {
            // Dismisses dialog 3, then shows a long toast.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        ShowInfoError(Audioplayer_1608693098_9feb210ce9 outer)
        {
            this.outer = outer;
        }
    }
}
