/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Progress is kept as a PlaylistStatus in a volatile
 * field and, in the same call, in private SharedPreferences, so the static readStatus helpers can
 * report it without a service instance. A loaded or expanded playlist goes into a static field
 * that expand and save then read, so one must be loaded or set with setCurrentPlaylist before
 * those actions can succeed. Cancel requests are caught in onStartCommand on the main thread, so
 * they can reach a loader or expander that is still busy with an earlier intent.
 */
package com.eldevan.djkupujapuja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.eldevan.djkupujapuja.PlaylistStatus.*;

public class Audioplayer_1608693239_57b4e8fa9a_PlaylistManager
	extends IntentService {

	/**
	 * Each action string picks a branch in onHandleIntent; ACTION_CANCEL is also acted on in
	 * onStartCommand before it is queued.
	 */
	private static final String ACTION_LOAD =
		"com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
		"com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
		"com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
		"com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager.broadcast.ERROR";

	/**
	 * EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS are used both on incoming intents and on
	 * outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.eldevan.djkupujapuja.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevan.djkupujapuja.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.eldevan.djkupujapuja.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.eldevan.djkupujapuja.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevan.djkupujapuja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevan.djkupujapuja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevan.djkupujapuja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.eldevan.djkupujapuja.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.eldevan.djkupujapuja.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread. broadcastError and
	 * the not-loaded broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel work in progress, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives one service instance and is shared with the rest of the process. It
	 * is replaced after a successful load or expand, and read by the save and expand branches.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	private static final String PREF_STATUS = "STATUS";

	public Audioplayer_1608693239_57b4e8fa9a_PlaylistManager() {
		super("Audioplayer_1608693239_57b4e8fa9a_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads without
	 * error is accepted, however old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.class
		);

		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return serviceIntent;
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet. Enum valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));

		return status;
	}

	/**
	 * The ACTION_ and BROADCAST_ strings and PREFS_NAME start with this prefix; the EXTRA_ keys do
	 * not.
	 */
	public static String getPrefix() {
		return "com.eldevan.djkupujapuja.Audioplayer_1608693239_57b4e8fa9a.PlaylistManager.";
	}

	/**
	 * This and the two helpers below read the stored status rather than the field, so they work
	 * from any context wrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return EXPANDING == readStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (LOADING == status) || (EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (SAVING == status) || (EXPANDING == status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers supply the playlist that ACTION_SAVE and ACTION_EXPAND will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before onHandleIntent runs, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel intent is still handed to super below, so it is also queued and later reaches
		// the empty cancel branch in onHandleIntent.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (null != loader)
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;

			if (null != expander)
				expander.cancel();

			// stopSelf with no start id ends the service, and onDestroy then cancels any loader or
			// expander still running or pending.
			stopSelf();
		}

		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not told to cancel, so a save in progress is not interrupted
		// by destroy.
		if (SAVING != status) {
			if ((null != loader) && (loader.isRunning() || loader.isPending()))
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the load succeeded and the file is fresh enough, and sets
	 * FRESH in that case. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set.
	 * Example: with maxAge 86,400,000 and lastUpdated 90,000,000 ms before the check, the age
	 * exceeds the limit, so the result is STALE and null. A negative age, when lastUpdated is
	 * later than the check time, is also STALE unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String sourceFileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				long checkTimeMillisecs = System.currentTimeMillis();

				loader.load(this, sourceFileName);

				// A cancelled load leaves the status as set before the call, a failed one sets
				// ERROR_LOADING, and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = checkTimeMillisecs - loader.lastUpdated;
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);

						updateStatus(FRESH);

						// AudioService hears of the playlist before onHandleIntent stores it in
						// the static field and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(STALE);
					}
				} else if (loader.hasFailed()) {
					updateStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				updateStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and stores it in the shared field, so cancel and destroy
	 * see the saver. A null playlist, a null or empty file name, or an IOException ends in
	 * ERROR_SAVING plus an error broadcast. A null name is left out of that broadcast.
	 */
	private void savePlaylist(Playlist playlist, String targetFileName) {
		boolean saved = false;
		if ((playlist != null) && (null != targetFileName) && !"".equals(targetFileName)) {
			updateStatus(SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, targetFileName);

					updateStatus(SAVED);
					broadcastPlaylistSaved(targetFileName);

					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			updateStatus(ERROR_SAVING);
			broadcastError(targetFileName, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the file name is checked, so isLoadingOrExpanding is already true
				// while the load runs.
				updateStatus(LOADING);

				String sourceFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent: 24*60*60*1000 = 86,400,000
				// ms. createLoadIntent always supplies 0.
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L); // default is 24 hours

				if ((null != sourceFileName) && !"".equals(sourceFileName)) {
					Playlist playlist = loadPlaylist(sourceFileName, maxAgeMillisecs);
					// Any sign of cancellation wins over a loaded playlist, which is then dropped
					// and not stored.
					if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
						updateStatus(CANCELLED_LOADING);
						broadcastError(sourceFileName, null);
					} else if (null != playlist) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;

						bcastIntent.putExtra(EXTRA_FILENAME, sourceFileName);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(bcastIntent);
					} else {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the field set by the last updateStatus (STALE, NOT_FOUND or
						// ERROR_LOADING).
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, sourceFileName);

						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					updateStatus(ERROR_LOADING);
					broadcastError(sourceFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(EXPANDING);

				Playlist playlist = null;
				// The local copy shadows the static field, so the whole expansion works on one
				// playlist even if setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// All four ids must name string-array resources. getStringArray throws
					// Resources.NotFoundException for an id that does not, including the default
					// 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpandingFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAfterExpandingFileName) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
						false;

					// Checked before any work starts, so a cancel received earlier skips the
					// expansion entirely.
					if (cancelled) {
						updateStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (null != expander) {
								String[] filesContent = resources.getStringArray(filesResId);
								String[] titlesContent = resources.getStringArray(titlesResId);
								String[] descriptionsContent = resources.getStringArray(descriptionsResId);
								String[] trackTypesContent = resources.getStringArray(trackTypesResId);

								expander.fileNames = currentPlaylist.fileNames;
								expander.titles = currentPlaylist.titles;
								expander.descriptions = currentPlaylist.descriptions;
								expander.trackTypes = currentPlaylist.trackTypes;

								playlist = expander
									.expand(filesContent, titlesContent, descriptionsContent, trackTypesContent)
									.getPlaylist();
							}
						}
					}

					// The expander's own cancel state is checked first; an expansion that returned
					// no playlist falls through to ERROR_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(EXPANDED);
						// Receives the expanded playlist; the static reference is replaced
						// afterwards.
						AudioService.onPlaylistExpanded(playlist);

						if (null != playlist) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audioplayer_1608693239_57b4e8fa9a_PlaylistManager.currentPlaylist = playlist;

							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(bcastIntent);
						}

						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, saveAfterExpandingFileName);
					} else if (!cancelled) {
						updateStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is neither a file name nor an id to report.
					updateStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist reads the static playlist; if none was loaded or set, the result is
				// ERROR_SAVING.
				updateStatus(SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
				);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Keeps the field and the stored value in step. commit writes synchronously, so a broadcast
	 * sent after this call finds the new status through readStatus.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);

		broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Takes EXTRA_STATUS from the field, so updateStatus must be called before this. Null
	 * arguments are simply left out of the intent.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != playlistFileName)
			bcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (null != playlistId)
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(bcastIntent);
	}
}
