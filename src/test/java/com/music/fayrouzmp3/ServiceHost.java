package com.music.fayrouzmp3;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app's services under Robolectric, which neither binds services nor
 * runs started ones: one real instance a service class, bound for each bindService with its START
 * action and handed each started intent; IntentService workers and AsyncTasks are waited for.
 */
final class ServiceHost
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final List<Future<?>> tasks = Collections.synchronizedList(new ArrayList<Future<?>>());
	private int startId;

	ServiceHost()
	{
		// A new process for each test: the static local broadcast manager and registries start empty.
		clearStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "cacheMaps");
		Audio578169_PlaylistManager.setCurrentPlaylist(null);
		bind(AudioService.class, "com.music.fayrouzmp3.audio.action.START");
		bind(AudioCacheService.class, "com.music.fayrouzmp3.AudioCache.action.START");
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor()
		{
			@Override
			public void execute(Runnable command)
			{
				tasks.add(pool.submit(command));
			}
		});
	}

	private static void clearStatic(Class<?> owner, String name)
	{
		try
		{
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void bind(Class<? extends Service> serviceClass, String action)
	{
		Intent intent = new Intent(action, null, app, serviceClass);
		Service service = service(serviceClass.getName());
		bindIntents.add(new Intent.FilterComparison(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(String className)
	{
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null)
		{
			try
			{
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return (T) controller.get();
	}

	/**
	 * Hand each intent started so far to its service, without waiting for the work.
	 */
	void deliver()
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (bindIntents.contains(new Intent.FilterComparison(intent)))
				continue;

			service(intent.getComponent().getClassName());
			services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * Run the main looper, started intents, IntentService workers and AsyncTasks until none has
	 * work left. An IntentService whose work is done is destroyed, as Android stops it.
	 */
	void run()
	{
		boolean busy = true;
		for (int round = 0; busy && round < 200; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			busy = shadowOf(app).peekNextStartedService() != null;
			deliver();

			while (!tasks.isEmpty())
			{
				busy = true;
				try
				{
					tasks.remove(0).get(20, TimeUnit.SECONDS);
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			}

			for (String name : new ArrayList<>(services.keySet()))
			{
				Service service = services.get(name).get();
				if (service instanceof IntentService)
				{
					shadowOf(worker((IntentService) service)).idle();
					services.remove(name).destroy();
					busy = true;
				}
			}
		}
	}

	private static Looper worker(IntentService service)
	{
		try
		{
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
