package com.music.fayrouzmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code without a Context. MusicApplication hands over the application context.
 */
public final class ConnectivityHelper
{
	private static Context appContext;

	private ConnectivityHelper()
	{
	}

	static void init(Context context)
	{
		appContext = context.getApplicationContext();
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnected()
	{
		ConnectivityManager connectivityManager =
				(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
