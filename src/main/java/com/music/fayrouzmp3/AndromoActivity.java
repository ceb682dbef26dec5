package com.music.fayrouzmp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the content view, the toolbar as action bar with Up when a parent
 * is reachable, and the toolbar palette's colours handed to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Finds whether a parent activity named by getParentClassNamesArray() is declared.
	 */
	public static class ParentChecker
	{
		public ParentChecker()
		{
		}

		public boolean isReachable(Activity activity, String navigationStyle)
		{
			if (!(activity instanceof AndromoActivity))
				return false;

			for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
			{
				String className = activity.getPackageName() + "." + name;
				if (className.equals(activity.getClass().getName()))
					continue;

				try
				{
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// not an activity of this app
				}
			}

			return false;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called with the toolbar palette's background and text colours, -1 each without a palette.
	 */
	protected void onToolbarSwatchReady(int backgroundSwatch, int textSwatch)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);

				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable())
					actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * The colours are handed over once the subclass's onCreate has inflated its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		int background = -1;
		int text = -1;

		int paletteTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (paletteTheme != 0)
		{
			Palette.Swatch swatch = ThemeUtils.getSwatch(this, paletteTheme);
			background = swatch.getRgb();
			text = ThemeUtils.getTextColor(swatch);
		}

		onToolbarSwatchReady(background, text);
	}

	public void setToolbarTitle(int resId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	/**
	 * Ends the subclass's options menu creation.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when the ad helper loads an ad later than onCreate.
	 */
	public void onDelayedAdLoad()
	{
	}
}
