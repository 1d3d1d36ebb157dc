/*
 * Declares what a bound client can do with the audio cache: start, cancel and delete downloads by
 * source URI, choose and load the cache file, and read or set each item's path, file name,
 * progress and state.
 */
package com.eldevan.djkupujapuja;

import com.eldevan.djkupujapuja.CacheItem.CacheState;

/**
 * What a bound client can ask of the audio cache (see AudioCacheService and LocalBinder).
 */
public interface AudioCacheControl
{
	boolean download(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCachedFile(String fromUri);

	void setCurrentFile(String fileName);

	void loadCacheFile(String fileName);

	CacheItem getCacheItem(String key);

	boolean containsItem(String key);

	boolean hasCachedFile(String key);

	String getItemPath(String key);

	String getItemFileName(String key);

	String getCacheDirectory();

	void setItemProgress(String key, int progress);

	void setItemProgressState(String key, int progress, CacheState state);

	void setItemState(String key, CacheState state);
}
