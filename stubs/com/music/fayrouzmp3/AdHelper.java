package com.music.fayrouzmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and leaves the
 * ad layout empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void insertAd(Activity activity, LinearLayout layout)
	{
	}

	public static void onRestart()
	{
	}
}
