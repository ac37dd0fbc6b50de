package com.lannemex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import stubserver.StubServer;

/** Test support: the device's part (account, location) and the app started as the launcher starts it. */
final class Device {

	static final String USUARIO = "usuario@example.com";
	static final double LATITUD = 41.3870, LONGITUD = 2.1700;

	/** Controller's static state as the app process starts with it, put back before each start. */
	private static final Map<Field, Object> INITIAL = new HashMap<Field, Object>();
	static {
		try {
			for (Field f : Controller.class.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) INITIAL.put(f, f.get(null));
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private Device() {
	}

	/**
	 * Gives the device a Google account and a last known location (none where null), with the server
	 * stand-in running on fresh data, then starts the app's process (Controller) on that device.
	 */
	static Controller prepare(String account, Double latitud, Double longitud) throws Exception {
		StubServer.start();
		StubServer.reset();
		for (Map.Entry<Field, Object> e : INITIAL.entrySet()) {
			Object value = e.getValue();
			if (value instanceof ArrayList) value = new ArrayList<Object>();
			e.getKey().set(null, value);
		}
		Application app = RuntimeEnvironment.getApplication();
		if (account != null) shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		if (latitud != null) {
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(latitud);
			loc.setLongitude(longitud);
			loc.setTime(System.currentTimeMillis());
			for (String provider : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(provider, loc);
		}
		Controller controller = (Controller) app;
		controller.onCreate();
		return controller;
	}

	/** Runs the main looper, while AsyncTasks work on their own threads, until the condition holds. */
	static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		fail("Timed out waiting for " + what);
	}

	/** The next activity the app starts, waiting for it. */
	static Intent nextStartedActivity() throws Exception {
		final Intent[] started = new Intent[1];
		idleUntil("an activity to start", new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** The app started as the launcher starts it, up to MainActivity with its lists loaded. */
	static MainActivity start() throws Exception {
		prepare(USUARIO, LATITUD, LONGITUD);
		Robolectric.buildActivity(IntroActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		Intent main = nextStartedActivity();
		assertNotNull(main.getComponent());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
