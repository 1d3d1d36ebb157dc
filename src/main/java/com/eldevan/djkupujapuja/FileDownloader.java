/*
 * Downloads a file over HTTP(S) and reports each step as a local broadcast. IntentService runs
 * onHandleIntent for one intent at a time on its worker thread, while onStartCommand runs earlier
 * on the main thread. That is where cancel requests put their URI in the shared synchronized set
 * that the worker checks. Each reply copies the request's extras, so listeners can tell which
 * download it is about.
 */
package com.eldevan.djkupujapuja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one download at a time on a worker thread.
 * Each step is broadcast with the extras of the request: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. The action CANCEL stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA_PREFIX = "com.eldevan.djkupujapuja.extra.";
	private static final String BROADCAST_PREFIX = "com.eldevan.djkupujapuja.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.eldevan.djkupujapuja.FileDownloader.action.CANCEL";
	/**
	 * With this gap, a download that lasts 3 seconds sends about six PROGRESS broadcasts.
	 */
	private static final long PROGRESS_INTERVAL_MILLISECS = 500;

	// URIs whose download is to stop
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Here on the main thread, so that a cancel reaches the download that runs now
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents are queued like downloads and arrive here too, but they have already done
		// their work in onStartCommand.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		// A cancel that arrived while the request waited in the queue ends it before any
		// connection is made.
		if (cancelled.remove(fromUri))
		{
			broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
			return;
		}
		broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 goes to the catch below, which sends ERROR with, for
			// example, "HTTP 404 Not Found".
			if (code / 100 != 2)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			// "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so the list entries
			// must be in lower case.
			if (type != null && unacceptable != null
				&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("Unacceptable content type " + type);
			}
			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long received = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS broadcast.
			long lastProgress = 0;
			byte[] buffer = new byte[16384];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					// Checked once per read of up to 16384 bytes; the partly written file is
					// deleted.
					if (cancelled.remove(fromUri))
					{
						out.close();
						file.delete();
						broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
						return;
					}
					out.write(buffer, 0, count);
					received += count;
					if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLISECS)
					{
						lastProgress = System.currentTimeMillis();
						broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
							.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", received)
							.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
		}
		catch (IOException e)
		{
			// Deletes any partial file, so TO_PATH never keeps half a download after an error.
			file.delete();
			broadcastManager.sendBroadcast(reply(intent, "ERROR")
				.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
		}
		finally
		{
			// Drops a cancel that came too late, so it cannot stop a later request for the same
			// URI.
			cancelled.remove(fromUri);
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	// A broadcast that carries all the extras of the request
	private static Intent reply(Intent request, String what)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
}
