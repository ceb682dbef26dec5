package com.music.fayrouzmp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks, keyed by url. Setters create a missing item. Saved as a JSON array of items
 * in a private app file.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	/** Shared placeholder map; AudioCacheService replaces it with its own. */
	public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

	public volatile StatusListener statusListener;
	/** Kept for the owner of the map; the map itself deletes no files. */
	public volatile DeleteCallback deleteCallback;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	private CacheItem obtainItem(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			item.url = key;
			items.put(key, item);
		}
		return item;
	}

	public boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * The live item for the key, or an empty item when there is none.
	 */
	public CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public void setState(String key, CacheItem.CacheState state)
	{
		obtainItem(key).status = state;
		StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onItemStateChanged(key, state);
		}
	}

	public CacheItem.CacheState getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheState.NONE;
	}

	public void setFlag(String key, boolean cached)
	{
		obtainItem(key).cached = cached;
	}

	public void setProgress(String key, int progress)
	{
		obtainItem(key).progress = progress;
	}

	public boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/**
	 * The item's file path, "" when there is none.
	 */
	public String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.path != null ? item.path : "";
	}

	/**
	 * Sets the item's path and its fileName, the last segment of the path.
	 */
	public void setPath(String key, String path)
	{
		CacheItem item = obtainItem(key);
		item.path = path;
		item.fileName = new File(path).getName();
	}

	/**
	 * The cache folder on external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.music.fayrouzmp3/cache/audio").getAbsolutePath();
	}

	/**
	 * A free path in the cache folder named after the url's last segment: "name.mp3", else
	 * "name-1.mp3", "name-2.mp3"... when the file exists or another item uses the path.
	 */
	public String allocatePath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() <= 0)
		{
			name = "audio";
		}
		name = name.replace('/', '_');
		String base = name;
		String extension = "";
		int dotPos = name.lastIndexOf('.');
		if (dotPos > 0)
		{
			base = name.substring(0, dotPos);
			extension = name.substring(dotPos);
		}
		File directory = new File(getDirectory());
		File file = new File(directory, name);
		for (int n = 1; file.exists() || isPathUsed(file.getAbsolutePath(), uri); n++)
		{
			file = new File(directory, base + "-" + n + extension);
		}
		return file.getAbsolutePath();
	}

	private boolean isPathUsed(String path, String exceptKey)
	{
		for (CacheItem item : items.values())
		{
			if (path.equals(item.path) && !exceptKey.equals(item.url))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the items of other that this map lacks.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			if (!items.containsKey(entry.getKey()))
			{
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Write the map to the app's private file.
	 */
	public void save(Context context, String filename) throws IOException, JSONException
	{
		JSONArray array = new JSONArray();
		for (CacheItem item : items.values())
		{
			JSONObject object = new JSONObject();
			object.put("url", item.url);
			object.put("cached", item.cached);
			object.put("fileName", item.fileName);
			object.put("status", item.status.name());
			object.put("path", item.path);
			object.put("progress", item.progress);
			array.put(object);
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			out.write(array.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Add the items of the app's private file.
	 */
	public void load(Context context, String filename) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, count);
			}
		}
		finally
		{
			in.close();
		}
		JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.url = object.getString("url");
			item.cached = object.optBoolean("cached");
			item.fileName = object.optString("fileName");
			item.status = CacheItem.CacheState.valueOf(object.optString("status", "NONE"));
			item.path = object.optString("path");
			item.progress = object.optInt("progress");
			items.put(item.url, item);
		}
	}
}
