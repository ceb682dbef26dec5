/*
 * Each download request is handled in turn on the IntentService worker thread. The body of
 * FROM_URI is streamed into a ".part" file beside TO_PATH, and only a finished copy is renamed
 * into place, so TO_PATH only ever receives a complete download. Every outcome (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) goes out as a local broadcast built by createBroadcast.
 * Cancelling spans two threads: onStartCommand marks the url at once on the main thread, and the
 * copy loop on the worker thread checks that mark between reads.
 */
package com.music.fayrouzmp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts that echo the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.music.fayrouzmp3.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.music.fayrouzmp3.FileDownloader.broadcast.";
	private static final String EXTRA = "com.music.fayrouzmp3.extra.";
	/**
	 * Shortest gap between PROGRESS broadcasts during the copy; one more is always sent after the
	 * loop with the final count.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * Urls whose download is cancelled. Filled on the main thread in onStartCommand, checked by the
	 * copy loop on the worker thread. The cancel intent, queued behind the downloads it may stop,
	 * removes its url again when it reaches onHandleIntent.
	 */
	private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This is handled here rather than in onHandleIntent because the worker thread may be busy
		// copying; onStartCommand runs on the main thread right away, so the running copy sees the
		// url on its next read.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null)
			{
				cancelledUris.add(fromUri);
			}
		}
		// The super call still queues the cancel intent, so it later reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent carries no request, so nothing is broadcast.
		if (intent == null)
		{
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			if (fromUri != null)
			{
				cancelledUris.remove(fromUri);
			}
			return;
		}
		// Requests for this url that were queued ahead of its cancel intent are dropped here with
		// a CANCELLED broadcast instead of downloading.
		if (fromUri != null && cancelledUris.contains(fromUri))
		{
			broadcast(intent, "CANCELLED");
			return;
		}
		download(intent, fromUri, intent.getStringExtra(EXTRA + "TO_PATH"));
	}

	private void download(Intent request, String fromUri, String toPath)
	{
		broadcast(request, "DOWNLOADING");
		File outFile = new File(toPath);
		// The partial download lives here until the copy finishes and can be renamed to toPath.
		File tempFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int responseCode = connection.getResponseCode();
			// Any status outside 2xx, such as 404 or 500, ends with an ERROR broadcast carrying
			// the code and the server's message.
			if (responseCode < 200 || responseCode >= 300)
			{
				broadcastError(request, "HTTP " + responseCode + " " + connection.getResponseMessage());
				return;
			}
			// The content type is compared without its parameters, e.g. "text/html; charset=UTF-8".
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null)
			{
				// Only the text before the first ';' is trimmed and compared, case-insensitively,
				// with each listed type.
				String mimeType = contentType.split(";")[0].trim();
				for (String type : unacceptable)
				{
					if (type.equalsIgnoreCase(mimeType))
					{
						broadcastError(request, "Unacceptable content type " + mimeType + ": " + fromUri);
						return;
					}
				}
			}
			// getContentLength gives -1 when the length is unknown; clamping makes TOTAL_BYTES 0
			// in that case rather than negative.
			long total = Math.max(connection.getContentLength(), 0);
			File directory = outFile.getParentFile();
			if (directory != null)
			{
				// The mkdirs result is ignored; a folder that cannot be made shows up as an
				// IOException when the part file is opened.
				directory.mkdirs();
			}
			long finished = 0;
			// Starting at 0 makes the first chunk always send a progress broadcast.
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					// Checked before each write, so a cancel takes effect within one read of at
					// most 8192 bytes, and the partial file is removed.
					if (cancelledUris.contains(fromUri))
					{
						out.close();
						tempFile.delete();
						broadcast(request, "CANCELLED");
						return;
					}
					out.write(buffer, 0, count);
					finished += count;
					long now = System.currentTimeMillis();
					// For example, with a chunk arriving every 100 ms, about every fifth chunk
					// sends a broadcast.
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MS)
					{
						lastProgressTime = now;
						broadcastProgress(request, finished, total);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// The interval may have skipped the last chunks, so the final byte count is reported
			// here.
			broadcastProgress(request, finished, total);
			// renameTo reports failure by returning false, not by throwing, so the result is
			// checked here.
			if (!tempFile.renameTo(outFile))
			{
				tempFile.delete();
				broadcastError(request, "Unable to write " + toPath);
				return;
			}
			broadcast(request, "DOWNLOADED");
		}
		catch (IOException | RuntimeException e)
		{
			// Failures of the network, the file or the URL (a null or malformed fromUri throws
			// MalformedURLException) end here: the part file is removed and the exception text is
			// sent as ERROR_MESSAGE.
			tempFile.delete();
			broadcastError(request, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				// Runs on every path, including the early returns for bad status, bad type and
				// cancel.
				connection.disconnect();
			}
		}
	}

	private Intent createBroadcast(Intent request, String name)
	{
		// The action is BROADCAST followed by the event name, for example ending in "PROGRESS", so
		// receivers can filter by event.
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// AUTOPLAY_INTENT is copied only when the request had one.
		PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		if (autoplayIntent != null)
		{
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
		}
		return intent;
	}

	private void broadcast(Intent request, String name)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, name));
	}

	private void broadcastProgress(Intent request, long finished, long total)
	{
		Intent intent = createBroadcast(request, "PROGRESS");
		intent.putExtra(EXTRA + "PROGRESS_BYTES", finished);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message)
	{
		Intent intent = createBroadcast(request, "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
