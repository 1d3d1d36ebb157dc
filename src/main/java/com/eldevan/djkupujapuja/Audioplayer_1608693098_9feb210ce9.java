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

import java.util.ArrayList;
import java.util.List;

/**
 * An audio player screen: the tracks of its playlist, which its PlaylistManager loads or, on the
 * first start, expands from the app's tracks and saves. A touch plays a track, a long press
 * shows its info.
 */
public class Audioplayer_1608693098_9feb210ce9 extends ListActivity implements AdapterView.OnItemLongClickListener {
    private static final String PLAYLIST_FILE = "Audioplayer_1608693098_9feb210ce9.playlist";

    String errorMessage;
    String trackTitle;
    String trackComposer;
    String trackPerformer;
    String trackAlbum;
    String trackComment;
    String trackDescription;
    boolean trackInfoLoaded;
    private String trackText;
    private List<AudioItem> items = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // First start: this screen's playlist gets the app's tracks
                Audioplayer_1608693098_9feb210ce9_PlaylistManager.setCurrentPlaylist(
                        new Playlist("1608693098_9feb210ce9", getTitle().toString()));
                startService(AudioService.expandIntent(context, Audioplayer_1608693098_9feb210ce9_PlaylistManager.class,
                        Audioplayer_1608693098_9feb210ce9_PlaylistManager.getActionPrefix(), PLAYLIST_FILE));
            } else {
                items = AudioItem.of(Audioplayer_1608693098_9feb210ce9_PlaylistManager.getCurrentPlaylist());
                setListAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                        Audioplayer_1608693098_9feb210ce9_PlaylistManager.getCurrentPlaylist().titles));
            }
        }
    };

    static void access$3300(Audioplayer_1608693098_9feb210ce9 screen, AudioItem audioItem, ResolvedMedia resolvedMedia) {
        screen.setTitle(audioItem.title);
        AudioService.play(screen, resolvedMedia);
    }

    // The info of the last track is cleared
    static void access$5300(Audioplayer_1608693098_9feb210ce9 screen) {
        screen.trackText = null;
        screen.trackInfoLoaded = false;
    }

    static void access$5100(Audioplayer_1608693098_9feb210ce9 screen) {
        screen.trackText = TrackInfo.text(screen.trackComposer, screen.trackPerformer, screen.trackAlbum,
                screen.trackComment, screen.trackDescription);
    }

    // Dialog 2 is made anew with the info
    static void access$5500(Audioplayer_1608693098_9feb210ce9 screen) {
        screen.removeDialog(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getListView().setOnItemLongClickListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
                AudioService.playlistFilter(Audioplayer_1608693098_9feb210ce9_PlaylistManager.getActionPrefix()));
        startService(Audioplayer_1608693098_9feb210ce9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem audioItem = items.get(position);
        Resolver.resolve(this, audioItem, new Audioplayer_1608693098_9feb210ce9$16(this, audioItem));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> list, View view, int position, long id) {
        AudioItem audioItem = items.get(position);
        showDialog(3);
        TrackInfo.read(this, audioItem, new Audioplayer_1608693098_9feb210ce9$17(this, audioItem),
                new Audioplayer_1608693098_9feb210ce9$18(this, audioItem), new Audioplayer_1608693098_9feb210ce9$19(this));
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = TrackInfo.createDialog(this, id, trackTitle, trackText);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }
}
