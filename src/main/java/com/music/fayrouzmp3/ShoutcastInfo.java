package com.music.fayrouzmp3;

/**
 * The statistics of a SHOUTcast stream, or a file's title and bitrate (kbps).
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
	              int maxListeners, int bitrate, String songTitle)
	{
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * Never null.
	 */
	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * One shared instance, compared by reference.
	 */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}
}
