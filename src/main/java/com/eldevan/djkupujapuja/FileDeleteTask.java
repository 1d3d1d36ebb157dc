package com.eldevan.djkupujapuja;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and tells the callback, on the UI thread, if all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onDeleted(boolean ok);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean ok = true;
		for (String path : paths)
		{
			ok &= new File(path).delete();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok)
	{
		callback.onDeleted(ok);
	}
}
