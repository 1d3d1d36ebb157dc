package com.eldevan.djkupujapuja;

/**
 * One entry of the audio cache: where its file is, whether it is downloaded, and its state.
 */
public class CacheItem
{
	public enum CacheState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public boolean cached;
	public CacheState state = CacheState.READY;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
