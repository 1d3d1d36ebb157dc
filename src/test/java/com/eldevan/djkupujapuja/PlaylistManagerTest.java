/*
 * Drives the four PlaylistManager services through start intents for expand, save, load and
 * cancel, and checks the broadcasts each one sends back, written as "WHAT STATUS". send registers
 * a receiver, records the intents as started services and lets Phone start them and run the
 * loopers before it unregisters. Each manager holds its current playlist in static state, set and
 * read through static methods, and expansion and loading also publish the playlist in
 * AudioService.playlist. Stored playlists are files in the app's storage, written here directly
 * when a test needs bad or empty content.
 */
package com.eldevan.djkupujapuja;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extra names share one prefix for every manager, while action and broadcast names carry the
	 * manager's own prefix.
	 */
	private static final String EXTRA = "com.eldevan.djkupujapuja.PlaylistManager.extra.";
	private static final String[] FILES = {"one.mp3", "two.mp3"};

	private final Application context = RuntimeEnvironment.getApplication();
	private final Phone phone = new Phone();

	private static String prefix(Class<?> manager)
	{
		// For example, Audioplayer_1608693239_57b4e8fa9a_PlaylistManager gives
		// "com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager.".
		return "com.eldevan.djkupujapuja." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
	}

	// Starts the intents as the app does and answers what the manager broadcast, as "WHAT STATUS"
	private List<String> send(Intent... intents) throws Exception
	{
		final List<String> answers = new ArrayList<>();
		// The prefix comes from the first intent's component, so every intent in one call must
		// name a component and target the same manager.
		String prefix = prefix(Class.forName(intents[0].getComponent().getClassName()));
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String what : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(prefix + "broadcast." + what);
		}
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Keeps the action's last segment and adds the status if one is present, as in
				// "PLAYLIST_NOT_LOADED NOT_FOUND".
				answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		for (Intent intent : intents)
		{
			// startService only records the intents, and run then starts them in order and settles
			// the loopers.
			context.startService(intent);
		}
		phone.run();
		// Unregistering stops broadcasts from later calls being added to a list that has already
		// been returned.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		return answers;
	}

	private Intent intent(Class<?> manager, String action)
	{
		// Builds an explicit intent with no data, naming the manager class as its component.
		return new Intent(prefix(manager) + "action." + action, null, context, manager);
	}

	private Intent expandIntent(Class<?> manager, String fileName)
	{
		return AudioService.expandIntent(context, manager, prefix(manager), fileName);
	}

	private static void assertTracks(Playlist playlist)
	{
		// Expansion yields two tracks with these file names, titles, descriptions and MIME types.
		assertArrayEquals(FILES, playlist.fileNames);
		assertArrayEquals(new String[] {"Track one", "Track two"}, playlist.titles);
		assertArrayEquals(new String[] {"The first track", "The second track"}, playlist.descriptions);
		assertArrayEquals(new String[] {"audio/mpeg", "audio/mpeg"}, playlist.trackTypes);
	}

	@Test
	public void manager1601882923ExpandsSavesAndLoads() throws Exception
	{
		Class<?> manager = Audioplayer_1601882923_9ad8d118df_PlaylistManager.class;
		Playlist source = new Playlist("p23", "Twenty-three");
		source.artist = "Artist";
		// The source holds only an id, a title and one detail, and expansion fills in the tracks.
		Audioplayer_1601882923_9ad8d118df_PlaylistManager.setCurrentPlaylist(source);
		// A single expand request is answered first with expanded and then with saved.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(expandIntent(manager, "p23.txt")).toString());
		assertTracks(AudioService.playlist);
		// Clearing the current playlist forces the load below to read it from the file.
		Audioplayer_1601882923_9ad8d118df_PlaylistManager.setCurrentPlaylist(null);

		assertEquals("[PLAYLIST_LOADED]", send(Audioplayer_1601882923_9ad8d118df_PlaylistManager.loadIntent(context, "p23.txt")).toString());
		Playlist loaded = Audioplayer_1601882923_9ad8d118df_PlaylistManager.getCurrentPlaylist();
		assertTracks(loaded);
		assertEquals("Artist", loaded.artist);
		// The loaded playlist is the very object published in AudioService.playlist.
		assertSame(loaded, AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1601882923_9ad8d118df_PlaylistManager.getStatus(context));
	}

	@Test
	public void manager1601882929ExpandsSavesAndLoads() throws Exception
	{
		Class<?> manager = Audioplayer_1601882929_276b91f0e8_PlaylistManager.class;
		Playlist source = new Playlist("p29", "Twenty-nine");
		source.author = "Author";
		Audioplayer_1601882929_276b91f0e8_PlaylistManager.setCurrentPlaylist(source);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(expandIntent(manager, "p29.txt")).toString());
		assertTracks(AudioService.playlist);
		// Saving has finished by the time the broadcasts have been collected.
		assertFalse(Audioplayer_1601882929_276b91f0e8_PlaylistManager.isSaving(context));

		assertEquals("[PLAYLIST_LOADED]", send(Audioplayer_1601882929_276b91f0e8_PlaylistManager.createLoadIntent(context, "p29.txt")).toString());
		Playlist loaded = Audioplayer_1601882929_276b91f0e8_PlaylistManager.getCurrentPlaylist();
		assertTracks(loaded);
		assertEquals("Author", loaded.author);
		assertEquals("Twenty-nine", loaded.title);
	}

	@Test
	public void manager1608693098ExpandsSavesAndLoads() throws Exception
	{
		Class<?> manager = Audioplayer_1608693098_9feb210ce9_PlaylistManager.class;
		Playlist source = new Playlist("p98", "Ninety-eight");
		source.creator = "Creator";
		Audioplayer_1608693098_9feb210ce9_PlaylistManager.setCurrentPlaylist(source);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(expandIntent(manager, "p98.txt")).toString());
		assertTracks(AudioService.playlist);

		assertEquals("[PLAYLIST_LOADED]", send(Audioplayer_1608693098_9feb210ce9_PlaylistManager.createLoadIntent(context, "p98.txt")).toString());
		Playlist loaded = Audioplayer_1608693098_9feb210ce9_PlaylistManager.getCurrentPlaylist();
		assertTracks(loaded);
		assertEquals("Creator", loaded.creator);
		assertEquals("Ninety-eight", loaded.title);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1608693098_9feb210ce9_PlaylistManager.readStatus(context));
	}

	@Test
	public void manager1608693239ExpandsSavesAndLoads() throws Exception
	{
		Class<?> manager = Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.class;
		Playlist source = new Playlist("p39", "Thirty-nine");
		Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.setCurrentPlaylist(source);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(expandIntent(manager, "p39.txt")).toString());
		assertTracks(AudioService.playlist);

		assertEquals("[PLAYLIST_LOADED]", send(Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.createLoadIntent(context, "p39.txt")).toString());
		Playlist loaded = Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.getCurrentPlaylist();
		assertTracks(loaded);
		assertEquals("p39", loaded.id);

		// Expanding again adds the tracks to those it holds
		send(expandIntent(manager, ""));
		assertEquals(4, Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.getCurrentPlaylist().fileNames.length);
	}

	@Test
	public void loadThatFindsNoPlaylistSaysWhy() throws Exception
	{
		Class<?> manager = Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.class;
		// A missing file is reported as not loaded with NOT_FOUND.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", send(intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "none.txt")).toString());
		// Without a file name the answer is an ERROR broadcast rather than a not-loaded one.
		assertEquals("[ERROR ERROR_LOADING]", send(intent(manager, "LOAD")).toString());

		// Content that does not parse into a complete playlist is reported as ERROR_LOADING.
		write("bad.txt", "fileNames=two\n");
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", send(intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "bad.txt")).toString());
		write("empty.txt", "");
		for (Class<?> each : new Class<?>[] {Audioplayer_1601882923_9ad8d118df_PlaylistManager.class, Audioplayer_1601882929_276b91f0e8_PlaylistManager.class,
			Audioplayer_1608693098_9feb210ce9_PlaylistManager.class, manager})
		{
			// All four managers treat an empty file as a failed load.
			assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", send(intent(each, "LOAD").putExtra(EXTRA + "FILENAME", "empty.txt")).toString());
		}

		Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
		send(intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "old.txt"));
		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age passed below, so the
		// load reports STALE.
		Thread.sleep(5);
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", send(intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "old.txt")
			.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)).toString());
		assertEquals(PlaylistStatus.STALE, Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.readStatus(context));
	}

	@Test
	public void saveAnswersSavedOrError() throws Exception
	{
		Class<?> manager = Audioplayer_1608693098_9feb210ce9_PlaylistManager.class;
		Audioplayer_1608693098_9feb210ce9_PlaylistManager.setCurrentPlaylist(new Playlist("s", "Saved"));
		// Save needs both a file name and a current playlist, and missing either gives
		// ERROR_SAVING.
		assertEquals("[PLAYLIST_SAVED]", send(intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "s.txt")).toString());
		assertEquals("[ERROR ERROR_SAVING]", send(intent(manager, "SAVE")).toString());
		Audioplayer_1608693098_9feb210ce9_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("[ERROR ERROR_SAVING]", send(intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "s.txt")).toString());
		// Expanding with no current playlist is answered with ERROR_EXPANDING.
		assertEquals("[ERROR ERROR_EXPANDING]", send(expandIntent(manager, "s.txt")).toString());
	}

	@Test
	public void cancelStopsTheLoad() throws Exception
	{
		Class<?> manager = Audioplayer_1601882929_276b91f0e8_PlaylistManager.class;
		Audioplayer_1601882929_276b91f0e8_PlaylistManager.setCurrentPlaylist(new Playlist("c", "Cancelled"));
		send(intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "c.txt"));

		// Both start commands are delivered in a single startServices pass before the loopers run
		// again, so the cancel arrives while the load is still pending.
		assertEquals("[ERROR CANCELLED_LOADING]", send(Audioplayer_1601882929_276b91f0e8_PlaylistManager.createLoadIntent(context, "c.txt"),
			intent(manager, "CANCEL")).toString());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1601882929_276b91f0e8_PlaylistManager.getStatus(context));
		assertFalse(Audioplayer_1601882929_276b91f0e8_PlaylistManager.isLoading(context));
	}

	private void write(String fileName, String text) throws Exception
	{
		// Writes the text as UTF-8 without adding a newline.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void expanderKeepsTheDetailsAndStopsWhenCancelled()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("e", "Expanded");
		expander.album = "Album";
		// A new expander is pending until it has expanded.
		assertTrue(expander.isPending());
		Playlist playlist = expander.expand(FILES, new String[] {"Only one title"}, FILES, FILES).getPlaylist();
		assertEquals("Album", playlist.album);
		// A title array shorter than the file names is padded with empty titles.
		assertArrayEquals(new String[] {"Only one title", ""}, playlist.titles);

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("e", "Expanded");
		// Cancelled before expanding, the expander produces a playlist with no files.
		cancelled.cancel();
		assertEquals(0, cancelled.expand(FILES, FILES, FILES, FILES).getPlaylist().fileNames.length);
		assertTrue(cancelled.isCancelled());
	}
}
