/*
 * Saves an in-memory cache map to the app's private storage on the IntentService worker thread and
 * reports the result by local broadcast. The map comes from AudioCacheService by file name; write
 * and startForeground are also used by AudioCacheUpdater.
 */
package com.eldevan.djkupujapuja;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's
 * files, then answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.eldevan.djkupujapuja.extra.FILENAME";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Goes to the foreground on every start command, before the request is queued for
		// onHandleIntent.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// No map registered under the name leaves the result ERROR without touching the file.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				write(this, fileName, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent reply = new Intent("com.eldevan.djkupujapuja.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	static void write(Context context, String fileName, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE replaces any earlier contents of the file.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try
		{
			map.write(out);
		}
		finally
		{
			// Closed even when write throws.
			out.close();
		}
	}

	/**
	 * Services started with startForegroundService() must go to the foreground. The channel is
	 * the one AudioCacheService creates.
	 */
	static void startForeground(Service service)
	{
		// Every caller shows the same notification id on the audio_cache channel.
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}
}
