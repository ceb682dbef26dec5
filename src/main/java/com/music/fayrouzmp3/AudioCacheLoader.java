package com.music.fayrouzmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the private file FILENAME into a new AudioCacheMap and registers it under that name,
 * replacing any map registered there. Broadcasts LOADED, FILE_NOT_FOUND or ERROR echoing FILENAME
 * and MERGE_AND_DELETE. The map read has no listeners; AudioCacheService wires them.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.FILENAME");
		String result = "ERROR";
		if (!getFileStreamPath(filename).exists())
		{
			result = "FILE_NOT_FOUND";
		}
		else
		{
			try
			{
				AudioCacheMap cacheMap = new AudioCacheMap(null);
				cacheMap.load(this, filename);
				AudioCacheService.registerMap(filename, cacheMap);
				result = "LOADED";
			}
			catch (Exception e)
			{
				// reported as ERROR
			}
		}
		Intent resultIntent = new Intent("com.music.fayrouzmp3.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.music.fayrouzmp3.extra.FILENAME", filename);
		resultIntent.putExtra("com.music.fayrouzmp3.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.music.fayrouzmp3.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
