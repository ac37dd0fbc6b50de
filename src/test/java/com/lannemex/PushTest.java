/*
 * Drives the push path end to end. A GCM receive broadcast is sent, and the GcmIntentService it
 * starts is run on its own thread while its AsyncTasks wait in a paused executor. The
 * notifications left afterwards are checked, together with the server calls that StubServer
 * recorded. Other tests check that registration is kept across starts, that nothing is posted when
 * it should not be, and that the wake lock and location listeners are released.
 */
package com.lannemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Shared by every test and installed as the AsyncTask executor in push, so the service's tasks
	 * run only when the test calls runAll.
	 */
	private static final PausedExecutorService TASKS = new PausedExecutorService();

	/** The notifications posted when the service's onHandleIntent returned (and released the wake lock). */
	private static int postedWhenHandled;

	@Test
	public void theNextStartDoesNotRegisterAgain() throws Exception {
		Device.start();
		// The first start registers in the background, so the test waits until a non-empty id is
		// stored before reading it for the later comparison.
		Device.idleUntil("the id to be kept", new Callable<Boolean>() {
			public Boolean call() {
				return regid().length() > 0;
			}
		});
		String regid = regid();
		// Clearing the recorded requests leaves only the calls made by the second launch, so any
		// register_cata call would show up below.
		StubServer.clearRequests();

		Robolectric.buildActivity(IntroActivity.class).setup();
		Device.started(MainActivity.class.getName());
		assertTrue(StubServer.calls("register_cata").isEmpty());
		assertEquals(regid, regid());
	}

	@Test
	public void aMessageNotifiesTheOffersOfTheDayInRange() throws Exception {
		Device.prepare(Device.USUARIO, Device.LATITUD, Device.LONGITUD);

		// A message with no message_type extra yields one notification whose big text lists the
		// offers in range under the novedades_msg heading, with the app icon and the silba sound.
		List<Notification> posted = push(null);

		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.novedades_msg) + "\n-Festa Major: jamón ibérico rebajado"
				+ "\n-Vino del mes a 5,90 €: mira la cata en vídeo\n-Merluza fresca a 9 € el kilo, solo hoy"
				+ "\n-Oferta del día: fresas a 2,50 € la caja", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(R.drawable.ic_launcher, n.icon);
		assertEquals(Uri.parse("android.resource://com.lannemex/" + R.raw.silba), n.sound);
		// Handling the message reads this user's record and logs a "recibe push" access under the
		// same user id.
		assertEquals(Device.USUARIO, StubServer.lastCall("lee_usuarios").get("usuarioid"));
		assertTrue(StubServer.calledWith("reg_accesos_new", "funcion", "recibe push"));
		assertEquals(Device.USUARIO, StubServer.lastCall("reg_accesos_new").get("usuarioid"));

		// Sending the notification's content intent must start IntroActivity.
		n.contentIntent.send();
		Device.started(IntroActivity.class.getName());
		Device.allHttps();
	}

	@Test
	public void noNotificationWhenNotificationsAreOffOrNoOfferIsInRange() throws Exception {
		Device.prepare(Device.USUARIO, Device.LATITUD, Device.LONGITUD);
		List<Map<String, String>> usuarios = StubServer.table("usuarios");
		// With notifi set to NO for the user, nothing is posted and the day's promotions are never
		// even fetched.
		usuarios.get(0).put("notifi", "NO");
		assertEquals(0, push(null).size());
		assertTrue(StubServer.calls("lee_promos_del_dia_cata_new").isEmpty());

		// an unknown user gets them
		usuarios.remove(0);
		assertEquals(1, push(null).size());

		// far from every shop: none in range
		notificationManager().cancelAll();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location far = new Location(LocationManager.GPS_PROVIDER);
		far.setLatitude(40.0);
		far.setLongitude(0.5);
		// Every provider reports the far location, so whichever provider the service asks, no shop
		// falls within range.
		for (String provider : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(provider, far);
		StubServer.clearRequests();
		assertEquals(0, push(null).size());
		// When nothing is posted, no access is logged either.
		assertTrue(StubServer.calls("reg_accesos_new").isEmpty());
	}

	@Test
	public void sendErrorAndDeletedMessagesPostTheirNotice() throws Exception {
		Device.prepare(Device.USUARIO, Device.LATITUD, Device.LONGITUD);
		// Each special message_type posts its own notice, checked only by its prefix.
		assertTrue(text(push("send_error").get(0)).startsWith("Send error: "));
		assertTrue(text(push("deleted_messages").get(0)).startsWith("Deleted messages on server: "));
	}

	@Test
	public void theWakeLockIsHeldUntilTheWorkIsDone() throws Exception {
		Device.prepare(Device.USUARIO, Device.LATITUD, Device.LONGITUD);
		push(null);
		// One notification had already been posted when onHandleIntent returned, so posting is not
		// left to tasks that run after the service stops, and by the end the wake lock is no
		// longer held.
		assertEquals(1, postedWhenHandled);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void theServiceLeavesNoLocationListenerBehind() throws Exception {
		Device.prepare(Device.USUARIO, Device.LATITUD, Device.LONGITUD);
		// Two messages in a row: each run must remove its own location listener, so none pile up.
		push(null);
		push(null);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aDeviceWithoutAnAccountGetsNoNotification() throws Exception {
		// With no account on the device, the service makes no server request at all.
		Device.prepare(null, Device.LATITUD, Device.LONGITUD);
		assertEquals(0, push(null).size());
		assertTrue(StubServer.requests().isEmpty());
	}

	@Test
	public void withoutAnyPositionNoOfferIsInRange() throws Exception {
		Device.prepare(Device.USUARIO, null, null);
		// Without a position the day's promotions are still fetched once, yet none of them counts
		// as in range.
		assertEquals(0, push(null).size());
		assertEquals(1, StubServer.calls("lee_promos_del_dia_cata_new").size());
	}

	/** A GCM message with a price field, delivered as the system does; the notifications once its work is done. */
	private static List<Notification> push(String type) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The RECEIVE action and the package category address the app's receiver, and message_type
		// is added only for the special types.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.lannemex")
				.putExtra("price", "1");
		if (type != null) message.putExtra("message_type", type);
		app.sendBroadcast(message);
		// Idling the main looper delivers the broadcast, and its receiver starts the service,
		// which the assertion checks is GcmIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// the service handles it on its own thread while its tasks wait in TASKS: run them, and the tasks they start,
		// until that thread is done; then the service stops, as an IntentService does, and any task left runs
		ShadowPausedAsyncTask.overrideExecutor(TASKS);
		final ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, started).create();
		// onHandleIntent is called directly on a new thread that prepares a Looper first, so code
		// on that thread that needs a looper can run.
		final Thread worker = new Thread(() -> {
			Looper.prepare();
			service.get().onHandleIntent(started);
		});
		worker.start();
		// runAll returns how many tasks it ran, so the >= 0 test is always true and only serves to
		// run the queued tasks on each poll; the wait ends once the worker thread has finished.
		Device.idleUntil("the service's thread", () -> TASKS.runAll() >= 0 && !worker.isAlive());
		// Counted before destroy, so theWakeLockIsHeldUntilTheWorkIsDone can see what was posted
		// by the time the work returned.
		postedWhenHandled = shadowOf(notificationManager()).getAllNotifications().size();
		service.destroy();
		// Idling the main looper and running tasks in turn, until a pass runs no task, drains both
		// queues, since tasks can post to the main thread and main-thread work can start tasks.
		do shadowOf(Looper.getMainLooper()).idle();
		while (TASKS.runAll() > 0);
		return shadowOf(notificationManager()).getAllNotifications();
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The stored registration id, or an empty string when none is stored.
	 */
	private static String regid() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("catalunyagcm", 0).getString("regid", "");
	}
}
