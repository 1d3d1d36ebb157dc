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

/**
 * Loads, saves and expands playlists in a background task.
 */
public class Audioplayer_1608693098_9feb210ce9_PlaylistManager extends IntentService {

    // Prefix for the intent actions and broadcasts of the playlist manager.
    private static final String PLAYLIST_MANAGER_PREFIX =
            "com.eldevan.djkupujapuja.Audioplayer_1608693098_9feb210ce9.PlaylistManager.";

    // Prefix for the intent extras of the playlist manager.
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.eldevan.djkupujapuja.PlaylistManager.";

    // Prefix for the broadcasts of the playlist manager.
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + "broadcast.";

    // Name of the shared preferences used to store the playlist status.
    private static final String PREFERENCES_NAME =
            "com.eldevan.djkupujapuja.Audioplayer_1608693098_9feb210ce9.PlaylistManager";

    // Intent action to load a playlist from a file.
    // NB: The extra for this intent is the full path of the playlist file.
    private static final String LOAD_ACTION = PLAYLIST_MANAGER_PREFIX + "action.LOAD";

    // Intent extra giving the file name, including path.
    private static final String FILENAME_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";

    // Intent extra giving the maximum age (in milliseconds) for a saved playlist before it is
    // regarded as stale.
    private static final String MAX_AGE_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Default value for maximum playlist age (= 1 day).
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

    // Intent extra giving the id of a playlist.
    public static final String PLAYLIST_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Intent extra giving the status of the playlist manager.
    public static final String STATUS_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";

    // Intent action to expand the current playlist.
    // NB: The extras for this action are the resource IDs below and, optionally, FILENAME_EXTRA
    // together with SAVE_AFTER_EXPANDING_EXTRA.
    private static final String EXPAND_ACTION = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";

    // Intent extras needed for expand action when using resource files:
    // Resource ID of the string array containing file names
    private static final String FILES_RESOURCE_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "extra.FILES_RES_ID";

    // Resource ID of the string array containing titles
    private static final String TITLES_RESOURCE_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "extra.TITLES_RES_ID";

    // Resource ID of the string array containing track descriptions
    private static final String DESCRIPTIONS_RESOURCE_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";

    // Resource ID of the string array containing track type strings
    private static final String TRACK_TYPES_RESOURCE_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";

    // Indicates whether the expanded playlist must be saved.
    private static final String SAVE_AFTER_EXPANDING_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    // Intent action to cancel the current playlist manager operation.
    private static final String CANCEL_ACTION = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    // Intent action to save the current playlist to the given file name.
    private static final String SAVE_ACTION = PLAYLIST_MANAGER_PREFIX + "action.SAVE";

    // Keys for preference used to store playlist status.
    private static final String STATUS_KEY = "STATUS";

    // Broadcast actions, sent through the local broadcast manager.
    // Broadcast sent when a playlist has been loaded from a file
    public static final String PLAYLIST_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX +
            "PLAYLIST_LOADED";

    // Broadcast sent when a playlist could not be loaded from a file
    public static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";

    // Broadcast sent when a playlist has been saved to a file.
    public static final String PLAYLIST_SAVED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX +
            "PLAYLIST_SAVED";

    // Broadcast sent when a playlist has been expanded successfully.
    public static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";

    // Broadcast sent when an error occurs (see the extras for the class variable status).
    public static final String ERROR_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    // Statuses (default = UNKNOWN)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current playlist.
    private static Playlist currentPlaylist;

    // Flag set when the playlist manager has been cancelled.
    private volatile boolean cancelled;

