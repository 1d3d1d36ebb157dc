/*
 * Runs on the IntentService worker thread: reads the named private cache file into a new
 * AudioCacheMap, registers it with AudioCacheService under that name, and broadcasts the outcome
 * locally, echoing the file name and the merge flag.
 */
package com.eldevan.djkupujapuja;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's files and registers its map with AudioCacheService,
 * then answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME = "com.eldevan.djkupujapuja.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.eldevan.djkupujapuja.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result = "LOADED";
		// FileNotFoundException is caught before its parent IOException, so a missing file is told
		// apart from a malformed or unreadable one.
		try
		{
			// Registration happens only when read returns, so a failed read registers nothing.
			AudioCacheService.registerCacheMap(fileName, read(this, fileName));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.eldevan.djkupujapuja.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, fileName);
		// Passed through unchanged for the receiver; false when the request had none.
		reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		InputStream in = context.openFileInput(fileName);
		try
		{
			map.read(in);
		}
		finally
		{
			in.close();
		}
		return map;
	}
}
