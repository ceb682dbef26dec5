package com.music.fayrouzmp3;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in activity_000_classes.
 */
public final class ActivityNames
{
	private ActivityNames()
	{
	}

	/**
	 * The string "<ClassName>_activity_title" of the activity at the index, the app's name for -1
	 * or an index that names none.
	 */
	public static String getTitle(Context context, int index)
	{
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		int id = 0;

		if (index >= 0 && index < classes.length)
			id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());

		return context.getString(id != 0 ? id : R.string.app_name);
	}
}
