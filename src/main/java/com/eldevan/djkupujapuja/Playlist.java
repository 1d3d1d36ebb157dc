package com.eldevan.djkupujapuja;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its details and its tracks, one track per index of fileNames, titles, descriptions
 * and trackTypes. PlaylistLoader saves it to the app's files and loads it back; PlaylistExpander
 * adds tracks to it.
 */
public class Playlist {
	public String id;
	public String title;
	public String albumId;
	public String date;
	public String source;
	public String artist;
	public String album;
	public String author;
	public String createdDate;
	public String description;
	public String modifiedDate;
	public String name;
	public String creator;
	public String created;
	public String[] fileNames = new String[0];
	public String[] titles = new String[0];
	public String[] descriptions = new String[0];
	public String[] trackTypes = new String[0];

	public Playlist() {
	}

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	// The fields that are saved
	private static final List<Field> FIELDS = new ArrayList<>();

	static {
		for (Field field : Playlist.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				FIELDS.add(field);
			}
		}
	}

	// What a loader or an expander is doing
	enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

	/**
	 * Saves a playlist in the app's files and loads it back. The file holds each field by name,
	 * each track as name.index, and lastUpdated.
	 */
	public static class PlaylistLoader {
		public enum LoaderCancelMode { NONE, CANCEL }

		private static final String LAST_UPDATED = "lastUpdated";

		// Read while a load or save runs: CANCEL stops it
		public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
		// When the playlist was saved, in milliseconds
		public long lastUpdated;
		private volatile State state = State.PENDING;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, IOException when it is not a
		 * playlist. An empty file fails without an exception.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			try {
				Properties properties = new Properties();
				InputStream in = context.openFileInput(fileName);
				try {
					properties.load(new InputStreamReader(in, "UTF-8"));
				} finally {
					in.close();
				}
				if (properties.isEmpty()) {
					return;
				}
				Playlist loaded = new Playlist();
				for (Field field : FIELDS) {
					if (cancelled()) {
						return;
					}
					String value = properties.getProperty(field.getName());
					if (field.getType() == String[].class) {
						String[] tracks = new String[Integer.parseInt(value)];
						for (int i = 0; i < tracks.length; i++) {
							tracks[i] = properties.getProperty(field.getName() + "." + i, "");
						}
						field.set(loaded, tracks);
					} else {
						field.set(loaded, value);
					}
				}
				lastUpdated = Long.parseLong(properties.getProperty(LAST_UPDATED));
				playlist = loaded;
				state = State.DONE;
			} catch (NumberFormatException | IllegalAccessException e) {
				throw new IOException(fileName + " is not a playlist", e);
			} finally {
				if (state == State.RUNNING) {
					state = State.FAILED;
				}
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			try {
				Properties properties = new Properties();
				for (Field field : FIELDS) {
					if (cancelled()) {
						return;
					}
					Object value = field.get(playlist);
					if (value instanceof String[]) {
						String[] tracks = (String[]) value;
						properties.setProperty(field.getName(), String.valueOf(tracks.length));
						for (int i = 0; i < tracks.length; i++) {
							properties.setProperty(field.getName() + "." + i, tracks[i]);
						}
					} else if (value != null) {
						properties.setProperty(field.getName(), (String) value);
					}
				}
				lastUpdated = System.currentTimeMillis();
				properties.setProperty(LAST_UPDATED, String.valueOf(lastUpdated));
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					properties.store(new OutputStreamWriter(out, "UTF-8"), null);
				} finally {
					out.close();
				}
				state = State.DONE;
			} catch (IllegalAccessException e) {
				throw new IOException(e);
			} finally {
				if (state == State.RUNNING) {
					state = State.FAILED;
				}
			}
		}

		private boolean cancelled() {
			if (cancelMode == LoaderCancelMode.CANCEL) {
				state = State.CANCELLED;
			}
			return state == State.CANCELLED;
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}
	}

	/**
	 * Builds the expanded playlist: the details set on it, and the tracks it holds followed by one
	 * track per index of the arrays given to expand().
	 */
	public static class PlaylistExpander extends Playlist {
		private State state = State.PENDING;

		public PlaylistExpander(String id, String title) {
			super(id, title);
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			synchronized (this) {
				if (state != State.PENDING) {
					return this;
				}
				state = State.RUNNING;
			}
			String[] newFileNames = append(this.fileNames, files, files.length);
			String[] newTitles = append(this.titles, titles, files.length);
			String[] newDescriptions = append(this.descriptions, descriptions, files.length);
			String[] newTrackTypes = append(this.trackTypes, trackTypes, files.length);
			synchronized (this) {
				if (state == State.RUNNING) {
					this.fileNames = newFileNames;
					this.titles = newTitles;
					this.descriptions = newDescriptions;
					this.trackTypes = newTrackTypes;
					state = State.DONE;
				}
			}
			return this;
		}

		// The tracks followed by count values, "" where the values run out
		private static String[] append(String[] tracks, String[] values, int count) {
			String[] result = Arrays.copyOf(tracks, tracks.length + count);
			for (int i = 0; i < count; i++) {
				result[tracks.length + i] = i < values.length ? values[i] : "";
			}
			return result;
		}

		public Playlist getPlaylist() {
			return this;
		}

		public synchronized void cancel() {
			state = State.CANCELLED;
		}

		public synchronized boolean isPending() {
			return state == State.PENDING;
		}

		public synchronized boolean isRunning() {
			return state == State.RUNNING;
		}

		public synchronized boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
