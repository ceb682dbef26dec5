package com.music.fayrouzmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delay ms on the main thread while running. The owner starts it by posting
 * task with delay and setting running, and stops it by removing task and clearing running.
 */
public class BlinkTimer
{
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable task;
	public long delay = 500;
	public boolean running;

	public BlinkTimer(final Runnable action)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				action.run();

				if (running)
					handler.postDelayed(this, delay);
			}
		};
	}
}
