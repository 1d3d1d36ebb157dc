/*
 * Told the key and new state whenever a cache entry changes state.
 */
package com.eldevan.djkupujapuja;

import com.eldevan.djkupujapuja.CacheItem.CacheState;

public interface CacheStatusListener
{
	void onStatusChanged(String key, CacheState status);
}
