package com.eldevan.djkupujapuja;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part under Robolectric, which only records the services that the app starts:
 * starts them, one instance a class as the phone keeps them, and lets the loopers run.
 */
final class Phone
{
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/**
	 * Starts the services that the app has started since the last call.
	 */
	@SuppressWarnings("unchecked")
	void startServices() throws Exception
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null)
			{
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, 1);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		return (T) services.get(serviceClass.getName()).get();
	}

	/**
	 * Starts the services and runs every looper until nothing is left to do.
	 */
	void run() throws Exception
	{
		for (int quiet = 0; quiet < 3; quiet++)
		{
			for (Looper looper : ShadowLooper.getAllLoopers())
			{
				shadowOf(looper).idle();
			}
			if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)
			{
				startServices();
				quiet = -1;
			}
		}
	}

	/**
	 * Runs the main looper until the condition holds, for threads that are not loopers.
	 */
	static void until(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("Timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
