package com.music.fayrouzmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.graphics.Palette;

/**
 * Colours of the theme and of the toolbar palette style that the theme's toolbar_theme names.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	public static int getColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource the theme attribute names, 0 when the theme lacks it.
	 */
	public static int getResourceId(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/**
	 * The swatch of the palette style's background colour.
	 */
	public static Palette.Swatch getSwatch(Context context, int styleRes)
	{
		TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.colorBackground});
		int color = a.getColor(0, 0);
		a.recycle();
		return new Palette.Swatch(color, 1);
	}

	/**
	 * A text colour readable on the swatch.
	 */
	public static int getTextColor(Palette.Swatch swatch)
	{
		return swatch.getTitleTextColor();
	}

	/**
	 * The colour halfway to the swatch's background, for controls that are off.
	 */
	public static int getTintedColor(Palette.Swatch swatch, int color)
	{
		return ColorUtils.blendARGB(color, swatch.getRgb(), 0.5f);
	}
}
