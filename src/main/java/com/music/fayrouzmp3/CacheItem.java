package com.music.fayrouzmp3;

/**
 * One entry of an AudioCacheMap, keyed by its url.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** True when the file at path holds the whole download. */
	public boolean cached;
	/** Name of the cached file inside the cache folder (the last segment of path). */
	public String fileName = "";
	public CacheState status = CacheState.NONE;
	public String url = "";
	public String path = "";
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