    /**
     * Set in onCreate(). Every broadcast goes through it, so the results only reach receivers in
     * this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These are written on the worker thread and read by onStartCommand() and onDestroy() on the
     * main thread, hence volatile. savePlaylist() reuses playlistLoader for saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1608693098_9feb210ce9_PlaylistManager() {
        // The name is given to the worker thread. Intents are handled there one at a time, in the
        // order they arrive.
        super("Audioplayer_1608693098_9feb210ce9_PlaylistManager");
    }

    /**
     * Creates the intent used to load a playlist from a file.
     * Call this from the client so that the client can register a broadcast
     * receiver prior to sending the intent.
     * Use {@link #PLAYLIST_LOADED_ACTION} and {@link #PLAYLIST_NOT_LOADED_ACTION} when registering
     * the broadcast receiver.
     *
     * @param fileName the full path of the playlist file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audioplayer_1608693098_9feb210ce9_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);

        // 0 means no age limit in loadPlaylist(), so a load started from here is never reported as
        // STALE. DEFAULT_MAX_AGE (86,400,000 ms) applies only when the extra is absent.
        intent.putExtra(MAX_AGE_EXTRA, 0L);

        return intent;
    }

    /**
     * Loads and parses the saved playlist.
     *
     * @param fileName the full path of the playlist file.
     * @param maxAgeMillisecs maximum age (in milliseconds) for a saved playlist before it is
     *                        regarded as stale; 0 or less means no limit.
     * @return the new playlist, or null if could not be loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus fileStatus;
            try {
                // The time is taken before loading, so the age does not include the time spent
                // reading the file.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancelled load returns null and leaves the status as the caller set it; a
                // failed one sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.lastUpdated;
                    // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                    // now, the playlist is STALE. A negative age means the timestamp is in the
                    // future, which is also STALE. Null is returned and the caller sends
                    // PLAYLIST_NOT_LOADED.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told before onHandleIntent() makes this the current
                    // playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                // Nothing to do - this is considered normal - just set the status code
                fileStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                fileStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through one of the catches. Both NOT_FOUND and ERROR_LOADING end with a
            // null playlist.
            setStatus(fileStatus);
        }

        return playlist;
    }

    /**
     * Gets the current playlist status.
     *
     * @param context the activity or application (or other service) context.
     * @return the current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the enum constant name from the shared preferences.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                String statusString = sharedPreferences.getString(STATUS_KEY, status.name());
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException. Renaming a constant therefore affects statuses that
                // are already stored.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Gets the current main playlist.
     *
     * @return the current playlist, or null if there is none.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Sets the current playlist.
     *
     * @param playlist the new current playlist (could be null).
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist is shared by all callers in the process and
        // outlives a single service instance.
        currentPlaylist = playlist;
    }

    /**
     * Checks whether the given context is expanding a playlist.
     *
     * @param context the activity or application (or other service) context.
     * @return true if expanding, false if not expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the given context is loading or expanding a playlist or playlists.
     *
     * @param context the activity or application (or other service) context.
     * @return true if loading, false if not loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving(), since an expansion
        // may be saved afterwards.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the given context is saving or expanding a playlist with a view to saving it.
     *
     * @param context the activity or application (or other service) context.
     * @return true if saving, false if not saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Called when the service is started (but not for subsequent startService() calls).
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set up local broadcaster to communicate with client.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any outstanding operation.
     */
    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so that a partially written file is not
        // left behind.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the intents sent by the user interface.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. CANCEL is acted on in onStartCommand() on the main thread,
        // because a cancel queued here would wait until the current operation finished.
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored first, so isLoading() reports true while the file is read.
            if (LOAD_ACTION.equals(action)) {
                // Load a playlist from a file.
                setStatus(PlaylistStatus.LOADING);

                // The file name is needed.
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // Intents without MAX_AGE_EXTRA get the one-day default. createLoadIntent() always
                // sends 0.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE);

                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                    // Load and parse the playlist, check that the user hasn't cancelled
                    // before displaying the output.
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // cancelled is never cleared in this instance. Once a CANCEL arrives, every
                    // later load handled by the same instance is reported as cancelled.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // Send broadcast to indicate the playlist has been loaded from the
                            // file.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set current playlist so audio service can get it.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                // currentPlaylist is set before sending, so a receiver that calls
                                // getCurrentPlaylist() sees the new playlist.
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Send broadcast to indicate the error.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells the receiver why nothing was loaded, for example NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // User cancelled: set and broadcast the appropriate status code.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    // Cannot load a playlist as no file name: report error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // fileName may be null here. broadcastError() then leaves out FILENAME_EXTRA.
                    broadcastError(fileName, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                // Expand the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist.
                Playlist source = getCurrentPlaylist();
                if (source != null) {
                    String sourceId = source.id;

                    // A missing extra gives 0, which is not a valid resource ID. getStringArray()
                    // throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(FILES_RESOURCE_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RESOURCE_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID_EXTRA, 0);

                    String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    boolean saveExpansion = false;
                    // A null file name passes this test, so the save flag is still read.
                    // savePlaylist() then rejects the null name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveExpansion = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }

                    // Expand the playlist, check that the user hasn't cancelled before displaying
                    // the output.
                    Playlist target = null;
                    if (cancelled) {
                        // It might have been cancelled while sending the intent.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        // Get the resources object for the current context
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(source.id,
                                    source.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Get the expander to do its thing.
                                // The source's name, creator, description and creation time are
                                // copied onto the expander before expand() runs.
                                playlistExpander.name = source.name;
                                playlistExpander.creator = source.creator;
                                playlistExpander.description = source.description;
                                playlistExpander.created = source.created;
                                target = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .getPlaylist();
                            }
                        }
                    }
                    // Cancellation takes priority over a result. A cancelled expander is reported
                    // as CANCELLED_EXPANDING even when a target was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // User cancelled, indicate appropriate status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (target != null) {
                        // The expansion finished.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the audio service the expanded playlist.
                        AudioService.onPlaylistExpanded(target);

                        // Set the playlist as the current playlist for the service.
                        // Broadcasts a playlist expanded message.
                        if (target != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set current playlist so audio service can get it.
                            currentPlaylist = target;

                            // The target only becomes current just before this broadcast.
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, target.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saves the expanded playlist, if requested.
                        if (saveExpansion) {
                            // Saving moves the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING. It sends its own broadcast after PLAYLIST_EXPANDED.
                            savePlaylist(target, fileName);
                        }
                    } else if (!cancelled) {
                        // The expansion failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    // No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Save the current playlist to the given file.
                setStatus(PlaylistStatus.SAVING);

                // Get the current playlist.
                Playlist playlist = getCurrentPlaylist();

                // Get the file name:
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // savePlaylist() reports a null playlist or a missing file name as ERROR_SAVING.
                savePlaylist(playlist, fileName);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    // Handles cancel intents.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                // This runs on the main thread while onHandleIntent() may still be working.
                cancelled = true;

                // Cancel the loader and the expander, then stop the service.
                // If the loader/expander is already finished, cancelling won't do any harm
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() leads to onDestroy(), which checks the loader and expander again.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent() does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save the given playlist.
     * Sets the status and broadcasts the result.
     *
     * @param playlist the playlist to save.
     * @param fileName playlist file name to save it to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Every failure path sets the status before broadcastError(), because that method reads it
        // for STATUS_EXTRA.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // No playlist or no file name: cannot save.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set again because the expand path arrives here with the status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistLoader with a saving loader lets cancel requests reach it. onDestroy()
        // leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            // If an exception occurs, skip to the error segment at the end of this method.
            playlistLoader.save(this, fileName);

            // Send broadcast to indicate the playlist has been written.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If we get to here, a save error occurred.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the playlist status and saves it to the shared preferences, so that other
     * components can read it.
     *
     * @param newStatus the new loading or expanding status, for example, LOADING, FRESH
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The field feeds this instance's broadcasts. The preference is what readStatus() sees
        // from other components.
        saveStatus(STATUS_KEY, newStatus);
    }

    // Broadcasts the fact that the playlist has been written.
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // Saves the playlist loading or expanding status to the shared preferences.
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The enum is saved by its constant name.
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, so a readStatus() call made after setStatus()
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    // Broadcasts the fact that an error has occurred.
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must call setStatus() first.
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
