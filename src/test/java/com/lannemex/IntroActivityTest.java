/*
 * Robolectric tests of IntroActivity, the launcher screen. Device.prepare sets up StubServer, the
 * account and the location and runs Controller.onCreate; IntroActivity then loads the first pages
 * of shops, promotions and offers of the day into Controller's static lists and starts
 * MainActivity. One test reads those lists and the device registration the app sends. The other
 * two change the device between prepare and building IntroActivity, taking away the network or the
 * location, and check the dialog shown and what follows.
 */
package com.lannemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Test
	public void startLoadsTheDataAndOpensMainActivity() throws Exception {
		// Device.start waits for MainActivity to be started and idles once, so the lists are
		// filled when read below.
		MainActivity main = Device.start();

		// shops page: the first ten of 13, nearest first
		assertEquals(13, Controller.total_tiendas);
		// Only the first page of 10 is held although the total is 13; the rest load as the list
		// scrolls, as MainActivityTest checks.
		assertEquals(10, Controller.tiendasList2.size());
		assertEquals("T01", Controller.tiendasList2.get(0).get("coditienda"));
		// distancia values are compared as strings with compareTo, so the order asserted is the
		// text order of those strings, strictly rising.
		for (int i = 1; i < 10; i++) {
			assertTrue(Controller.tiendasList2.get(i - 1).get("distancia")
					.compareTo(Controller.tiendasList2.get(i).get("distancia")) < 0);
		}
		// nearby promotions: 13 of the 14 valid today are within their radius; offers of the day: 4
		assertEquals(13, Controller.total_promos);
		// Promotions likewise hold 10 of 13, while all 4 offers of the day fit in the first page.
		assertEquals(10, Controller.promosList3.size());
		assertEquals(4, Controller.total_promosdia);
		assertEquals(4, Controller.promosListdia2.size());
		assertEquals("Festa Major", Controller.nom_evento);
		// the three pages show them
		assertEquals(10, Device.list(main, R.string.lis1_completo).getAdapter().getCount());
		assertEquals(10, Device.list(main, R.string.lis2_completo).getAdapter().getCount());
		assertEquals(4, Device.list(main, R.string.lis3_completo).getAdapter().getCount());

		// the device was registered with the server, and its id kept
		Device.idleUntil("the device registration", new Callable<Boolean>() {
			public Boolean call() {
				// Registration runs in the background, so the test polls for the register_cata
				// call before reading it.
				return StubServer.lastCall("register_cata") != null;
			}
		});
		assertEquals(Device.USUARIO, StubServer.lastCall("register_cata").get("email"));
		// The name sent is the account's email with "catalunya-" in front.
		assertEquals("catalunya-" + Device.USUARIO, StubServer.lastCall("register_cata").get("name"));
		String regId = StubServer.lastCall("register_cata").get("regId");
		// Startup also logs an access with funcion "entrada".
		assertTrue(StubServer.calledWith("reg_accesos_new", "funcion", "entrada"));
		Device.idleUntil("the id to be kept", new Callable<Boolean>() {
			public Boolean call() {
				// The id is written to the "catalunyagcm" preferences after the call, so it is
				// polled until non-empty and must then equal the regId sent.
				return RuntimeEnvironment.getApplication().getSharedPreferences("catalunyagcm", 0)
						.getString("regid", "").length() > 0;
			}
		});
		assertEquals(regId, RuntimeEnvironment.getApplication().getSharedPreferences("catalunyagcm", 0)
				.getString("regid", ""));
		Device.allHttps(); // the account and location of every call go over https
	}

	@Test
	public void withoutConnectionWarnsAndLoadsNothing() throws Exception {
		// prepare without start, so connectivity can be removed before IntroActivity is created.
		Device.prepare(Device.USUARIO, Device.LATITUD, Device.LONGITUD);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(intro.getString(R.string.error_cone_internet), shadowOf(dialog).getTitle().toString());
		assertEquals(intro.getString(R.string.porfa_cone_internet), shadowOf(dialog).getMessage().toString());
		// The 300 ms pause gives any background work time to show itself; no request and no
		// started activity then mean nothing was loaded.
		Thread.sleep(300);
		assertTrue(StubServer.requests().isEmpty());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void withoutLocationOffersTheSettingsAndGoesOnLoading() throws Exception {
		// With no latitude, no last known location is set and Controller.onCreate marks
		// sin_posicion.
		Device.prepare(Device.USUARIO, null, null);
		assertTrue(Controller.sin_posicion);

		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(intro.getString(R.string.poner_ubicacion), shadowOf(dialog).getMessage().toString());
		// The neutral button opens the location settings and closes the dialog.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		assertFalse(dialog.isShowing());

		// Loading goes on without a location: MainActivity still starts and all 13 shops are
		// counted.
		Device.started(MainActivity.class.getName());
		assertEquals(13, Controller.total_tiendas);
	}
}
