package com.eldevan.djkupujapuja;

import java.util.ArrayList;
import java.util.List;

/**
 * One track of a playlist as a screen shows it.
 */
public final class AudioItem {
	public final String title;
	public final String description;
	// A file name on the audio server, a file path or a URI
	public final String location;

	public AudioItem(String title, String description, String location) {
		this.title = title;
		this.description = description;
		this.location = location;
	}

	static List<AudioItem> of(Playlist playlist) {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < playlist.fileNames.length; i++) {
			items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.fileNames[i]));
		}
		return items;
	}
}
