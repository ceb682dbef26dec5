/*
 * Runs in the background: MediaMetadataRetriever opens the url with no extra request headers, the
 * inherited readMetadata turns what it finds into a ShoutcastInfo, any failure gives null, and the
 * retriever is always released.
 */
package com.music.fayrouzmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title and bitrate embedded in a remote audio file.
 */
public class RemoteMetadataTask
		extends TrackInfoTask<String>
{
	public RemoteMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readMetadata(retriever);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			release(retriever);
		}
	}
}
