package com.music.fayrouzmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handing a bound service to its clients through a weak reference.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
