package com.music.fayrouzmp3;

/**
 * Told by AudioCacheMap whenever an item's state is set.
 */
public interface StatusListener
{
	void onItemStateChanged(String key, CacheItem.CacheState state);
}
