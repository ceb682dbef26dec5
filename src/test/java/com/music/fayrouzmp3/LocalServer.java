package com.music.fayrouzmp3;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A test's HTTP server on a free loopback port, and the saved playlist that points the screen's
 * remote tracks and stream at it.
 */
final class LocalServer implements Closeable
{
	final HttpServer server;

	LocalServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	String url(String path)
	{
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/**
	 * Answer path with the body and content type.
	 */
	void serve(String path, final String type, final byte[] body)
	{
		server.createContext(path, new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
	}

	/**
	 * Save the screen's playlist, as the playlist manager does, with its remote urls on this server.
	 */
	Playlist savePlaylist(Context context) throws IOException
	{
		String[] files = context.getResources().getStringArray(R.array.Audio578169_track_files);
		for (int i = 0; i < files.length; i++)
			files[i] = files[i].replaceFirst("^http://localhost:\\d+", url(""));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.key = "Audio578169/playlist_1018520_855799_578169";
		expander.mode = Playlist.ExpandMode.AUTOMATIC;
		expander.ownerClassName = Audio578169.class.getName();
		Playlist playlist = expander.setTracks(files,
				context.getResources().getStringArray(R.array.Audio578169_track_titles),
				context.getResources().getStringArray(R.array.Audio578169_track_descriptions),
				context.getResources().getStringArray(R.array.Audio578169_track_types)).build();

		DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio578169_playlist.json", Context.MODE_PRIVATE));
		new Playlist.PlaylistFile(playlist).write(out);
		out.close();
		return playlist;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
