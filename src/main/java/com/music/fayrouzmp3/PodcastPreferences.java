package com.music.fayrouzmp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public final class PodcastPreferences
{
	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences()
	{ }

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
		return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
	}
}
