/*
 * Runs playlist work on the service's single worker thread: loading a saved playlist, expanding it
 * with string-array resources, and saving it, then reports each outcome to this process through
 * local broadcasts. A load stores its result in the static currentPlaylist before broadcasting,
 * and a later EXPAND or SAVE reads that same static, so an expansion needs an earlier successful
 * load. Every status change goes through setStatus, which updates the volatile field and shared
 * preferences together, so the static accessors can read progress from any component. CANCEL is
 * handled on the main thread in onStartCommand, which flags the loader and expander that the
 * worker checks after each step.
 */
package com.eldevan.djkupujapuja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601882923_9ad8d118df_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
	 * use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing here resets it, so every later intent handled by
	 * this instance sees it as true.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load and each save; the main thread reads it to request cancellation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private final static String INTENT_PREFIX = "com.eldevan.djkupujapuja.Audioplayer_1601882923_9ad8d118df.PlaylistManager.";
	private final static String SERVICE_NAME = "Audioplayer_1601882923_9ad8d118df_PlaylistManager";
	private final static String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private final static String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	private final static String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	// Default maximum age of a loaded playlist: one day.
	private final static long MILLISECONDS_IN_DAY = 86400000L;
	// Note: data returned by the service is passed via static members.
	private static Playlist currentPlaylist;
	// Broadcasts
	private static final String BROADCAST_PREFIX = INTENT_PREFIX + "broadcast.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them, and they
	 * must match the action plus CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Extra fields.
	public static final String EXTRA_PREFIX = "com.eldevan.djkupujapuja.PlaylistManager.extra.";
	/**
	 * The four resource-id extras name string arrays that are read when expanding; a missing extra
	 * reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Zero or negative means a playlist of any age is accepted; when the extra is absent, one day
	 * is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	// Shared prefs fields
	private static final String PREFS_NAME = "com.eldevan.djkupujapuja.Audioplayer_1601882923_9ad8d118df.PlaylistManager";
	/**
	 * Key under which the status name is stored in the PREFS_NAME preferences file.
	 */
	public static final String PREF_STATUS = "STATUS";

	/*-------------------------------------------------------------------------------------------
	 * Static methods: these are called to populate intents.
	 *-------------------------------------------------------------------------------------------*/
	
	static Intent loadIntent(Context context, String filename) {
		// Explicit intent aimed at this service; passing a max age of 0 turns off the staleness
		// check, so any playlist that loads is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601882923_9ad8d118df_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}

	public static String getIntentPrefix() {
		return INTENT_PREFIX;
	}

	/*-------------------------------------------------------------------------------------------
	 * Accessor methods: these should be called from within broadcast receivers to access
	 * current {@code Playlist}, since the service passes that object via a static member.
	 *-------------------------------------------------------------------------------------------*/
	
	static Playlist getCurrentPlaylist() {
		// Receivers should call this after a LOADED or EXPANDED broadcast; the worker assigns the
		// static before it sends either one.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it works while the service is not running; it returns UNKNOWN
	 * if nothing was ever stored. valueOf throws IllegalArgumentException if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			savedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = getStatus(wrapper);
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = getStatus(wrapper);
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}
	
	/*-------------------------------------------------------------------------------------------
	 * Constructor & initialisation
	 *-------------------------------------------------------------------------------------------*/
	
	public Audioplayer_1601882923_9ad8d118df_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super(SERVICE_NAME);
	}
	
	/*-------------------------------------------------------------------------------------------
	 * Private methods
	 *-------------------------------------------------------------------------------------------*/
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the playlist is stale, missing, failed or cancelled, and the status it
		// sets records which of these happened.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the start of the load. For
				// example, with lastUpdated 1000 ms earlier and a max age of 86400000, the age is
				// 1000 and the playlist is accepted.
				long timeChecked = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Don't do anything if the loading was cancelled or failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// If the caller has requested only a non-stale playlist to use, check
					// how long ago the playlist was last updated. If it's older than the
					// maximum age, then we're done.
					long age = timeChecked - loader.lastUpdated;
					
					// A negative age, meaning lastUpdated is later than timeChecked, is treated as
					// STALE unless the age limit is turned off.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						
						this.setStatus(PlaylistStatus.FRESH);

						// Pass the unexpanded Playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// first or it could never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects the call before touching the loader; the error broadcast carries the filename,
		// which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set again here because onDestroy does not cancel the loader while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);

		// Replaces any previous loader; the replacement wraps the playlist to be written.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field feeds broadcastError and onDestroy, and the stored preference feeds getStatus, so
	 * the two are always written together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is persisted before the broadcast
				// that follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast the fact that the playlist has been saved.
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/*-------------------------------------------------------------------------------------------
	 * Methods below here override superclass methods.
	 *-------------------------------------------------------------------------------------------*/

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If we're still loading (unless saving, because we never cancel a save operation)
		// or expanding, then cancel.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// Only marks the loader; the worker learns of it through isCancelled once load
					// returns.
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only when the extra is absent; loadIntent always supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_DAY);
				
				if (filename == null || "".equals(filename)) {
					// Nothing to load from.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the recent playlist, if available.
					playlist = loadPlaylist(filename, maxAge);
					
					// Discard the playlist if loading was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Do nothing other than change status. The Service's onStartCommand() method will
						// turn off the service if the incoming intent is cancelling loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bcastIntent = new Intent();
	
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is set before sendBroadcast, so a receiver calling
							// getCurrentPlaylist gets this playlist.
							setCurrentPlaylist(playlist);
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						// The status extra holds what loadPlaylist left behind, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent bcastIntent = new Intent();
						
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				Playlist currentPlist = currentPlaylist;
				
				// Expansion depends on an earlier successful load having filled currentPlaylist.
				if (currentPlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String id = currentPlist.id;
				// All four extras must be valid string-array ids, because getStringArray throws
				// Resources.NotFoundException for an id it cannot find, such as the default 0.
				final int playlistRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// When already cancelled, no expander is created and the error broadcast carries
				// the id of the loaded playlist.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlist.id);
				} else {
					Resources resources = this.getResources();
					
					if (resources != null) {
						// Expand the playlist we've previously loaded.
						this.expander = new Playlist.PlaylistExpander(currentPlist.id, currentPlist.title);

						if (expander != null) {
							String[] files = resources.getStringArray(playlistRes);
							String[] titles = resources.getStringArray(titlesRes);
							String[] descriptions = resources.getStringArray(descriptionsRes);
							String[] trackTypes = resources.getStringArray(trackTypesRes);
							
							// Copies the loaded playlist's metadata, so the expanded result keeps
							// it.
							expander.date = currentPlist.date;
							expander.source = currentPlist.source;
							expander.artist = currentPlist.artist;
							expander.album = currentPlist.album;
							
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.getPlaylist();
						}
					}
				}
			
				// Don't do anything if the expansion was cancelled.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before the broadcast goes out and before the static is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent bcastIntent = new Intent();
						
						bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the static means a later SAVE intent writes the expanded
						// playlist rather than the loaded one.
						currentPlaylist = expandedPlaylist;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					
					// The save then moves the status to SAVING and then SAVED or ERROR_SAVING, and
					// sends its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static holds, loaded or expanded; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
	
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the loader and
	 * expander while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Turn off if we're doing a cancel. This way, existing intents will be processed before
		// the cancel is actioned.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still handed to super below; onHandleIntent has no branch
				// for it, so it does nothing there.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
