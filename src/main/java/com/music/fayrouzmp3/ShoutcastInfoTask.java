package com.music.fayrouzmp3;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's statistics page (/7.html at the stream url's host and port):
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfoTask
		extends TrackInfoTask<String>
{
	public ShoutcastInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls)
	{
		HttpURLConnection connection = null;

		try
		{
			URL streamUrl = new URL(urls[0]);
			URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

			connection = (HttpURLConnection) url.openConnection();
			// Without a browser agent the server sends the stream instead of the page
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try
			{
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			}
			finally
			{
				in.close();
			}

			return parse(out.toString("UTF-8"));
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Null unless the body holds seven fields with numbers in the first six. The song title is
	 * everything after the sixth comma.
	 */
	static ShoutcastInfo parse(String html)
	{
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

		if (fields.length < 7)
			return null;

		try
		{
			return new ShoutcastInfo(
					Integer.parseInt(fields[1].trim()),  // stream status
					Integer.parseInt(fields[0].trim()),  // current listeners
					Integer.parseInt(fields[4].trim()),  // unique listeners
					Integer.parseInt(fields[2].trim()),  // peak listeners
					Integer.parseInt(fields[3].trim()),  // max listeners
					Integer.parseInt(fields[5].trim()),  // bitrate
					fields[6]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
