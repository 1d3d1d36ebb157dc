package com.eldevan.djkupujapuja;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The playlist managers hand it each playlist they load or expand.
 */
public class AudioService extends Service {
	// The playlist that playback follows
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist source) {
		playlist = source;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
