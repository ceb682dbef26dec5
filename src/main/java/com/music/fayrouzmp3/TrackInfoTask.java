package com.music.fayrouzmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info tasks. The result goes to the listener, null when nothing could be read.
 */
public abstract class TrackInfoTask<P>
		extends AsyncTask<P, Void, ShoutcastInfo>
{
	public interface Listener
	{
		void onTrackInfo(ShoutcastInfo info);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (listener != null)
			listener.onTrackInfo(info);
	}

	/**
	 * The title and bitrate (bits/s, shown in kbps) of a retriever whose data source is set.
	 */
	static ShoutcastInfo readMetadata(MediaMetadataRetriever retriever)
	{
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

		int kbps = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;

		return new ShoutcastInfo(0, 0, 0, 0, 0, kbps, title);
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (Exception e)
		{
			// Nothing left to free
		}
	}
}
