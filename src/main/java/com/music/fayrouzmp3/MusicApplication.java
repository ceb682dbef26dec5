/*
 * Hands ConnectivityHelper the application context when the process starts, so its later
 * isConnected calls have one.
 */
package com.music.fayrouzmp3;

import android.app.Application;

public class MusicApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		ConnectivityHelper.init(this);
	}
}
