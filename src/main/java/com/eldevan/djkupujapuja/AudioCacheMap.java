package com.eldevan.djkupujapuja;

import android.net.Uri;
import android.os.Environment;

import com.eldevan.djkupujapuja.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache items by key (the URI of each file). It holds at most the given number of
 * cached files: caching one more deletes the file that was cached first.
 * A cache file holds one line per item: key, path, cached flag, state and progress, tab separated.
 */
public class AudioCacheMap
{
	public interface DeleteResultListener
	{
		void onDeleteResult(String key, String path, boolean ok);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile CacheStatusListener statusListener;
	public volatile DeleteResultListener deleteListener;

	private final int size;
	// In the order the files were cached
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int size, DeleteResultListener deleteListener)
	{
		this.size = size;
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheState state)
	{
		CacheStatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public synchronized void setState(String key, CacheState state)
	{
		item(key).state = state;
		notifyStatus(key, state);
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public synchronized void setProgressState(String key, int progress, CacheState state)
	{
		item(key).progress = progress;
		setState(key, state);
	}

	public synchronized boolean isCached(String key)
	{
		return getItem(key).cached;
	}

	public synchronized void setCached(String key, boolean cached)
	{
		CacheItem item = item(key);
		item.cached = cached;
		if (cached)
		{
			// Now the latest cached file
			items.remove(key);
			items.put(key, item);
			trim();
		}
	}

	/**
	 * Deletes the files cached first while there are more than the size allows.
	 */
	private void trim()
	{
		int count = 0;
		for (CacheItem item : items.values())
		{
			if (item.cached)
			{
				count++;
			}
		}
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			if (count <= size)
			{
				break;
			}
			if (entry.getValue().cached)
			{
				final String key = entry.getKey();
				final String path = getPath(key);
				entry.getValue().cached = false;
				count--;
				notifyStatus(key, entry.getValue().state = CacheState.READY);
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
				{
					@Override
					public void onDeleted(boolean ok)
					{
						DeleteResultListener listener = deleteListener;
						if (listener != null)
						{
							listener.onDeleteResult(key, path, ok);
						}
					}
				}).execute(path);
			}
		}
	}

	/**
	 * The full path of the item's file: a relative path is taken in getDirectory().
	 */
	public synchronized String getPath(String key)
	{
		String path = getItem(key).path;
		if (path.length() == 0 || new File(path).isAbsolute())
		{
			return path;
		}
		return new File(getDirectory(), path).getPath();
	}

	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}

	public synchronized String getFileName(String key)
	{
		return new File(getPath(key)).getName();
	}

	/**
	 * The name a download from the URI is saved under: its last path segment, after a hash of the
	 * whole URI that keeps URIs with the same last segment apart.
	 */
	public String createFileName(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		return Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "");
	}

	/**
	 * The app's own music folder on the external storage, where it writes without a permission.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.eldevan.djkupujapuja/files/" + Environment.DIRECTORY_MUSIC).getPath();
	}

	/**
	 * Takes in the other map's items, except where this map has the file and the other has not.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> otherItems;
		synchronized (other)
		{
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
			{
				CacheItem item = items.get(entry.getKey());
				if (item == null || !item.cached || entry.getValue().cached)
				{
					items.put(entry.getKey(), entry.getValue());
				}
			}
			trim();
		}
	}

	public synchronized void write(OutputStream out) throws IOException
	{
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t" + item.state + "\t" + item.progress + "\n");
		}
		writer.flush();
	}

	public synchronized void read(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null)
		{
			String[] fields = line.split("\t", -1);
			if (fields.length != 5)
			{
				throw new IOException("Not an audio cache line: " + line);
			}
			CacheItem item = item(fields[0]);
			item.path = fields[1];
			item.cached = Boolean.parseBoolean(fields[2]);
			try
			{
				item.state = CacheState.valueOf(fields[3]);
				item.progress = Integer.parseInt(fields[4]);
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("Not an audio cache line: " + line, e);
			}
		}
	}
}
