/*
 * Opens the screen from the package's launcher intent, with its services hosted by ServiceHost. It
 * then lays out the track list and prints the toolbar title, the title and description of each
 * created row, and the now-playing title with its current and total time. It asserts nothing; all
 * output goes to standard output.
 */
package com.music.fayrouzmp3;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its launcher does and prints what the screen shows.
 * Run: mvn -B -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample
{
	@Test
	public void launch()
	{
		ServiceHost host = new ServiceHost();
		// The intent a launcher would send, taken from the package manager, so the activity starts
		// as it would from the home screen.
		Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		ActivityController<Audio578169> controller = Robolectric.buildActivity(Audio578169.class, launcher).setup();
		host.run();
		Audio578169 activity = controller.get();

		System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		// Measuring and laying out at 480 by 1600 makes the RecyclerView create its rows; only
		// rows created by this layout are printed.
		list.layout(0, 0, 480, 1600);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			System.out.println("Track " + (i + 1) + ": "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.audio_item_title)).getText() + " - "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.audio_item_description)).getText());
		}
		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
				+ "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
	}
}
