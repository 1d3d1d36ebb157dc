package com.eldevan.djkupujapuja;

import android.os.Binder;

/**
 * Binder handed to clients in the same process: it gives them the service itself.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
