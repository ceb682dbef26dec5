/*
 * Points a MediaMetadataRetriever at the byte range of the first asset descriptor passed and
 * returns what readMetadata builds from it, or null on any exception; the retriever is released
 * and the descriptor closed on every path.
 */
package com.music.fayrouzmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title and bitrate embedded in a bundled asset file. Closes the descriptor.
 */
public class AssetMetadataTask
		extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastInfo doInBackground(AssetFileDescriptor... fileDescrs)
	{
		AssetFileDescriptor fileDescr = fileDescrs[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The offset and length matter because an asset's descriptor can cover just a slice of
			// a larger file.
			retriever.setDataSource(fileDescr.getFileDescriptor(), fileDescr.getStartOffset(), fileDescr.getLength());
			return readMetadata(retriever);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			release(retriever);

			try
			{
				fileDescr.close();
			}
			catch (Exception e)
			{
				// Already closed
			}
		}
	}
}
