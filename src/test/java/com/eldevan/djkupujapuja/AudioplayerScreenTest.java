/*
 * Runs the same checks on each of the three list screens in SCREENS: the track list on first and
 * later starts, playing a touched track, going offline, and the info dialog shown on a long press.
 * Screens are built through setup and then settled with Phone, which starts the services they
 * request and runs the loopers. Every controller is kept in opened so tearDown can destroy the
 * screen. Media playback and metadata come from Robolectric shadows keyed by the data source of
 * each track URI.
 */
package com.eldevan.djkupujapuja;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreenTest
{
	/**
	 * The offline test casts screens by their index in this list, so the order matters.
	 */
	private static final List<Class<? extends ListActivity>> SCREENS = Arrays.asList(Audioplayer_1601882929_276b91f0e8.class,
		Audioplayer_1608693098_9feb210ce9.class, Audioplayer_1608693239_57b4e8fa9a.class);
	/**
	 * These URIs serve as data source keys for the shadow media player and the metadata retriever.
	 */
	private static final String ONE = "http://localhost:8080/one.mp3";
	private static final String TWO = "http://localhost:8080/two.mp3";

	private final Application context = RuntimeEnvironment.getApplication();
	private final Phone phone = new Phone();

	private final List<ActivityController<? extends ListActivity>> opened = new ArrayList<>();

	private ListActivity open(Class<? extends ListActivity> screen) throws Exception
	{
		// setup takes the screen through create, start, resume and visible, and run then settles
		// any work it started.
		opened.add(Robolectric.buildActivity(screen).setup());
		phone.run();
		return opened.get(opened.size() - 1).get();
	}

	// The broadcast manager outlives the test: no screen of it may stay registered
	@After
	public void tearDown()
	{
		for (ActivityController<? extends ListActivity> controller : opened)
		{
			controller.destroy();
		}
	}

	/**
	 * Returns the adapter's items in list order, compared as objects against title strings.
	 */
	private static List<Object> tracks(ListActivity activity)
	{
		List<Object> tracks = new ArrayList<>();
		ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			tracks.add(adapter.getItem(i));
		}
		return tracks;
	}

	@Test
	public void firstStartExpandsAndSavesTheTracksTheNextLoadsThem() throws Exception
	{
		for (Class<? extends ListActivity> screen : SCREENS)
		{
			assertEquals(Arrays.asList("Track one", "Track two"), tracks(open(screen)));

			// What the second start shows comes from the saved file
			String fileName = screen.getSimpleName() + ".playlist";
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.load(context, fileName);
			Playlist saved = loader.getPlaylist(context);
			// Changing a title in the saved file shows that the second start reads that file
			// instead of expanding again.
			saved.titles[0] = "Saved track";
			new Playlist.PlaylistLoader(saved).save(context, fileName);
			assertEquals(Arrays.asList("Saved track", "Track two"), tracks(open(screen)));
		}
	}

	@Test
	public void touchingATrackPlaysIt() throws Exception
	{
		// Media info with duration 1000 and preparation delay 0 lets the shadow player prepare the
		// first track at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
		for (Class<? extends ListActivity> screen : SCREENS)
		{
			ListActivity activity = open(screen);
			shadowOf(activity.getListView()).performItemClick(0);
			phone.run();

			// The AudioService instance is the single one that Phone started for that class.
			AudioService service = phone.service(AudioService.class);
			assertEquals(DataSource.toDataSource(ONE), shadowOf(service.player).getDataSource());
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
			// The screen's title becomes the title of the touched track.
			assertEquals("Track one", activity.getTitle());
		}
	}

	@Test
	public void offlineTheTrackIsNotResolved() throws Exception
	{
		List<ListActivity> screens = new ArrayList<>();
		for (Class<? extends ListActivity> screen : SCREENS)
		{
			screens.add(open(screen));
		}
		// All screens are opened while online, and the network is removed only before the clicks.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (ListActivity screen : screens)
		{
			shadowOf(screen.getListView()).performItemClick(1);
		}
		// Each screen records the unresolved URI in a field of its own, and no service start is
		// requested.
		assertEquals(TWO, ((Audioplayer_1601882929_276b91f0e8) screens.get(0)).unresolvedFilename);
		assertEquals(TWO, ((Audioplayer_1608693098_9feb210ce9) screens.get(1)).errorMessage);
		assertEquals(TWO, ((Audioplayer_1608693239_57b4e8fa9a) screens.get(2)).lastResolveError);
		assertNull(shadowOf(context).peekNextStartedService());
	}

	private static void longPress(ListActivity activity, int position) throws Exception
	{
		// Calls the long-click listener directly with a null view and an id equal to the position.
		activity.getListView().getOnItemLongClickListener().onItemLongClick(activity.getListView(), null, position, position);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	private static String infoShown() throws Exception
	{
		// Waits for the progress dialog to be replaced by the info dialog, whose title and message
		// are returned as "title: message".
		Phone.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	@Test
	public void trackInfoShowsWhatTheTrackHas() throws Exception
	{
		for (int key : new int[] {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
			MediaMetadataRetriever.METADATA_KEY_GENRE, MediaMetadataRetriever.METADATA_KEY_COMPOSER,
			MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST})
		{
			// Each value is "tag" plus the key constant, so tag2 is the artist (2), tag1 the album
			// (1), tag6 the genre (6), tag4 the composer (4) and tag13 the album artist (13).
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ONE), key, "tag" + key);
		}
		List<String> shown = new ArrayList<>();
		for (Class<? extends ListActivity> screen : SCREENS)
		{
			ListActivity activity = open(screen);
			longPress(activity, 0);
			shown.add(infoShown());
			longPress(activity, 1);
			shown.add(infoShown());
		}
		// Two entries per screen: the first and third screens show artist, album and genre, and
		// the second shows composer, album artist and album; after the tags come the description,
		// or for the third screen the file name, and track two has only that last line.
		assertEquals(Arrays.asList(
			"Track one: tag2\ntag1\ntag6\nThe first track", "Track two: The second track",
			"Track one: tag4\ntag13\ntag1\nThe first track", "Track two: The second track",
			"Track one: tag2\ntag1\ntag6\none.mp3", "Track two: two.mp3"), shown);

		// The retriever now fails for the second track, so each screen should report it with a
		// toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TWO), new IllegalArgumentException());
		for (Class<? extends ListActivity> screen : SCREENS)
		{
			ListActivity activity = open(screen);
			// Resetting the toasts ensures the latest toast comes from this screen.
			ShadowToast.reset();
			longPress(activity, 1);
			Phone.until(() -> ShadowToast.getLatestToast() != null);
			assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getDialogById(3));
		}
	}
}
