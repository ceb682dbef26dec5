package com.music.fayrouzmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public final class RequestCodeGenerator
{
	private static final AtomicInteger nextCode = new AtomicInteger(1);

	private RequestCodeGenerator()
	{
	}

	public static int next()
	{
		return nextCode.getAndIncrement();
	}
}
