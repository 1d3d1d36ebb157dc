package com.eldevan.djkupujapuja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.eldevan.djkupujapuja.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded
 * and cached at PATH, saves that file, then answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA_PREFIX = "com.eldevan.djkupujapuja.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.eldevan.djkupujapuja.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String result = "ERROR";
		try
		{
			// The map in use for that file, else the file itself
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
			map.setCached(key, true);
			map.setState(key, CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
			result = "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent reply = new Intent("com.eldevan.djkupujapuja.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
