package com.eldevan.djkupujapuja;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Finds where a track's audio is. A file name is taken on the audio server that the setting
 * R.string.audio_server_url names; a path or a URI is used as it is.
 */
public final class Resolver {
	public static final int ERROR_NOT_FOUND = -1;
	public static final int ERROR_NOT_CONNECTED = -3;

	public interface ResolveListener {
		void onResolved(ResolvedMedia resolvedMedia);

		void onError(String filename, int errorCode);
	}

	private Resolver() {
	}

	static String locate(Context context, String location) {
		if (location.startsWith("/") || Uri.parse(location).getScheme() != null) {
			return location;
		}
		return context.getString(R.string.audio_server_url) + location;
	}

	/**
	 * Tells the listener where the item plays from, or why it cannot: a missing file, or no
	 * network for a stream.
	 */
	static void resolve(Context context, AudioItem item, ResolveListener listener) {
		String location = locate(context, item.location);
		if (location.startsWith("/") && !new File(location).exists()) {
			listener.onError(location, ERROR_NOT_FOUND);
		} else if (location.startsWith("http") && !ConnectivityUtil.isConnected()) {
			listener.onError(location, ERROR_NOT_CONNECTED);
		} else {
			listener.onResolved(new ResolvedMedia(location));
		}
	}
}
