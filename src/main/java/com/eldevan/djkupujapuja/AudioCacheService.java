package com.eldevan.djkupujapuja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.eldevan.djkupujapuja.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that can run operations on AudioCache, especially
 * loading and saving whole cache at once.
 * It also starts downloads, running in the foreground and posting
 * progress notifications for the user.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{

	static int defaultCacheSize()
	{
		return 1 * 1024;
	}

	// Current cache
	private AudioCacheMap cache;
	private static Map<String, AudioCacheMap> cacheMaps;
	private String currentFileName = "";
	private String pendingFileName = "";

	private long lastSaveTime;
	private long lastChangeTime;

	// Pending downloads
	private Set<String> pendingDownloads;

	// Notification
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * This counts the calls to startForeground() not yet matched by a terminal event (downloaded,
	 * cancelled or error) for one of our downloads. The foreground is released only when it drops
	 * to zero. It is clamped at zero so that extra terminal events cannot push it negative.
	 */
	private int foregroundCount;
	private void showForegroundNotification(Notification notification)
	{
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Broadcasting
	LocalBroadcastManager localBroadcastManager;

	// Notification reception of item status changes
	private CacheStatusListener externalListener;
	private CacheStatusListener itemStatusListener = new CacheStatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheState status)
		{
			// Any item status change marks the cache as changed, which makes hasNewerChanges()
			// true and lets saveCurrentCache() write it.
			lastChangeTime = System.currentTimeMillis();
			// Notify on own bus
			broadcastStatusChange(key, status);
			// Notify to external listener, if any
			if (externalListener != null)
			{
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	// .. also of cache errors and file deletion
	private AudioCacheMap.DeleteResultListener cacheListener = new AudioCacheMap.DeleteResultListener()
	{
		@Override
		public final void onDeleteResult(String key, String path, boolean ok)
		{
			if (ok)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// Initial cache, replaced when a cache file is made current
	{
		// The cache is non-null from construction. onCreate() attaches the status listener to it.
		cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
	}

	// Receiver for the file downloader
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.eldevan.djkupujapuja.extra.AUDIO_CACHE_FILENAME");
			// Downloads carry the cache file name that was current when they started. A mismatch
			// means the download belongs to a different cache file, for example after
			// setCurrentFile() switched files while it was running.
			boolean own = cacheFileName != null && cacheFileName.equals(currentFileName);

			// Downloading
			if ("com.eldevan.djkupujapuja.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					(own || cache.contains(fromUri)))
				{
					String toPath = intent.getStringExtra("com.eldevan.djkupujapuja.extra.TO_PATH");
					cache.setState(fromUri, CacheState.DOWNLOADING);
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			// Download complete
			else if ("com.eldevan.djkupujapuja.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (own || cache.contains(fromUri))
					{
						// Path was already written during download
						String toPath = intent.getStringExtra("com.eldevan.djkupujapuja.extra.TO_PATH");
						// Mark as downloaded
						cache.setCached(fromUri, true);
						cache.setState(fromUri, CacheState.DOWNLOADED);
						// Autoplay option
						boolean autoplay = intent.getBooleanExtra("com.eldevan.djkupujapuja.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.eldevan.djkupujapuja.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Was it downloaded for us?
						boolean ours = own || isPending(fromUri);
						// Remove from pending list
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							// An empty set is replaced by null. isPending() and
							// addPendingDownload() both handle null.
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// Broadcast the notification
						broadcastDownloaded(fromUri, toPath);
						// Release foreground, if it was ours
						if (ours)
						{
							--foregroundCount;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								// The save is requested before stopForeground(), so a save is
								// triggered once the last of our downloads has finished.
								saveCurrentCache();
								// The item progress messages are broadcasts and they are not sticky,
								// we cannot delay stopForeground()
								stopForeground(true);
							}
						}
					}
					// Downloads for another cache file are forwarded to AudioCacheUpdater, which
					// records them in that file. Its reply comes back through
					// AudioCacheUpdaterReceiver. All original extras, the autoplay ones included,
					// are copied before the key and path are set explicitly.
					if (!own)
					{
						// This is a download for a different cache file
						String toPath = intent.getStringExtra("com.eldevan.djkupujapuja.extra.TO_PATH");
						if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
							toPath != null && !toPath.isEmpty())
						{
							// Let the updater record the download in that cache file
							Intent intentSetDownloaded = new Intent("com.eldevan.djkupujapuja.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								intentSetDownloaded.putExtras(intent.getExtras());
							}
							intentSetDownloaded.putExtra("com.eldevan.djkupujapuja.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							intentSetDownloaded.putExtra("com.eldevan.djkupujapuja.extra.KEY", fromUri);
							intentSetDownloaded.putExtra("com.eldevan.djkupujapuja.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, intentSetDownloaded);
						}
					}
				}
			}
			// Progress for notification
			else if ("com.eldevan.djkupujapuja.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (own || cache.contains(fromUri)))
				{
					long bytesReceived = intent.getLongExtra("com.eldevan.djkupujapuja.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.eldevan.djkupujapuja.extra.TOTAL_BYTES", 0);
					// Get file name
					String filePath = intent.getStringExtra("com.eldevan.djkupujapuja.extra.TO_PATH");
					String fileName = "";
					if (filePath != null)
					{
						// Example: "/music/a/song.mp3" gives "song.mp3". A path with only
						// backslashes, such as "a\\b.mp3", gives "b.mp3". A path without
						// separators is used whole.
						int slash = filePath.lastIndexOf('/');
						if (slash < 0)
						{
							slash = filePath.lastIndexOf('\\');
						}
						if (slash >= 0)
						{
							fileName = filePath.substring(slash + 1);
						}
						else
						{
							fileName = filePath;
						}
					}
					notificationBuilder = getNotificationBuilder();
					Notification notification = notificationBuilder
						.setContentText(fileName)
						.setProgress((int) bytesTotal, (int) bytesReceived, false) // Uh, what about bigger sizes than 2GB..
						.build();
					// This uses the same id as startForeground(), so it updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// Cancelled
			else if ("com.eldevan.djkupujapuja.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (own || cache.contains(fromUri)))
				{
					cache.setState(fromUri, CacheState.CANCELLED);
					if (own || isPending(fromUri))
					{
						// Remove from pending list
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// Release foreground
						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			// Error
			else if ("com.eldevan.djkupujapuja.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (own || cache.contains(fromUri)))
				{
					cache.setState(fromUri, CacheState.ERROR);
					// Error message, if any
					String errorMessage = intent.getStringExtra("com.eldevan.djkupujapuja.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// Broadcast error message
						Intent errorIntent = new Intent();
						// A non-empty downloader message is carried in the FILE extra, whereas
						// broadcastErrorMessage() uses ERROR_MESSAGE for the message and FILE for
						// the key.
						errorIntent.setAction("com.eldevan.djkupujapuja.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.eldevan.djkupujapuja.extra.FILE", errorMessage);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						// Just broadcast a generic error
						broadcastError();
					}
					// Error state, eventually unset
					if (own || isPending(fromUri))
					{
						// Remove from pending list
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// Release foreground
						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}

				}
			}
		}
	}

	// Saver receiver
	private String savingFileName;

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Saved
			if ("com.eldevan.djkupujapuja.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FILENAME");
				// Replies for a file other than the one in flight are ignored, so lastSaveTime
				// only reflects saves this service requested.
				if (fileName != null && fileName.equals(savingFileName))
				{
					lastSaveTime = System.currentTimeMillis();
					// Rebroadcast
					broadcastSaved(fileName);
					// Update saving file name
					savingFileName = "";
					// Service pending loading, if any
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			// Cancelled
			else if ("com.eldevan.djkupujapuja.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Rebroadcast
					broadcastCancelled(fileName);
					// Update saving file name
					savingFileName = "";
					// Service pending loading, if any
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			// Error
			else if ("com.eldevan.djkupujapuja.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					// Update saving file name
					savingFileName = "";
					// Service pending loading, if any
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	// Loader receiver
	private String loadingFileName;

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Loaded
			if ("com.eldevan.djkupujapuja.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					// Request could have been for merge only
					boolean mergeOnly = intent.getBooleanExtra("com.eldevan.djkupujapuja.extra.MERGE_AND_DELETE", false);
					// A merge-only load, as requested by loadCacheFile(), folds the current items
					// into the map registered for the loaded file. That map becomes current, and
					// the loaded file is deleted, marked as not found and dropped from the
					// registry. If no map is registered under that name, nothing changes and
					// LOADED is not rebroadcast.
					if (mergeOnly)
					{
						// Merge old cache into the new, and make new the current
						boolean ok = false;
						if (fileName.length() > 0 && !fileName.equals(currentFileName))
						{
							AudioCacheMap newCache = getCacheMap(fileName);
							if (newCache != null)
							{
								if (newCache != null)
								{
									// Let it report errors and status changes
									newCache.deleteListener = cacheListener;
									newCache.statusListener = itemStatusListener;
									// Merge the old cache into the new one
									if (newCache != cache && cache != null)
									{
										newCache.merge(cache);
									}
									cache = newCache;
									// Now this is the current one and it is registered
									registerCacheMap(currentFileName, cache);
								}
								// Delete file from file system
								File fileToDelete = getFileStreamPath(fileName);
								final String filePath = fileToDelete.getAbsolutePath();
								if (fileToDelete.exists())
								{
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public final void onDeleted(boolean ok)
										{
											// Nothing to report for a merged cache file
										}
									}).execute(filePath);
								}
								// Remember the merged file as not found
								markNotFound(AudioCacheService.this, fileName);
								// Forget the map registered for the merged file
								if (fileName.length() > 0 && cacheMaps != null)
								{
									cacheMaps.remove(fileName);
								}
								ok = true;
							}
						}
						if (ok)
						{
							lastChangeTime = System.currentTimeMillis();
							// Just rebroadcast the message
							broadcastLoaded(fileName);
						}
					}
					// Must switch cache..
					else if (fileName.equals(currentFileName))
					{
						switchToFile(fileName, true);
						// Update loading file name
						if (fileName.equals(pendingFileName))
						{
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						// Rebroadcast
						broadcastLoaded(fileName);
						// Update loading file name
						loadingFileName = "";
					}
				}
			}
			// File not found
			else if ("com.eldevan.djkupujapuja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FILENAME");
				// Request could have been for merge only
				boolean mergeOnly = intent.getBooleanExtra("com.eldevan.djkupujapuja.extra.MERGE_AND_DELETE", false);
				if (mergeOnly)
				{
					// A missing file in a merge-only request is marked so that later
					// loadCacheFile() calls skip it. A null fileName is ignored by markNotFound().
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					// Update loading file name
					loadingFileName = "";
				}
			}
			// Cancelled
			else if ("com.eldevan.djkupujapuja.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					// Rebroadcast
					broadcastCancelled(fileName);
					// Update loading file name
					loadingFileName = "";
				}
			}
			// Error
			else if ("com.eldevan.djkupujapuja.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FILENAME");
				// Request could have been for merge only
				boolean mergeOnly = intent.getBooleanExtra("com.eldevan.djkupujapuja.extra.MERGE_AND_DELETE", false);
				if (!mergeOnly && fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					// Update loading file name
					loadingFileName = "";
				}
			}
		}
	}

	// Updater receiver
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Download finished
			if ("com.eldevan.djkupujapuja.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.eldevan.djkupujapuja.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.eldevan.djkupujapuja.extra.PATH");
					// Autoplay option
					boolean autoplay = intent.getBooleanExtra("com.eldevan.djkupujapuja.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.eldevan.djkupujapuja.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// The download was ours
					if (isPending(key))
					{
						// Remove from pending list
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// Broadcast the notification
						broadcastDownloaded(key, path);
						// Foreground stuff
						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCurrentCache();
							// The item progress messages are broadcasts and they are not sticky,
							// we cannot delay stopForeground()
							stopForeground(true);
						}
					}
					// The cache was updated
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			// Cancelled
			else if ("com.eldevan.djkupujapuja.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.eldevan.djkupujapuja.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// The cancellation was meant for us
					if (isPending(key))
					{
						// Remove from pending list
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// Release foreground
						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			// Error
			else if ("com.eldevan.djkupujapuja.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.eldevan.djkupujapuja.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// The error was meant for us
					if (isPending(key))
					{
						// Remove from pending list
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// Release foreground
						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Binder for clients
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind() when clients bind again.
		return true;
	}

	/**
	 * Create a notification channel on API 26 and above
	 */
	private void createNotificationChannel()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			// This channel id is also used by getNotificationBuilder().
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * Inits internal structure and registers broadcast receivers.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Notification manager
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		createNotificationChannel();

		// Initial cache pointer: if it was not assigned previously, allocate it
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
		}

		// Listen to download
		cache.statusListener = itemStatusListener;

		// Set receiver for the file downloader
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.eldevan.djkupujapuja.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.eldevan.djkupujapuja.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.eldevan.djkupujapuja.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.eldevan.djkupujapuja.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.eldevan.djkupujapuja.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// The same for file saver
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.eldevan.djkupujapuja.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.eldevan.djkupujapuja.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.eldevan.djkupujapuja.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}
		// .. as well as loader
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.eldevan.djkupujapuja.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.eldevan.djkupujapuja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.eldevan.djkupujapuja.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.eldevan.djkupujapuja.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		// As well as updater
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.eldevan.djkupujapuja.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.eldevan.djkupujapuja.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.eldevan.djkupujapuja.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Unregister receiver, destroys the cache.
	 */
	@Override
	public void onDestroy()
	{
		// Unregister receiver for the file downloader
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// The same for cache saver..
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		// .. and loader
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		// As well as updater
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Make sure the current cache is saved
		saveCurrentCache();

		// Remove cache listeners
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Handles the intents sent to this service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		int result;
		String action = intent.getAction();
		// getAction() is assumed non-null here. Every branch returns START_NOT_STICKY.
		if (action.equals("com.eldevan.djkupujapuja.AudioCache.action.START"))
		{
			result = START_NOT_STICKY;
		}
		// Save cache to file
		else if (action.equals("com.eldevan.djkupujapuja.AudioCache.action.SAVE_CACHE"))
		{
			// Get target file
			String fileName = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FILENAME");
			// Unspecified - take current one
			if ((fileName == null || fileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			// Check if we must do it
			boolean onlyIfChanged = intent.getBooleanExtra("com.eldevan.djkupujapuja.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped unless there are unsaved changes. An empty
			// name with no current file makes startSaver() do nothing.
			if (!onlyIfChanged ||
				hasNewerChanges())
			{
				startSaving(fileName);
			}
			result = START_NOT_STICKY;
		}
		// Start loading a file in the cache
		else if (action.equals("com.eldevan.djkupujapuja.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.eldevan.djkupujapuja.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) &&
				(currentFileName != null && currentFileName.length() > 0))
			{
				fileName = currentFileName;
			}
			startLoader(fileName);
			result = START_NOT_STICKY;
		}
		// External start download
		else if (action.equals("com.eldevan.djkupujapuja.AudioCache.action.DOWNLOAD"))
		{
			downloadFile(
				intent.getStringExtra("com.eldevan.djkupujapuja.extra.FROM_URI"),
				intent.getBooleanExtra("com.eldevan.djkupujapuja.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.eldevan.djkupujapuja.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.eldevan.djkupujapuja.extra.AUTOPLAY_INTENT"));
			result = START_NOT_STICKY;
		}
		else if (action.equals("com.eldevan.djkupujapuja.AudioCache.action.DELETE"))
		{
			deleteCachedFile(
				intent.getStringExtra("com.eldevan.djkupujapuja.extra.FROM_URI"));
			result = START_NOT_STICKY;
		}
		// Anything else, setting items included, is ignored
		else
		{
			result = START_NOT_STICKY;
		}
		return result;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}



	final void startLoader(String fileName)
	{
		// A repeated request for the file already being loaded is dropped. loadingFileName is
		// cleared by the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR replies for that
		// file.
		if (fileName != null && fileName.length() > 0
			&& !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.eldevan.djkupujapuja.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}

	/**
	 * Saves the current audio cache, if it has unsaved changes.
	 */
	private void saveCurrentCache()
	{
		if (hasNewerChanges())
		{
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Starts the AudioCacheSaver service with given file name.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheToSave)
	{
		if (fileName != null && fileName.length() > 0 && cacheToSave != null)
		{
			// While a save of the same file is in progress, further requests are dropped until the
			// saver replies with SAVED, CANCELLED or ERROR, which clears savingFileName.
			if (!fileName.equals(savingFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// Let's register this map, in case someone else might want it
				registerCacheMap(fileName, cacheToSave);
				intent.putExtra("com.eldevan.djkupujapuja.extra.FILENAME", fileName);
				savingFileName = fileName;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Used to check if the current cache has changes not yet saved.
	 */
	private boolean hasNewerChanges()
	{
		// lastChangeTime moves on item status changes and loads. lastSaveTime moves only when the
		// saver confirms the file in flight. Both start at 0, so a fresh service reports no
		// changes.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Makes the target file current, switching the cache map pointer.
	 * If no map is registered for the file, a new one is allocated and
	 * loading of the file is requested.
	 *
	 * @param fileName Target file name
	 * @param mergeItems Merge the previous cache items into the target's map
	 */
	private void switchToFile(String fileName, boolean mergeItems)
	{
		// When no map is registered for the file, a fresh empty map becomes current and a load is
		// requested. The previous items are not carried over in this case, whatever the merge flag
		// says.
		AudioCacheMap newCache = getCacheMap(fileName);
		if (newCache == null)
		{
			// A new cache must be allocated for the new file name
			// No other changes are reported to listeners because the map is empty for now
			cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
			cache.statusListener = itemStatusListener;
			registerCacheMap(fileName, cache);
			// Now let's request loading of the new file's contents (in the background)
			startLoader(fileName);
		}
		else
		{
			newCache.deleteListener = cacheListener;
			newCache.statusListener = itemStatusListener;
			// Previous cache items should be merged into the new one
			if (mergeItems &&
				cache != null && newCache != cache)
			{
				newCache.merge(cache);
			}
			cache = newCache;
		}
		// Always report current file name
		currentFileName = fileName;
	}

	private void broadcastSaved(String fileName)
	{
		// Send a broadcast
		Intent intent = new Intent();
		intent.setAction("com.eldevan.djkupujapuja.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldevan.djkupujapuja.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		// Send a broadcast
		Intent intent = new Intent();
		intent.setAction("com.eldevan.djkupujapuja.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldevan.djkupujapuja.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		// Send a broadcast
		Intent intent = new Intent();
		intent.setAction("com.eldevan.djkupujapuja.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldevan.djkupujapuja.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String errorMessage)
	{
		// Send a broadcast
		Intent intent = new Intent();
		intent.setAction("com.eldevan.djkupujapuja.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldevan.djkupujapuja.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.eldevan.djkupujapuja.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		// Send a broadcast
		Intent intent = new Intent();
		intent.setAction("com.eldevan.djkupujapuja.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldevan.djkupujapuja.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastStatusChange(String key, CacheState status)
	{
		// Send a broadcast
		Intent intent = new Intent();
		intent.setAction("com.eldevan.djkupujapuja.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldevan.djkupujapuja.extra.STATUS", status.name());
		intent.putExtra("com.eldevan.djkupujapuja.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		// Send a broadcast
		Intent intent = new Intent();
		intent.setAction("com.eldevan.djkupujapuja.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldevan.djkupujapuja.extra.FROM_URI", key);
		intent.putExtra("com.eldevan.djkupujapuja.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.eldevan.djkupujapuja.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldevan.djkupujapuja.extra.FROM_URI", key);
		intent.putExtra("com.eldevan.djkupujapuja.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path)
	{
		// Send a broadcast
		Intent intent = new Intent();
		intent.setAction("com.eldevan.djkupujapuja.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldevan.djkupujapuja.extra.FROM_URI", key);
		intent.putExtra("com.eldevan.djkupujapuja.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(String key, String path)
	{
		// Send a broadcast
		Intent intent = new Intent();
		intent.setAction("com.eldevan.djkupujapuja.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldevan.djkupujapuja.extra.FROM_URI", key);
		intent.putExtra("com.eldevan.djkupujapuja.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}



	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The channel id must match the one created in createNotificationChannel().
			// setOnlyAlertOnce keeps repeated progress updates from alerting again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set is created on the first pending download.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	private void startSaving(String fileName)
	{
		startSaver(fileName, cache);
	}



	/**
	 * Sets the item progress - forwards to the wrapped cache.
	 */
	@Override
	public final void setItemProgress(String key, int progress)
	{
		if (cache != null)
		{
			// All forwarding methods do nothing, or return empty defaults, once onDestroy() has
			// cleared the cache.
			cache.setProgress(key, progress);
		}
	}

	/**
	 * Directly sets the item progress state - forwards to the wrapped cache.
	 */
	@Override
	public final void setItemProgressState(String key, int progress, CacheState state)
	{
		if (cache != null)
		{
			cache.setProgressState(key, progress, state);
		}
	}

	/**
	 * Sets the item's state - forwards to the wrapped cache.
	 */
	@Override
	public final void setItemState(String key, CacheState state)
	{
		if (cache != null)
		{
			cache.setState(key, state);
		}
	}

	/**
	 * Sets the item's cached flag - forwards to the wrapped cache.
	 */
	public final void setItemFlag(String key, boolean flag)
	{
		if (cache != null)
		{
			cache.setCached(key, flag);
		}
	}

	@Override
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}

	/**
	 * Marks the target file as not present. This is checked
	 * before requesting a merge of a cache file.
	 * The stored information persists through process
	 * life-cycles.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Mark it as non-existing
					String key = "notfound_" + fileName;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Requests loading of the target cache file, to be merged into the
	 * current cache and deleted afterwards.
	 * Nothing is done for the current file or for a file marked as not found.
	 */
	@Override
	public final void loadCacheFile(String fileName)
	{
		// fileName must be non-null. The current file is never merged into itself.
		if (fileName.length() > 0)
		{
			boolean marked = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				String key = "notfound_" + fileName;
				marked = prefs.getBoolean(key, false);
			}
			if (!marked && !fileName.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.eldevan.djkupujapuja.extra.FILENAME", fileName);
				intent.putExtra("com.eldevan.djkupujapuja.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Registers the cache map under the given key, or removes the entry
	 * when the map is null. The registry is static, so it is shared by
	 * all instances of this service in the process.
	 */
	static public void registerCacheMap(String key, AudioCacheMap map)
	{
		// Null or empty keys are ignored. A null map removes the entry. The registry is static, so
		// maps outlive a single service instance within the process.
		if (key != null && key.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(key, map);
				}
				else
				{
					cacheMaps.remove(key);
				}
			}
		}
	}

	static public AudioCacheMap getCacheMap(String key)
	{
		AudioCacheMap result = null;
		// This returns null for an empty key, an unknown key or when nothing has been registered
		// yet.
		if (key != null && key.length() > 0)
		{
			if (cacheMaps != null)
			{
				result = cacheMaps.get(key);
			}
		}
		return result;
	}

	/**
	 * Downloads an item from the given URI.
	 * If it was already downloaded, it broadcasts a message
	 * stating so.
	 * In case of failure (e.g. no connectivity) returns false,
	 * and no messages are broadcasted.
	 */
	@Override
	public final boolean download(String fromUri)
	{
		return downloadFile(fromUri, false, false, null);
	}

	/**
	 * Starts the download of a media file from the target URI.
	 * If the item was already downloaded, and overwriting was
	 * not requested, sets its state to ready and broadcasts
	 * that it is already in the cache.
	 *
	 * @param fromUri URI of the media file
	 * @param overwrite If the file must be re-downloaded and re-cached
	 * @param autoplay Play as soon as it is ready for playback
	 * @param autoplayIntent Intent sent when the file is ready for playback
	 * @return False on error or no connectivity, true otherwise
	 */
	public final boolean downloadFile(final String fromUri, boolean overwrite, boolean autoplay,
		PendingIntent autoplayIntent)
	{
		boolean result = false;

		// A request for a URI that is already pending returns before showForegroundNotification().
		// Every pending download is expected to take exactly one foreground slot and release it on
		// exactly one terminal event, so a repeated request must not take a second slot.
		if (isPending(fromUri))
		{
			// If it is pending, we don't need to start downloading it once more.
			return true;
		}

		// Check cache for already downloaded target file name and set its state
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// Check that the file can be safely overwritten
			boolean alreadyCached = false;
			if (!overwrite)
			{
				if (cache.isCached(fromUri))
				{
					String path = cache.getPath(fromUri);
					File oldFile = new File(path);
					if (oldFile.exists())
					{
						alreadyCached = true;
						result = true;
						// Mark as ready
						cache.setState(fromUri, CacheState.READY);
						// And broadcast
						broadcastAlreadyCached(fromUri, path);
					}
				}
			}
			// alreadyCached is set only when the cached flag is on and the file still exists on
			// disk. A flagged item whose file is gone is downloaded again. Without connectivity
			// the result stays false unless the item was already cached.
			if (!alreadyCached && ConnectivityUtil.isConnected())
			{
				// Set the state to QUEUED
				cache.setState(fromUri, CacheState.QUEUED);
				result = true;
				// Make sure directory exists
				File cacheDirectory = new File(cache.getDirectory());
				cacheDirectory.mkdirs();
				// Get file name
				String toFileName = cache.createFileName(fromUri);
				// Make it the item's path
				cache.setPath(fromUri, toFileName);
				// Start download to the indicated target path
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.eldevan.djkupujapuja.extra.FROM_URI", fromUri);
				// The path sent to the downloader is read back from the cache after setPath(), so
				// it is whatever the cache stores for the item.
				String path = cache.getPath(fromUri);
				intent.putExtra("com.eldevan.djkupujapuja.extra.TO_PATH", path);
				intent.putExtra("com.eldevan.djkupujapuja.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.eldevan.djkupujapuja.extra.AUTOPLAY", autoplay);
				// The receiver compares this against currentFileName to tell downloads for the
				// current cache from those for other cache files.
				intent.putExtra("com.eldevan.djkupujapuja.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.eldevan.djkupujapuja.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra("com.eldevan.djkupujapuja.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// Downloads are always requested without overwrite. The overwrite argument only
				// decides whether the cached-file check above is skipped.
				intent.putExtra("com.eldevan.djkupujapuja.extra.OVERWRITE", false);
				// This asks the downloader to reject HTML responses, in addition to the Accept
				// header above.
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.eldevan.djkupujapuja.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				// Notification setup, we are downloading
				showForegroundNotification(
					getNotificationBuilder()
						.setContentText("")
						.build());
				startService(intent);
				// Mark it as pending
				addPendingDownload(fromUri);
			}
		}
		return result;
	}

	@Override
	public final void cancelDownload(String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheState state = cache.getState(fromUri);
			// Only queued or running downloads are cancelled. The outcome arrives later as the
			// downloader's CANCELLED broadcast, which releases the foreground slot.
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.eldevan.djkupujapuja.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.eldevan.djkupujapuja.extra.FROM_URI", fromUri);
				intent.putExtra("com.eldevan.djkupujapuja.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.eldevan.djkupujapuja.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	final boolean isPending(String key)
	{
		// This returns false for a null key or when there are no pending downloads.
		return pendingDownloads != null &&
			key != null && pendingDownloads.contains(key);
	}

	@Override
	public final boolean deleteCachedFile(final String fromUri)
	{
		boolean result = false;
		// Nothing is deleted, and false is returned, when the device is offline or the item is not
		// flagged as cached.
		if (cache != null && fromUri != null && fromUri.length() > 0 &&
			ConnectivityUtil.isConnected() &&
			cache.isCached(fromUri))
		{
			result = true;

			// Delete the file from the file system
			final String path = cache.getPath(fromUri);
			if (path != null && path.length() > 0)
			{
				File fileToDelete = new File(path);
				if (fileToDelete.exists())
				{
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public final void onDeleted(boolean ok)
						{
							if (ok)
							{
								cache.setCached(fromUri, false);
								cache.setState(fromUri, CacheState.READY);
								broadcastDeleted(fromUri, path);
							}
							else
							{
								broadcastErrorMessage(fromUri,
									getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}
				else
				{
					cache.setCached(fromUri, false);
					cache.setState(fromUri, CacheState.READY);
				}
			}
		}
		return result;
	}

	@Override
	public final void setCurrentFile(String fileName)
	{
		// fileName must be non-null. There are three cases. When the file is already current,
		// nothing happens. When another file is current, its map is saved under its own name and
		// then replaced without merging. When no file is current yet, the items collected so far
		// are merged into the target's map.
		if (fileName.length() > 0)
		{
			// Set only if different and distinct
			if (cache != null)
			{
				// Target file name already is current, do nothing
				if (fileName.equals(currentFileName))
				{
					return;
				}
				// New file name request
				else if (currentFileName != null && currentFileName.length() > 0)
				{
					// Save current cache first, if we have one
					// But save under its own name, not the new cache name
					registerCacheMap(currentFileName, cache);
					startSaving(currentFileName);
				}
				// No current file yet: keep the current items in the target's map
				else
				{
					// The merge flag is true here, so items added before any file was made current
					// are kept.
					switchToFile(fileName, true);
					return;
				}
			}
			// Switch to target file
			switchToFile(fileName, false);
		}
	}

	@Override
	public final CacheItem getCacheItem(String key)
	{
		if (cache != null)
		{
			return cache.getItem(key);
		}
		else
		{
			return CacheItem.empty();
		}
	}

	@Override
	public final boolean containsItem(String key)
	{
		if (cache != null)
		{
			return cache.contains(key);
		}
		else
		{
			return false;
		}
	}

	@Override
	public final boolean hasCachedFile(String key)
	{
		if (cache != null)
		{
			return cache.isCached(key);
		}
		else
		{
			return false;
		}
	}

	@Override
	public final String getItemPath(String key)
	{
		if (cache != null)
		{
			return cache.getPath(key);
		}
		else
		{
			return "";
		}
	}

	@Override
	public final String getItemFileName(String key)
	{
		if (cache != null)
		{
			return cache.getFileName(key);
		}
		else
		{
			return "";
		}
	}

}
