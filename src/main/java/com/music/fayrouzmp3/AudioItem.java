/*
 * Holds one playlist track's text fields and sorts it by type and url: an "asset" type plays from
 * the app's assets, an http or https url is remote, and a "stream" type marks a live stream.
 * Remote, non-live items count as cacheable. Two items match as the same track when their trimmed,
 * slash-stripped urls agree ignoring case, while equals compares every text field. The item is
 * passed between components as a Parcelable, written and read back in one fixed field order.
 */
package com.music.fayrouzmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream, as named by the
 * track types array.
 */
public class AudioItem implements Parcelable
{
	public static final String TYPE_ASSET = "asset";
	public static final String TYPE_REMOTE = "remote";
	public static final String TYPE_STREAM = "stream";

	/**
	 * empty() returns this one shared instance on every call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", "");

	public String title;
	public String url;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String type;
	/**
	 * Worked out once in the constructor from type, so setting type later leaves it unchanged.
	 */
	public final StreamInfo streamInfo;

	/**
	 * Tells whether the item is a live stream, which has no end and cannot be cached.
	 */
	public static final class StreamInfo
	{
		private final boolean liveStream;

		StreamInfo(boolean liveStream)
		{
			this.liveStream = liveStream;
		}

		public boolean isLiveStream()
		{
			return liveStream;
		}
	}

	public AudioItem(String url, String title, String description, String type)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
		streamInfo = new StreamInfo(TYPE_STREAM.equals(type));
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return TYPE_ASSET.equals(type);
	}

	public boolean isRemote()
	{
		String u = url != null ? url.toLowerCase() : "";
		return u.startsWith("http://") || u.startsWith("https://");
	}

	public boolean isCacheable()
	{
		// Example: a "remote" item with an http url is cacheable; the same url with type "stream"
		// is not.
		return isRemote() && !streamInfo.isLiveStream();
	}

	/**
	 * Example: " http://host/a.mp3/ " gives "http://host/a.mp3". A null url gives "".
	 */
	public static String normalizeUrl(String url)
	{
		if (url == null)
			return "";

		String result = url.trim();
		// Strips every trailing slash, so "a//" gives "a".
		while (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);

		return result;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		// A null item or null url on either side gives false, even when both are null.
		return a != null && b != null && a.url != null && b.url != null
				&& normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;

		if (!(o instanceof AudioItem))
			return false;

		AudioItem other = (AudioItem) o;
		// streamInfo is not compared; it follows from type, which is.
		return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(url, other.url)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
				&& ObjectUtils.equal(type, other.type);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same seven fields that equals compares, so equal items get equal hashes.
		return java.util.Arrays.hashCode(new Object[]{title, url, artist, album, year, description, type});
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The first four writes follow the constructor's argument order, and createFromParcel
		// reads them back in exactly this order.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates the arguments left to right, so the four reads line up with url,
			// title, description and type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
