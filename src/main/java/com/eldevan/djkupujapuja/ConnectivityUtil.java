package com.eldevan.djkupujapuja;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtil
{
	private ConnectivityUtil()
	{
	}

	/**
	 * Whether the device has a connected network now.
	 */
	public static boolean isConnected()
	{
		ConnectivityManager manager = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	// The callers have no Context: this is the process's application
	private static Application application()
	{
		try
		{
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
