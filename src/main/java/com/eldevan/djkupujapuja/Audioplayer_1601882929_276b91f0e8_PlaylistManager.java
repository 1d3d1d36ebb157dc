/*
 * Runs playlist work as a background IntentService: it loads a playlist from a file, expands the
 * current playlist with entries from string-array resources, and saves a playlist back to a file.
 * Each request arrives as an Intent action, and onHandleIntent handles one request at a time.
 * Progress goes through setStatus, which stores the status in a field and in SharedPreferences so
 * the static getStatus, isLoading and isSaving queries can read it from other components. Results
 * go out as local broadcasts. The last loaded or expanded playlist is held in a static field, so
 * expand and save act on whatever an earlier load or expand left there.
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

public class Audioplayer_1601882929_276b91f0e8_PlaylistManager extends IntentService
{
	// Actions for intent to have this class do different things
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	/**
	 * Each action is the shared prefix plus a suffix; the broadcast action names built later use
	 * the same prefix, so receivers match getPrefix() plus "broadcast." and a name.
	 */
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; nothing here clears it, so it stays true for
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it for
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file loads whatever its age;
     * without this extra, onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1601882929_276b91f0e8_PlaylistManager.class);
        intent.putExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audioplayer_1601882929_276b91f0e8_PlaylistManager()
    {
        super("Audioplayer_1601882929_276b91f0e8_PlaylistManager");
    }

    /**
     * Returns a playlist only when the status ends as FRESH. Otherwise it returns null and the
     * status is STALE, NOT_FOUND or ERROR_LOADING, or it stays LOADING when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader == null)
            return null;

        try {
            // The time is taken before load(), so the time spent loading does not count toward the
            // file's age.
            long currentTimeMillis = System.currentTimeMillis();

            playlistLoader.load(
                this,
                filename);

            if(!playlistLoader.isCancelled()
                &&
               !playlistLoader.hasFailed())
            {
                // Example: with lastUpdated two hours before now, diff is 7,200,000 ms; with a max
                // age of 3,600,000 that is too old and gives STALE.
                long diff = currentTimeMillis - playlistLoader.lastUpdated;

                // A max age of zero or less skips the age test entirely.
                if(maxAgeMillisecs > 0)
                {
                    // A negative diff, which means lastUpdated is later than now, also counts as
                    // STALE.
                    if(diff >= 0 && diff <= maxAgeMillisecs)
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if(playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch(FileNotFoundException fnfe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. In this class the key is written only by
     * saveStatus, using an enum name, so valueOf gets a valid constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.eldevan.djkupujapuja.Audioplayer_1601882929_276b91f0e8.PlaylistManager", Context.MODE_PRIVATE);

        if(preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix()
	{
		return "com.eldevan.djkupujapuja.Audioplayer_1601882929_276b91f0e8.PlaylistManager.";
	}

	/**
	 * Shared by every instance of the service. Load and expand write it, setCurrentPlaylist sets
	 * it from outside, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1601882929_276b91f0e8_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast below uses this manager, so it must be set before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, because the loader is cancelled only when the
        // status is not SAVING; a running or pending expander is cancelled in all cases.
        if(status != PlaylistStatus.SAVING
           &&
           playlistLoader != null
           &&
           (playlistLoader.isRunning()
            ||
            playlistLoader.isPending()))
            playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;

        if(playlistExpander != null)
        {
            if(playlistExpander.isRunning()
               ||
               playlistExpander.isPending())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
		// IntentService calls this on its worker thread, with queued intents handled one by one in
		// arrival order.
		if(intent != null)
		{
			String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.FILENAME");
                // The default is 1000*60*60*24 = 86,400,000 ms, one day, used when the caller sets
                // no max age.
                long maxAgeMillisecs = intent.getLongExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);

				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after the load returns, so a cancelled request
					// reports CANCELLED_LOADING as an error even if a playlist was read.
					if(cancelled ||
					   (playlistLoader != null && playlistLoader.isCancelled()) ||
					   (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent loadedIntent = new Intent();

								loadedIntent.setAction(
									getPrefix() + "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is set before the broadcast, so a receiver that
                                // calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
								loadedIntent.putExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else
						{
                            Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(
                                    getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
				else
				{
    				// A missing or empty filename never reaches the loader.
    				setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist left by an earlier load or expand; with none,
				// it reports ERROR_EXPANDING with no filename or id.
				Playlist oldPlaylist = currentPlaylist;

				if(oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;
					Playlist playlist = null;
					
					// Each missing array id reads as 0, so callers must supply all four ids for
					// getStringArray to find the arrays.
					int filesArrayId = intent.getIntExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId= intent.getIntExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeArrayId = intent.getIntExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					
					// When the filename is null the flag is still read; savePlaylist then rejects
					// the null name and reports ERROR_SAVING.
					if(!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
							"com.eldevan.djkupujapuja.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// If the request was cancelled first, no expander is built and playlist stays
					// null.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else
					{
						if(oldPlaylist != null)
						{
						    Resources resources = this.getResources();

                            if(resources != null)
                            {
                                // The expander takes the old id and title, and the metadata is
                                // copied, so the expanded playlist keeps the old playlist's
                                // identity.
                                this.playlistExpander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.title);

                                if(this.playlistExpander != null)
                                {
                                    String[] files = resources.getStringArray(filesArrayId);
                                    String[] titles = resources.getStringArray(titlesArrayId);
                                    String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                    String[] trackTypes = resources.getStringArray(trackTypeArrayId);

                                    this.playlistExpander.author = oldPlaylist.author;
                                    this.playlistExpander.createdDate = oldPlaylist.createdDate;
                                    this.playlistExpander.description=  oldPlaylist.description;
                                    this.playlistExpander.modifiedDate = oldPlaylist.modifiedDate;

                                    playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                                }
                            }
						}
					}
					
					// The order of checks is cancelled expander, then success, then error, and the
					// error branch runs only when the cancel flag is clear, so a request cancelled
					// at the earlier check gets just one error broadcast.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(playlist);

						if(playlist != null)
						{
							Intent expandedIntent = new Intent();

							expandedIntent.setAction(
								getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

							expandedIntent.putExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// Saving comes after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else if(!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.FILENAME");
				
				// Saves whatever currentPlaylist holds; if nothing was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
    }

    /**
     * error starts as true, so every path that does not finish save() ends with ERROR_SAVING and
     * an error broadcast. The new loader replaces playlistLoader, so a later cancel or onDestroy
     * acts on this save.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = true;

        if(playlist != null &&
           filename != null &&
           !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
		    playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(playlistLoader == null)
                return;

            try
            {
                playlistLoader.save(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        if(error)
        {
		    setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the stored status is in place before the next step or
     * broadcast, and other components see it at once.
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(
                "com.eldevan.djkupujapuja.Audioplayer_1601882929_276b91f0e8.PlaylistManager", Context.MODE_PRIVATE);

        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Both copies must stay in step: broadcasts read the field, while the static queries read the
     * stored value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

	/**
	 * This runs on the main thread as soon as an intent arrives, before super queues it for
	 * onHandleIntent, so a CANCEL takes effect while a load or expand is still running on the
	 * worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		boolean cancel = false;

		if(intent != null)
		{
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
				cancel = true;
		}

		if(cancel)
		{
			cancelled = true;

			if(playlistLoader != null)
			    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			if(playlistExpander != null)
			    playlistExpander.cancel();
	
			this.stopSelf();
		}
		
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

    private void broadcastPlaylistSaved(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

	/**
	 * STATUS comes from the current status field, so each caller sets the status before calling
	 * this; the filename and id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(getPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.STATUS", status.name());

		if(filename != null)
			errorIntent.putExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.FILENAME", filename);
		
		if(playlistId != null)
			errorIntent.putExtra("com.eldevan.djkupujapuja.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(errorIntent);		
	}

    /**
     * Returns the playlist from the last successful load or expand, or from setCurrentPlaylist, or
     * null if there has been none.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
}
