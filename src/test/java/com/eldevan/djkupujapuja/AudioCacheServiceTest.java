/*
 * Exercises the audio cache service under Robolectric against a local HTTP server whose reply
 * depends on the request path: "/missing" answers 404 with no body, "/page" is sent as HTML,
 * "/slow" sends 20000 bytes and then blocks on a latch, and anything else sends the full SONG as
 * audio/mpeg. Tests either bind to the service or send it start commands through its controller,
 * then let Phone start whatever services the app started and run the loopers. Results are read
 * from the binder, from files in the app's storage, and from the local broadcasts collected by a
 * receiver registered in setUp. The latch, the broadcast list and the server belong to one test
 * instance and are released in tearDown.
 */
package com.eldevan.djkupujapuja;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.eldevan.djkupujapuja.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Only its length (sent as the content length) and its bytes (compared with the downloaded
	 * file) matter to the tests.
	 */
	private static final byte[] SONG = new byte[100000];
	/**
	 * Action names are this prefix plus "action.", and broadcast names are this prefix plus
	 * "broadcast.".
	 */
	private static final String PREFIX = "com.eldevan.djkupujapuja.AudioCache.";
	private static final String EXTRA = "com.eldevan.djkupujapuja.extra.";

	private final Application context = RuntimeEnvironment.getApplication();
	private final Phone phone = new Phone();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Holds the "/slow" handler after its first 20000 bytes until a test, or tearDown, counts it
	 * down.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean found = !path.startsWith("/missing");
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of -1 tells HttpServer that no body follows, so a 404 reply sends headers
			// only and the 200 replies announce 100000 bytes.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				// The flush pushes the first part to the client so the service can report progress
				// while the rest is held back.
				if (path.startsWith("/slow"))
				{
					out.write(SONG, 0, 20000);
					out.flush();
					slowRelease.await();
					out.write(SONG, 20000, SONG.length - 20000);
				}
				else if (found)
				{
					out.write(SONG);
				}
			}
			catch (InterruptedException | java.io.IOException e)
			{
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		// With the default category in the filter, broadcasts that carry that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String what : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"})
		{
			filter.addAction(PREFIX + "broadcast." + what);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// Only create() runs here, and each test then sends its own start commands through the
		// same controller, so service is the instance that the binder also returns.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	@After
	public void tearDown()
	{
		// The broadcast manager outlives the test
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		// The service is destroyed before the latch is released and the server stops, so a
		// download still blocked on "/slow" finishes against a service that is already gone and a
		// server about to close.
		controller.destroy();
		slowRelease.countDown();
		server.stop(0);
	}

	private AudioCacheControl bind()
	{
		// The binder comes straight from onBind, with no connection involved, and its service is
		// then used through the AudioCacheControl interface.
		@SuppressWarnings("unchecked")
		LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent(context, AudioCacheService.class));
		return binder.getService();
	}

	private void command(String action, String extra, String value)
	{
		// Each call passes flags 0 and start id 1, whatever the earlier calls passed.
		controller.withIntent(new Intent(PREFIX + "action." + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
	}

	/**
	 * Scans every collected broadcast so the latest one with the action wins, and returns null if
	 * none arrived.
	 */
	private Intent last(String what)
	{
		Intent found = null;
		for (Intent intent : broadcasts)
		{
			if (intent.getAction().equals(PREFIX + "broadcast." + what))
			{
				found = intent;
			}
		}
		return found;
	}

	// Item key, path, cached flag, state, progress, tab separated
	private void writeCacheFile(String fileName, String... lines) throws Exception
	{
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			// Lines are joined with newlines and the file ends with one, encoded as UTF-8.
			out.write((String.join("\n", lines) + "\n").getBytes("UTF-8"));
		}
	}

	/**
	 * Sends DOWNLOAD for base plus the name, and returns only after Phone has started the services
	 * the app requested and every looper has gone quiet.
	 */
	private String download(String name) throws Exception
	{
		String uri = base + name;
		command("DOWNLOAD", "FROM_URI", uri);
		phone.run();
		return uri;
	}

	@Test
	public void downloadCachesTheFileAndSavesTheCache() throws Exception
	{
		AudioCacheControl control = bind();
		// With a current file set, the finished download is expected to be written to cache.txt.
		control.setCurrentFile("cache.txt");
		String uri = base + "slow.mp3";
		command("DOWNLOAD", "FROM_URI", uri);
		// Starts the requested services without running the loopers, so the test can watch the
		// notification while "/slow" is still held.
		phone.startServices();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls until the notification's progress maximum equals the announced content length of
		// 100000, which shows the transfer has started.
		Phone.until(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
			.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == SONG.length);
		assertEquals(control.getItemFileName(uri), shadowOf(notifications).getNotification(R.id.audio_download_notification)
			.extras.getString(Notification.EXTRA_TEXT));
		assertFalse(shadowOf(service).isForegroundStopped());
		slowRelease.countDown();
		// After the release the remaining 80000 bytes arrive, and run lets the service finish,
		// broadcast and save.
		phone.run();

		File file = new File(control.getItemPath(uri));
		assertEquals(new File(control.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(SONG, java.nio.file.Files.readAllBytes(file.toPath()));
		assertEquals(CacheState.DOWNLOADED, control.getCacheItem(uri).state);
		assertTrue(control.hasCachedFile(uri));
		assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("cache.txt", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// The saved line holds the key, the file name, "true", the state and then the progress.
		assertTrue(new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath("cache.txt").toPath()), "UTF-8")
			.startsWith(uri + "\t" + control.getItemFileName(uri) + "\ttrue\tDOWNLOADED\t"));

		// Already cached: answered at once, and no foreground is left behind
		assertTrue(control.download(uri));
		// Idling the main looper delivers the broadcast that the binder call queued.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(context).peekNextStartedService());

		// Offline
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(control.download(base + "other.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception
	{
		AudioCacheControl control = bind();
		String uri = base + "slow.mp3";
		// Through the binder, download returns true and only records a service start, which
		// startServices then carries out.
		assertTrue(control.download(uri));
		phone.startServices();
		// DOWNLOADING means the transfer is under way and blocked on the latch, so the cancel
		// reaches a download in progress.
		Phone.until(() -> control.getCacheItem(uri).state == CacheState.DOWNLOADING);
		control.cancelDownload(uri);
		phone.startServices();
		// The latch is released only after the cancel, so the blocked read ends with the item
		// already cancelled and its partial file removed.
		slowRelease.countDown();
		phone.run();

		assertEquals(CacheState.CANCELLED, control.getCacheItem(uri).state);
		assertFalse(new File(control.getItemPath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failingDownloadsEndInError() throws Exception
	{
		// One failure is an HTTP 404 and the other is a reply whose type is HTML rather than
		// audio.
		for (String name : new String[] {"missing.mp3", "page.html"})
		{
			String uri = download(name);
			assertEquals(CacheState.ERROR, bind().getCacheItem(uri).state);
			// The FILE extra of the ERROR broadcast names the cause: "text/html" for the page and
			// "404" for the missing file.
			assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains(name.startsWith("page") ? "text/html" : "404"));
			assertFalse(new File(bind().getItemPath(uri)).exists());
			assertTrue(shadowOf(service).isForegroundStopped());
		}
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		String uri = download("song.mp3");
		File file = new File(bind().getItemPath(uri));
		assertTrue(file.exists());

		command("DELETE", "FROM_URI", uri);
		// until polls instead of running the loopers just once, so it also waits for work that
		// finishes off the loopers.
		Phone.until(() -> last("DELETED") != null);

		assertFalse(file.exists());
		assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(bind().hasCachedFile(uri));
		// Deleting keeps the item in the map but moves it back to READY, uncached.
		assertEquals(CacheState.READY, bind().getCacheItem(uri).state);
	}

	@Test
	public void saveCacheOnlyIfChangedWritesTheCacheFile() throws Exception
	{
		bind().setCurrentFile("saved.txt");
		// Lets the switch to saved.txt finish before checking that nothing is pending.
		phone.run();
		controller.withIntent(new Intent(PREFIX + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
		// With ONLY_IF_CHANGED and no change since the switch, the command starts no further
		// service.
		assertNull(shadowOf(context).peekNextStartedService());

		// Changing one item's state makes the next conditional save write the file.
		bind().setItemState("http://host/a.mp3", CacheState.QUEUED);
		controller.withIntent(new Intent(PREFIX + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
		phone.run();

		assertEquals("saved.txt", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// The file is read back with the loader, independently of the service's map.
		AudioCacheMap saved = AudioCacheLoader.read(context, "saved.txt");
		assertEquals(CacheState.QUEUED, saved.getState("http://host/a.mp3"));
	}

	@Test
	public void currentFileIsLoadedAndAnswersTheQueries() throws Exception
	{
		writeCacheFile("current.txt", "http://host/a.mp3\ta.mp3\ttrue\tDOWNLOADED\t100");
		AudioCacheControl control = bind();
		control.setCurrentFile("current.txt");
		phone.run();

		assertEquals("current.txt", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(control.containsItem("http://host/a.mp3"));
		assertTrue(control.hasCachedFile("http://host/a.mp3"));
		// The item's path is its file name inside the cache directory.
		assertEquals(new File(control.getCacheDirectory(), "a.mp3").getPath(), control.getItemPath("http://host/a.mp3"));
		assertEquals("a.mp3", control.getItemFileName("http://host/a.mp3"));
		assertEquals(100, control.getCacheItem("http://host/a.mp3").progress);

		// Loading it again through the action gives the same items
		command("LOAD_CACHE", "FILENAME", "current.txt");
		phone.run();
		assertTrue(control.hasCachedFile("http://host/a.mp3"));
	}

	@Test
	public void loadCacheFileMergesAndDeletesIt() throws Exception
	{
		writeCacheFile("merging.txt", "http://host/a.mp3\ta.mp3\ttrue\tDOWNLOADED\t100");
		writeCacheFile("old.txt", "http://host/b.mp3\tb.mp3\ttrue\tDOWNLOADED\t100");
		AudioCacheControl control = bind();
		control.setCurrentFile("merging.txt");
		phone.run();
		// The file is merged into the current cache and then removed, which happens off the
		// loopers, hence the polling below.
		control.loadCacheFile("old.txt");
		phone.run();
		Phone.until(() -> !context.getFileStreamPath("old.txt").exists());

		assertTrue(control.hasCachedFile("http://host/a.mp3"));
		assertTrue(control.hasCachedFile("http://host/b.mp3"));
		// The file no longer exists, so a second load starts no service.
		control.loadCacheFile("old.txt");
		assertNull(shadowOf(context).peekNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		AudioCacheControl control = bind();
		control.setCurrentFile("first.txt");
		phone.run();
		String uri = base + "song.mp3";
		// The download is requested while first.txt is current and runs only after the switch to
		// second.txt below.
		control.download(uri);
		control.setCurrentFile("second.txt");
		phone.run();

		assertFalse(control.containsItem(uri));
		assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());
		// The finished download is written to the cache file that was current when it was
		// requested, not to the one current when it ended.
		AudioCacheMap first = AudioCacheLoader.read(context, "first.txt");
		assertTrue(first.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, first.getState(uri));
		assertArrayEquals(SONG, java.nio.file.Files.readAllBytes(new File(first.getPath(uri)).toPath()));
	}

	@Test
	public void binderSettersChangeTheItemAndBroadcastTheStatus()
	{
		AudioCacheControl control = bind();
		// Three setters run, but only the two that change the state broadcast a status, as the
		// list below shows.
		control.setItemProgressState("http://host/a.mp3", 30, CacheState.DOWNLOADING);
		control.setItemProgress("http://host/a.mp3", 60);
		control.setItemState("http://host/a.mp3", CacheState.DOWNLOADED);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(60, control.getCacheItem("http://host/a.mp3").progress);
		assertEquals(CacheState.DOWNLOADED, control.getCacheItem("http://host/a.mp3").state);
		List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			statuses.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "STATUS"));
		}
		assertEquals(java.util.Arrays.asList("http://host/a.mp3 DOWNLOADING", "http://host/a.mp3 DOWNLOADED"), statuses);
		assertFalse(control.containsItem("http://host/b.mp3"));
		// An unknown key gives an empty path rather than null.
		assertEquals("", control.getItemPath("http://host/b.mp3"));
	}
}
