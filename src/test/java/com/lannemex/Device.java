package com.lannemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
				// Only static fields are kept. setAccessible is never called, so a private one
				// fails class loading. A static final one makes set() throw in prepare.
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
		// Started first, then reset, so every start reads the same fresh tables.
		StubServer.reset();
		for (Map.Entry<Field, Object> e : INITIAL.entrySet()) {
			Object value = e.getValue();
			// Each ArrayList is replaced by a new empty one. The saved object may hold a previous
			// test's rows, so a list that began non-empty still starts empty.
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
			// Stamped with the current time so the location reads as recent.
			loc.setTime(System.currentTimeMillis());
			// Every provider gets the same fix, whichever one the app asks.
			for (String provider : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(provider, loc);
		}
		Controller controller = (Controller) app;
		// Called again, after the account, location and statics are in place. It runs on the
		// Application Robolectric created, which must be a Controller.
		controller.onCreate();
		return controller;
	}

	/** Runs the main looper, while AsyncTasks work on their own threads, until the condition holds. */
	static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 30 s with the failure below.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Each round runs the main-thread work posted so far, such as onPostExecute. The sleep
			// lets the background threads move on.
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
				// getNextStartedActivity consumes the intent, so successive calls see the starts
				// in order.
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
		// Runs the work posted during setup so the lists hold their loaded rows.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The next activity the app starts, checked to be of that class name (or, without a class, that action). */
	static Intent started(String what) throws Exception {
		Intent i = nextStartedActivity();
		// An implicit intent has no component, so its action is compared, as with the settings
		// screen.
		assertEquals(what, i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
		return i;
	}

	/**
	 * Waits for the AsyncTasks queued so far and their onPostExecute (they run one after another): an access task
	 * clears the screen's static funcion when it ends, so a click while one is still running would log an empty funcion.
	 */
	static void waitForTasks() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time, in order, so this flag is set only after every
		// task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		idleUntil("the tasks before", done::get);
		// Runs the last task's onPostExecute, which was posted while the flag was being set.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list of the pager page with that title, on the main or the search screen. */
	static ListView list(Activity a, int title) {
		// The search screen uses its own pager id.
		ViewPager pager = (ViewPager) a.findViewById(a instanceof BuscaActivity ? R.id.myfivepanelpagerbus : R.id.myfivepanelpager);
		// Only pages the pager holds as children are searched. Any other title ends in the
		// AssertionError below.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (text(page, R.id.titulo_lista).equals(a.getString(title))) return (ListView) page.findViewById(R.id.list_in_middle_layout);
		}
		throw new AssertionError("no page " + a.getString(title));
	}

	/** Taps the list's row at pos, once the tasks of the tap before are done (a user is slower than a test). */
	static void tap(ListView list, int pos) throws Exception {
		waitForTasks();
		// A row view is made fresh (null convertView) to stand as the tapped view, and its id is
		// its position.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into a field, which then has the focus (Robolectric's getCurrentFocus() reads it from the shadow). */
	static void type(Activity a, int id, String s) {
		a.findViewById(id).requestFocus();
		shadowOf(a).setCurrentFocus(a.findViewById(id));
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Presses and releases the Back key. */
	static void back(Activity a) {
		// Down and up both, so the key is handled whichever event the screen acts on.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The drawable resource the ImageView shows. */
	static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The values of key in the rows, as a list's text. */
	static String codes(List<? extends Map<String, String>> rows, String key) {
		List<String> out = new ArrayList<String>();
		for (Map<String, String> r : rows) out.add(r.get(key));
		return out.toString();
	}

	/** The position of the first row whose key has that value. */
	static int index(List<? extends Map<String, String>> rows, String key, String value) {
		// value must not be null. The first match wins.
		for (int i = 0; i < rows.size(); i++) if (value.equals(rows.get(i).get(key))) return i;
		throw new AssertionError(value + " not listed");
	}

	/** Every request the server received since its reset came over https (the account and location travel in them). */
	static void allHttps() {
		// An empty request log would pass the loop, so at least one request is required.
		assertTrue(StubServer.requests().size() > 0);
		for (StubServer.Request r : StubServer.requests()) assertTrue(r.toString(), r.https);
	}

	/** The server stand-in's live row of the table whose key has that value. */
	static Map<String, String> row(String table, String key, String value) {
		// The live map, so edits change what the server answers next. Null when no row matches.
		for (Map<String, String> r : StubServer.table(table)) if (value.equals(r.get(key))) return r;
		return null;
	}
}
