package com.eldevan.djkupujapuja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The tags of a track, read with MediaMetadataRetriever.
 */
public final class TrackInfo {
	public String artist;
	public String album;
	public String genre;
	public String composer;
	public String performer;

	/**
	 * Reads the item's tags off the UI thread. Then, on the UI thread, the listener gets them, or
	 * noInfo runs when the track has none, or failed when it cannot be read.
	 */
	static void read(final Activity activity, final AudioItem item, final TrackInfoListener listener,
			final Runnable noInfo, final Runnable failed) {
		new Thread(() -> {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(Resolver.locate(activity, item.location), new HashMap<String, String>());
				final TrackInfo info = new TrackInfo();
				info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				info.composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
				info.performer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
				if (text(info.artist, info.album, info.genre, info.composer, info.performer).isEmpty()) {
					activity.runOnUiThread(noInfo);
				} else {
					activity.runOnUiThread(() -> listener.onTrackInfo(info));
				}
			} catch (RuntimeException e) {
				activity.runOnUiThread(failed);
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The screens' dialogs: 3 while the info is read, 2 the info.
	 */
	static Dialog createDialog(Activity activity, int id, String title, String text) {
		if (id == 3) {
			ProgressDialog reading = new ProgressDialog(activity);
			reading.setMessage(activity.getString(R.string.reading_track_info));
			return reading;
		} else if (id == 2) {
			return new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return null;
	}

	/**
	 * The fields that have a value, one a line.
	 */
	static String text(String... fields) {
		List<String> lines = new ArrayList<>();
		for (String field : fields) {
			if (!TextUtils.isEmpty(field)) {
				lines.add(field);
			}
		}
		return TextUtils.join("\n", lines);
	}
}
