package com.music.fayrouzmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that private file and
 * broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	private static final int NOTIFICATION_ID = 0x0ac5a7e1;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the cache workers, on the channel that AudioCacheService's
	 * onCreate creates before any worker is started.
	 */
	static Notification createNotification(Context context)
	{
		return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every startForegroundService call must be answered with startForeground.
		startForeground(NOTIFICATION_ID, createNotification(this));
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
		if (intent == null)
		{
			return;
		}
		String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.FILENAME");
		String result = "ERROR";
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		if (cacheMap != null)
		{
			try
			{
				cacheMap.save(this, filename);
				result = "SAVED";
			}
			catch (Exception e)
			{
				// reported as ERROR
			}
		}
		Intent resultIntent = new Intent("com.music.fayrouzmp3.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.music.fayrouzmp3.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
