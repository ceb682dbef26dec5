package com.music.fayrouzmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;


/**
 * SET_DOWNLOADED marks KEY cached at PATH in the cache file AUDIO_CACHE_FILENAME (its registered
 * map, else the file read from disk) and saves that file. Broadcasts SAVED or ERROR carrying the
 * request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String ACTION_SET_DOWNLOADED = "com.music.fayrouzmp3.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final int NOTIFICATION_ID = 0x0ac5a7e2;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every startForegroundService call must be answered with startForeground.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}
		String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.music.fayrouzmp3.extra.KEY");
		String path = intent.getStringExtra("com.music.fayrouzmp3.extra.PATH");
		String result = "ERROR";
		try
		{
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null)
			{
				cacheMap = new AudioCacheMap(null);
				if (getFileStreamPath(filename).exists())
				{
					cacheMap.load(this, filename);
				}
			}
			cacheMap.setFlag(key, true);
			cacheMap.setPath(key, path);
			cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
			cacheMap.save(this, filename);
			result = "SAVED";
		}
		catch (Exception e)
		{
			// reported as ERROR
		}
		Intent resultIntent = new Intent("com.music.fayrouzmp3.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
