package com.music.fayrouzmp3;

import java.util.Locale;

/**
 * Formats playback times given in milliseconds.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{ }

	/**
	 * "m:ss", or "h:mm:ss" from one hour on. Example: 65000 gives "1:05", 3725000 gives "1:02:05".
	 */
	public static String format(long ms)
	{
		long seconds = ms / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		seconds %= 60;

		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
