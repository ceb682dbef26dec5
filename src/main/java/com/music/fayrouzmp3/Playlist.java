package com.music.fayrouzmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist with its current index, playback order and repeat mode. Built from
 * the track arrays by a PlaylistExpander, or read back from a PlaylistFile.
 */
public class Playlist
{
	public enum PlaybackOrder
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	/**
	 * MANUAL is a request for the next track, AUTOMATIC the end of the current one.
	 */
	public enum Advance
	{
		MANUAL,
		AUTOMATIC
	}

	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Indexes into items in their shuffled order.
	 */
	public List<Integer> shuffledItems = new ArrayList<>();
	/**
	 * -1 until a track is chosen.
	 */
	public int currentIndex = -1;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpandMode expandMode;
	public PlaylistExpander.ExpandState expandState;
	public String playlistId;
	public String name;
	public String ownerClassName;
	/**
	 * The asset folder of the bundled tracks.
	 */
	public String folder;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	Playlist()
	{
	}

	/**
	 * Build the playlist read by PlaylistFile.load().
	 */
	public Playlist(PlaylistFile file, Context context)
	{
		JSONObject data = file.data;

		playlistId = data.optString("playlistId", null);
		name = data.optString("name", null);
		folder = data.optString("folder", null);
		ownerClassName = data.optString("ownerClassName", null);
		expandMode = readEnum(data, "expandMode", ExpandMode.class);
		expandState = readEnum(data, "expandState", PlaylistExpander.ExpandState.class);
		playbackOrder = readEnum(data, "playbackOrder", PlaybackOrder.class);
		repeatMode = readEnum(data, "repeatMode", RepeatMode.class);
		currentIndex = data.optInt("currentIndex", -1);

		JSONArray array = data.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++)
		{
			JSONObject o = array.optJSONObject(i);
			AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
					o.optString("description", null), o.optString("type", null));
			item.artist = o.optString("artist", null);
			item.album = o.optString("album", null);
			item.year = o.optString("year", null);
			items.add(item);
		}

		array = data.optJSONArray("shuffledItems");
		for (int i = 0; array != null && i < array.length(); i++)
			shuffledItems.add(array.optInt(i));
	}

	private static <E extends Enum<E>> E readEnum(JSONObject data, String key, Class<E> type)
	{
		String value = data.optString(key, "");
		return value.length() > 0 ? Enum.valueOf(type, value) : null;
	}

	/**
	 * True when the playlist has remote tracks, which are loaded, expanded and saved through the
	 * playlist manager.
	 */
	public static boolean isExpandable(Context context)
	{
		for (String file : context.getResources().getStringArray(R.array.Audio578169_track_files))
		{
			if (new AudioItem(file, null, null, null).isRemote())
				return true;
		}

		return false;
	}

	/**
	 * Called before a loaded or expanded playlist is compared with the service's one.
	 */
	public static void prepareMerge()
	{
	}

	public boolean matches(Playlist other)
	{
		return other != null && ObjectUtils.equal(playlistId, other.playlistId);
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUrl(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isIndexPlayable(int index)
	{
		AudioItem item = getItem(index);
		return item != null && item.url != null && item.url.length() > 0;
	}

	public void shuffle()
	{
		shuffledItems = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			shuffledItems.add(i);

		Collections.shuffle(shuffledItems);
	}

	/**
	 * The item indexes in playback order.
	 */
	private List<Integer> getOrder()
	{
		if (playbackOrder == PlaybackOrder.SHUFFLE)
		{
			if (shuffledItems == null || shuffledItems.size() != items.size())
				shuffle();

			return shuffledItems;
		}

		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);

		return order;
	}

	/**
	 * Move to the previous track in playback order, wrapping to the last one.
	 * Return the new current index, -1 for an empty playlist.
	 */
	public int playPrevious()
	{
		if (items.isEmpty())
			return -1;

		List<Integer> order = getOrder();
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0)
			position = order.size() - 1;

		currentIndex = order.get(position);
		return currentIndex;
	}

	/**
	 * Move to the next track in playback order. A manual advance wraps at the end. At the end of a
	 * track ONE_TRACK keeps the track, ALL_TRACKS wraps and OFF stops at the last one.
	 * Return the new current index, or -1 when there is no next track.
	 */
	public int advance(Advance how)
	{
		if (items.isEmpty())
			return -1;

		if (how == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return currentIndex;

		List<Integer> order = getOrder();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size())
		{
			if (how == Advance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
				return -1;

			position = 0;
		}

		currentIndex = order.get(position);
		return currentIndex;
	}

	/**
	 * Builds a Playlist from the four parallel track arrays: files, titles, descriptions and
	 * types. The key "folder/name" gives the playlist id, its asset folder and its name.
	 */
	public static class PlaylistExpander
	{
		public enum ExpandState
		{
			BUNDLED,
			PENDING,
			RUNNING,
			FINISHED,
			CANCELLED
		}

		public String key;
		public String name;
		public ExpandMode mode;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		/**
		 * The index of the current track in the built playlist; the first track when it names none.
		 */
		public int position = -1;
		public volatile ExpandState expandState = ExpandState.PENDING;

		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String name)
		{
			key = id;
			this.name = name;
		}

		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		private static String at(String[] array, int index)
		{
			return array != null && index < array.length ? array[index] : "";
		}

		/**
		 * Return the playlist, or null when the expansion was cancelled.
		 */
		public Playlist build()
		{
			if (isCancelled())
				return null;

			if (expandState != ExpandState.BUNDLED)
				expandState = ExpandState.RUNNING;

			Playlist playlist = new Playlist();
			playlist.playlistId = key;

			int slash = key != null ? key.lastIndexOf('/') : -1;
			playlist.folder = slash >= 0 ? key.substring(0, slash) : "";
			playlist.name = name != null ? name : (key != null ? key.substring(slash + 1) : null);

			for (int i = 0; i < files.length; i++)
			{
				if (isCancelled())
					return null;

				playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
			}

			playlist.expandMode = mode;
			playlist.playbackOrder = playbackOrder;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.currentIndex = playlist.isValidIndex(position) ? position : (files.length > 0 ? 0 : -1);

			if (playbackOrder == PlaybackOrder.SHUFFLE)
				playlist.shuffle();

			if (expandState == ExpandState.RUNNING)
				expandState = ExpandState.FINISHED;

			playlist.expandState = expandState;
			return playlist;
		}

		public void cancel()
		{
			expandState = ExpandState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return expandState == ExpandState.CANCELLED;
		}
	}

	/**
	 * A playlist kept as JSON in a private app file, with the time it was written.
	 */
	public static class PlaylistFile
	{
		public enum FileState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		public volatile FileState state = FileState.PENDING;
		/**
		 * When the file was written, in milliseconds since the epoch.
		 */
		public long timestamp;

		private Playlist playlist;
		JSONObject data;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == FileState.CANCELLED;
		}

		/**
		 * Read the file. Throws FileNotFoundException when it is missing, IOException when it
		 * cannot be read or parsed. A cancel while reading leaves the state CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (isCancelled())
				return;

			state = FileState.RUNNING;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					if (isCancelled())
						return;

					bytes.write(buffer, 0, count);
				}
			}
			finally
			{
				in.close();
			}

			try
			{
				data = new JSONObject(bytes.toString("UTF-8"));
				timestamp = data.getLong("timestamp");
			}
			catch (JSONException e)
			{
				state = FileState.FAILED;
				throw new IOException(e);
			}

			if (state == FileState.RUNNING)
				state = FileState.FINISHED;
		}

		/**
		 * Write the playlist stamped with the current time.
		 */
		public void write(DataOutputStream out) throws IOException
		{
			timestamp = System.currentTimeMillis();

			try
			{
				JSONObject o = new JSONObject();
				o.put("timestamp", timestamp);
				o.put("playlistId", playlist.playlistId);
				o.put("name", playlist.name);
				o.put("folder", playlist.folder);
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
				o.put("expandState", playlist.expandState != null ? playlist.expandState.name() : null);
				o.put("playbackOrder", playlist.playbackOrder != null ? playlist.playbackOrder.name() : null);
				o.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				o.put("currentIndex", playlist.currentIndex);

				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject i = new JSONObject();
					i.put("url", item.url);
					i.put("title", item.title);
					i.put("description", item.description);
					i.put("type", item.type);
					i.put("artist", item.artist);
					i.put("album", item.album);
					i.put("year", item.year);
					array.put(i);
				}
				o.put("items", array);
				o.put("shuffledItems", new JSONArray(playlist.shuffledItems));

				out.write(o.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}
}
