package com.eldevan.djkupujapuja;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: ACTION_PLAY plays the intent's data with MediaPlayer. The playlist
 * managers hand it each playlist they load or expand.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.eldevan.djkupujapuja.AudioService.action.PLAY";
	private static final String EXTRA_PREFIX = "com.eldevan.djkupujapuja.PlaylistManager.extra.";

	// The playlist that playback follows
	static volatile Playlist playlist;

	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static void play(Context context, ResolvedMedia media) {
		context.startService(new Intent(ACTION_PLAY, Uri.parse(media.uri), context, AudioService.class));
	}

	/**
	 * The screens' request to a playlist manager: expand its current playlist with the app's
	 * tracks, then save it under fileName.
	 */
	static Intent expandIntent(Context context, Class<?> manager, String prefix, String fileName) {
		return new Intent(prefix + "action.EXPAND", null, context, manager)
			.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
			.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
			.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
			.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
			.putExtra(EXTRA_PREFIX + "FILENAME", fileName)
			.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * The playlist manager's answers that a screen waits for.
	 */
	static IntentFilter playlistFilter(String prefix) {
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			player.setOnPreparedListener(MediaPlayer::start);
			try {
				player.setDataSource(intent.getDataString());
				player.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
