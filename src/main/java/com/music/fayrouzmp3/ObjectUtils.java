package com.music.fayrouzmp3;

public final class ObjectUtils
{
	private ObjectUtils()
	{
	}

	/**
	 * Null-safe equality: two nulls are equal, a null and a value are not.
	 */
	public static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
