/*
 * Requests are handled one at a time on the worker thread. The ringtone type picks the public
 * folder, the track is copied there from its asset, its cached file or its URL, and a media store
 * row replaces any earlier row for that path. The new row's uri then becomes the default sound of
 * that type. Every request, even a null or failing one, ends with exactly one answer broadcast,
 * and that answer is RINGTONE_SET only when setSound returned true.
 */
package com.music.fayrouzmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService
		extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.music.fayrouzmp3.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.music.fayrouzmp3.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.music.fayrouzmp3.SetRingtoneService.RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = "com.music.fayrouzmp3.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.music.fayrouzmp3.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Stays false unless setSound returns true, so both refusals and exceptions lead to ERROR.
		boolean done = false;

		if (intent != null)
		{
			try
			{
				AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
				// A missing RINGTONE_TYPE extra means TYPE_RINGTONE.
				done = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
						intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
			}
			catch (Exception e)
			{
				// The exception is caught so that the answer below is still sent.
				e.printStackTrace();
			}
		}

		Intent answer = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	private boolean setSound(AudioItem item, String folder, int type)
			throws IOException
	{
		String directory;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;

			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;

			// Any other type, such as TYPE_ALL, is refused before anything is written to storage.
			default:
				return false;
		}

		if (item == null || item.url == null)
			return false;

		// For assets, the name is the text after the last '/': "songs/a.mp3" gives "a.mp3", and
		// "a.mp3" stays as it is because lastIndexOf returns -1. For other urls, Uri gives the
		// last path segment, which is null when the url has no path.
		String name = item.isAsset() ? item.url.substring(item.url.lastIndexOf('/') + 1)
				: Uri.parse(item.url).getLastPathSegment();

		// An empty name would make the target the folder itself.
		if (name == null || name.length() == 0)
			return false;

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The mkdirs result is ignored; a folder that cannot be written shows up as an IOException
		// when copy opens the file.
		dir.mkdirs();

		File file = new File(dir, name);
		// A file with the same name is overwritten; copy closes the source stream whether or not
		// it succeeds.
		copy(openAudio(item, folder), file);

		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(name);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		// The title falls back to the file name when the track has none.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Exactly one of these three flags is true: the one matching the type that chose the
		// folder.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// Replace an earlier row for the same file
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// getContentUriForPath picks the audio table for this path; deleting first keeps a second
		// copy of the same file from adding a second row.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

		Uri uri = resolver.insert(contentUri, values);

		// When the insert fails, the copied file stays in the folder but the answer is ERROR.
		if (uri == null)
			return false;

		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/**
	 * The bundled asset, the cached file or the remote file.
	 */
	private InputStream openAudio(AudioItem item, String folder)
			throws IOException
	{
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);

		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");

		// When the cache map reports the url as cached, the local file is read instead of the
		// network.
		if (cacheMap != null && cacheMap.isCached(item.url))
			return new FileInputStream(cacheMap.getFilePath(item.url));

		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();

		int code = connection.getResponseCode();

		// Only status 200 is accepted here, unlike the 2xx range that FileDownloader accepts.
		if (code != HttpURLConnection.HTTP_OK)
		{
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.url);
		}

		// The connection stays open until copy closes this stream.
		return connection.getInputStream();
	}

	private static void copy(InputStream in, File file)
			throws IOException
	{
		try
		{
			// The output is opened inside the outer try, so the input stream is closed even when
			// the file cannot be created.
			OutputStream out = new FileOutputStream(file);

			try
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
