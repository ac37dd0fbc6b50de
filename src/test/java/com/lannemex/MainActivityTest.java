/*
 * Robolectric tests of MainActivity, reached through Device.start, which leaves three ViewPager
 * pages (nearby promotions, shops, offers of the day) filled from Controller's static lists.
 * Showing a list's last row makes the app read the next page from StubServer in a background
 * AsyncTask and hand it to the list on the main thread. A filter button or spinner makes the
 * screen finish and start a new MainActivity, which reloaded builds and returns. Waiting is done
 * either by running the main looper until a condition holds, or by queueing a marker task on
 * AsyncTask.SERIAL_EXECUTOR, which only runs after every task queued before it.
 */
package com.lannemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void eachListLoadsTenMoreAtItsEndAndStopsAtTheLast() throws Exception {
		MainActivity main = Device.start();
		// Requests are cleared so the call counts below count only the paging reads.
		StubServer.clearRequests();

		// shops: 10 of 13, the end loads T11..T13, the next end loads nothing
		ListView tiendas = Device.list(main, R.string.lis2_completo);
		// Selecting row 9 shows the tenth and last loaded shop, which starts the next page.
		tiendas.setSelection(9);
		Device.idleUntil("three more shops", () -> tiendas.getAdapter().getCount() == 13);
		// With 13 shops and 10 shown, three are left, so the request's coditien1 is T11 and
		// coditien4 goes empty.
		assertEquals("T11", StubServer.lastCall("lee_diez_tiendas_new").get("coditien1"));
		assertEquals("", StubServer.lastCall("lee_diez_tiendas_new").get("coditien4"));
		tiendas.setSelection(12);
		// num_tiend2 is 10 after start and 20 after the first page; reaching the last row raises
		// it to 30 without a second lee_diez_tiendas_new, as the count of 1 below shows.
		loadsDone(() -> Controller.num_tiend2 == 30);
		assertEquals(1, StubServer.calls("lee_diez_tiendas_new").size());

		// nearby promotions: 10 of 13, then P11, P12, P14
		ListView promos = Device.list(main, R.string.lis1_completo);
		promos.setSelection(9);
		Device.idleUntil("three more promotions", () -> promos.getAdapter().getCount() == 13);
		assertEquals("P11", StubServer.lastCall("lee_diez_promos_new").get("refpro1"));
		// The 13th promotion is P14: P13 is not among the promotions listed.
		assertEquals("P14", Controller.promosList3.get(12).get("refpro"));
		promos.setSelection(12);
		loadsDone(() -> Controller.num_promos2 == 30);

		// offers of the day: all 4 shown, the end asks for nothing
		ListView dia = Device.list(main, R.string.lis3_completo);
		// All 4 offers of the day are already shown, so reaching row 3 raises num_promosdia2 from
		// 10 to 20 with no new request; lee_diez_promos_new stays at the single call the
		// promotions made.
		dia.setSelection(3);
		loadsDone(() -> Controller.num_promosdia2 == 20);
		assertEquals(1, StubServer.calls("lee_diez_promos_new").size());
		assertEquals(4, dia.getAdapter().getCount());
	}

	@Test
	public void tappingAShopReadsItsSectionsAndOpensIt() throws Exception {
		MainActivity main = Device.start();
		ListView tiendas = Device.list(main, R.string.lis2_completo);
		// the rows show each shop's code and its badge: the event's on T03, the discount on T04, none on T01
		View fila = row(tiendas, "T03");
		assertEquals("T03", Device.text(fila, R.id.coditien));
		// The badge is visible on T03 with an empty discount, shows "-15%" on T04 and is hidden on
		// T01.
		assertEquals(View.VISIBLE, fila.findViewById(R.id.eti_cupon).getVisibility());
		assertEquals("", Device.text(fila, R.id.cupon_dto));
		assertEquals("-15%", Device.text(row(tiendas, "T04"), R.id.cupon_dto));
		assertEquals(View.INVISIBLE, row(tiendas, "T01").findViewById(R.id.eti_cupon).getVisibility());

		// The tap position is looked up in tiendasList2 because rows are ordered by distance, not
		// by code.
		Device.tap(tiendas, Device.index(Controller.tiendasList2, "coditienda", "T03"));
		Bundle b = Device.started(UnatiendaActivity.class.getName()).getExtras();
		// The shop's sections are read before its screen starts and held in
		// Controller.seccionesList2.
		assertEquals("T03", StubServer.lastCall("lee_secciones_tienda_new").get("coditien"));
		assertEquals("[Verano, Invierno]", Device.codes(Controller.seccionesList2, "nomseccion"));
		assertEquals("T03", b.getString("param1"));
		assertEquals("Zapatería Pas a Pas", b.getString("param2"));
		// param13 is empty when the shop is opened from the shop list; from a promotion it carries
		// the promotion's code, as the next test shows.
		assertEquals("", b.getString("param13"));
		assertEquals("E1", b.getString("param26"));
	}

	@Test
	public void tappingAPromotionOpensItsVideoWebOrShopAndLogsIt() throws Exception {
		MainActivity main = Device.start();
		ListView promos = Device.list(main, R.string.lis1_completo);

		// P07 starts FullscreenVideoActivity with the video id in param1 and logs a "youtube"
		// access for T07.
		Device.tap(promos, Device.index(Controller.promosList3, "refpro", "P07"));
		assertEquals("abc123XYZ", Device.started(FullscreenVideoActivity.class.getName()).getStringExtra("param1"));
		assertEquals("T07", logged("youtube").get("coditienda"));

		// P09 starts WebtiendaActivity with the address in param1 and the promotion's text in
		// param2, logging "web_prod".
		Device.tap(promos, Device.index(Controller.promosList3, "refpro", "P09"));
		Intent web = Device.started(WebtiendaActivity.class.getName());
		assertEquals("http://www.petits.example/ofertas", web.getStringExtra("param1"));
		assertEquals("Ropa infantil con un 25% de descuento", web.getStringExtra("param2"));
		assertEquals("T09", logged("web_prod").get("coditienda"));

		// a chain promotion opens the chain's nearest shop
		Device.tap(promos, Device.index(Controller.promosList3, "refpro", "P02"));
		// P02 reads T02's sections and opens its shop screen with param13 set to P02.
		Bundle b = Device.started(UnatiendaActivity.class.getName()).getExtras();
		assertEquals("T02", StubServer.lastCall("lee_secciones_tienda_new").get("coditien"));
		assertEquals("T02", b.getString("param1"));
		assertEquals("P02", b.getString("param13"));

		// an offer of the day opens its shop the same way
		ListView dia = Device.list(main, R.string.lis3_completo);
		Device.tap(dia, Device.index(Controller.promosListdia2, "refpro", "P10"));
		b = Device.started(UnatiendaActivity.class.getName()).getExtras();
		assertEquals("T10", b.getString("param1"));
		assertEquals("P10", b.getString("param13"));
	}

	@Test
	public void withTheCouponFilterANearbyPromotionOpensTheCoupon() throws Exception {
		// The filter reloads the screen; requests are cleared afterwards so lee_cupon and the
		// access found below come from the tap.
		MainActivity main = reloaded(click(Device.start(), R.id.filtro_cupon));
		StubServer.clearRequests();

		Device.tap(Device.list(main, R.string.lis1_completo), Device.index(Controller.promosList3, "refpro", "P04"));
		// Under the coupon filter a nearby promotion starts CuponActivity; param11 is "no" here
		// and "si" once the coupon was redeemed, as CuponActivityTest checks.
		Bundle b = Device.started(CuponActivity.class.getName()).getExtras();
		assertEquals("T04", b.getString("param1"));
		assertEquals("15", b.getString("param3"));
		assertEquals("CUP-T04-01", b.getString("param9"));
		assertEquals("no", b.getString("param11"));
		assertEquals("CUP-T04-01", StubServer.lastCall("lee_cupon").get("cupon"));
		assertEquals("T04", logged("cupon").get("coditienda"));
		Device.allHttps();
	}

	@Test
	public void theCouponAndEventFiltersSelectAndASecondTapTurnsThemOff() throws Exception {
		// The coupon filter leaves only T04, promotions P04 and P12, and no offers of the day.
		MainActivity main = reloaded(click(Device.start(), R.id.filtro_cupon));
		assertTrue(Controller.activado_filtro_cupon);
		assertEquals("[T04]", Device.codes(Controller.tiendasList2, "coditienda"));
		assertEquals("[P04, P12]", Device.codes(Controller.promosList3, "refpro"));
		assertEquals("[]", Device.codes(Controller.promosListdia2, "refpro"));

		// A second tap on the same button turns the filter off, and the totals return to 13, 13
		// and 4.
		main = reloaded(click(main, R.id.filtro_cupon));
		assertFalse(Controller.activado_filtro_cupon);
		assertEquals(13, Controller.total_tiendas);
		assertEquals(13, Controller.total_promos);
		assertEquals(4, Controller.promosListdia2.size());

		// The event filter keeps T03, T05 and T09, promotions P03 and P05, and P05 among the
		// offers of the day.
		main = reloaded(click(main, R.id.filtro_evento));
		assertTrue(Controller.activado_filtro_evento);
		assertEquals("[T03, T05, T09]", Device.codes(Controller.tiendasList2, "coditienda"));
		assertEquals("[P03, P05]", Device.codes(Controller.promosList3, "refpro"));
		assertEquals("[P05]", Device.codes(Controller.promosListdia2, "refpro"));

		reloaded(click(main, R.id.filtro_evento));
		assertFalse(Controller.activado_filtro_evento);
		assertEquals(13, Controller.total_tiendas);
		// With the filter off the shop list is back to one page of 10 out of 13.
		assertEquals(10, Controller.tiendasList2.size());
	}

	@Test
	public void withTheCouponFilterAShopWithAnEmptyDiscountDateIsLeftOut() throws Exception {
		MainActivity main = Device.start();
		// Device.row returns StubServer's live map, so this put changes what the next read
		// returns; with T01's ini_dto emptied the filtered list is still only T04.
		Device.row("tiendas", "coditienda", "T01").put("ini_dto", "");
		reloaded(click(main, R.id.filtro_cupon));
		assertEquals("[T04]", Device.codes(Controller.tiendasList2, "coditienda"));
	}

	@Test
	public void theNextShopsJoinTheListOnlyOnTheScreensThread() throws Exception {
		MainActivity main = Device.start();
		StubServer.clearRequests();
		ListView tiendas = Device.list(main, R.string.lis2_completo);
		// the end shown while the tasks before still hold the background: the next page starts once the screen is idle
		CountDownLatch hold = new CountDownLatch(1);
		// This task blocks the serial executor on the latch, so the page load queued behind it
		// cannot start yet.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		tiendas.setSelection(9);
		// The scroll is handled on the main thread while the background is held.
		idle();
		hold.countDown();
		// the next page read, its answer not yet handed to the screen: the list shown has not changed under it
		backgroundDone();
		assertEquals(1, StubServer.calls("lee_diez_tiendas_new").size());
		// The ListView's count still matches its adapter's, so the data behind the list was not
		// changed from the background thread.
		assertEquals(tiendas.getCount(), tiendas.getAdapter().getCount());
		// Running the looper then delivers the three shops.
		Device.idleUntil("three more shops", () -> Controller.tiendasList2.size() == 13);
	}

	@Test
	public void twoListsLoadingTogetherBothLoadAndCloseTheirDialogs() throws Exception {
		MainActivity main = Device.start();
		Device.list(main, R.string.lis2_completo).setSelection(9);
		Device.list(main, R.string.lis1_completo).setSelection(9);
		// Two pages load at the same time; afterwards every dialog shown, one per load, must be
		// closed.
		loadsDone(() -> Controller.tiendasList2.size() == 13 && Controller.promosList3.size() == 13);
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}

	@Test
	public void theSectorAndMunicipalitySpinnersReloadTheListsForTheChoice() throws Exception {
		// Position 1 of desplega_tipo sends actividad "1" to all three _sel_cata reads; shops are
		// compared sorted because the list is ordered by distance.
		MainActivity main = choose(Device.start(), R.id.desplega_tipo, 1); // Alimentación
		assertEquals("1", StubServer.lastCall("lee_tiendas_sel_cata").get("actividad"));
		assertEquals("1", StubServer.lastCall("lee_promos_sel_cata").get("actividad"));
		assertEquals("1", StubServer.lastCall("lee_promos_dia_sel_cata").get("actividad"));
		assertEquals("[T01, T02, T05, T07, T08, T10, T12]", sorted(Controller.tiendasList2));
		assertEquals("[P05, P07, P10, P14]", Device.codes(Controller.promosListdia2, "refpro"));

		// Choosing a municipality keeps the sector: the _sel_mun reads carry municipio "8101" and
		// actividad "1".
		main = choose(main, R.id.desplega_muni, 2); // L'Hospitalet
		assertEquals("8101", StubServer.lastCall("lee_tiendas_sel_mun").get("municipio"));
		assertEquals("1", StubServer.lastCall("lee_promos_sel_mun").get("actividad"));
		assertEquals("8101", StubServer.lastCall("lee_promos_dia_sel_mun").get("municipio"));
		assertEquals("[T08, T10, T12]", sorted(Controller.tiendasList2));
		assertEquals("[P02, P08, P10, P12]", Device.codes(Controller.promosList3, "refpro"));
		assertEquals("[P10]", Device.codes(Controller.promosListdia2, "refpro"));

		// Position 0 drops the sector, so the plain _mun reads carry only the municipality.
		choose(main, R.id.desplega_tipo, 0); // every sector
		assertEquals("8101", StubServer.lastCall("lee_tiendas_mun").get("municipio"));
		assertEquals("8101", StubServer.lastCall("lee_promos_mun").get("municipio"));
		assertEquals("8101", StubServer.lastCall("lee_promos_dia_mun").get("municipio"));
		assertEquals("[T06, T08, T10, T12]", sorted(Controller.tiendasList2));
		assertEquals("[P02, P06, P08, P10, P12]", Device.codes(Controller.promosList3, "refpro"));
	}

	@Test
	public void theDrawerOpensFromHomeAndSwipeAndItsItemsOpenTheirScreens() throws Exception {
		MainActivity main = Device.start();
		DrawerLayout cajon = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// The home item toggles the drawer and reports the item as handled.
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		// The drawer slides by animation, so settle runs it to its end before checking.
		settle(cajon);
		assertTrue(cajon.isDrawerOpen(GravityCompat.START));
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(cajon);
		assertFalse(cajon.isDrawerOpen(GravityCompat.START));

		// The drawer also opens from a drag starting at its edge.
		swipe(cajon);
		assertTrue(cajon.isDrawerOpen(GravityCompat.START));

		ListView items = (ListView) main.findViewById(R.id.left_drawer);
		Class<?>[] pantallas = { UsuarioActivity.class, ComenusuActivity.class, AcercadeActivity.class };
		// The first three items each start their screen; the drawer is closed after them.
		for (int i = 0; i < 3; i++) {
			Device.tap(items, i);
			Device.started(pantallas[i].getName());
		}
		settle(cajon);
		assertFalse(cajon.isDrawerOpen(GravityCompat.START));
		assertFalse(main.isFinishing());
		// The fourth item finishes MainActivity itself.
		Device.tap(items, 3);
		assertTrue(main.isFinishing());
	}

	@Test
	public void theSearchItemOpensTheSearchWithTheCurrentLists() throws Exception {
		MainActivity main = Device.start();
		// The search item starts BuscaActivity and points Controller's b fields at the very same
		// lists, as assertSame checks, not at copies.
		shadowOf(main).clickMenuItem(R.id.menu3_buscar);
		Device.started(BuscaActivity.class.getName());
		assertSame(Controller.tiendasList2, Controller.btiendasList2);
		assertSame(Controller.tiendasList1, Controller.btiendasList1);
		assertSame(Controller.promosList3, Controller.bpromosList3);
		assertSame(Controller.promosList1, Controller.bpromosList1);
		assertSame(Controller.promosListdia2, Controller.bpromosListdia2);
		assertSame(Controller.promosListdia1, Controller.bpromosListdia1);
		// totals and the counts already paged, so the search screen pages on from there
		assertEquals("13 10 13 10 4 10", Controller.btotal_tiendas + " " + Controller.bnum_tiend2 + " " + Controller.btotal_promos
				+ " " + Controller.bnum_promos2 + " " + Controller.btotal_promosdia + " " + Controller.bnum_promosdia2);
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		MainActivity main = Device.start();
		// Back shows quieressalir; the negative button keeps the screen, the positive one finishes
		// it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.quieressalir), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	// ---- helpers ----

	private static void idle() {
		// Runs the main looper's tasks that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, String coditienda) {
		return list.getAdapter().getView(Device.index(Controller.tiendasList2, "coditienda", coditienda), null, list);
	}

	private static String sorted(List<HashMap<String, String>> shops) {
		// Codes sorted so the distance order of the list does not matter.
		return shops.stream().map(r -> r.get("coditienda")).sorted().collect(Collectors.toList()).toString();
	}

	/** Waits for the condition, then for every background load started before it to end. */
	private static void loadsDone(Callable<Boolean> condition) throws Exception {
		// The condition can hold while other loads or their onPostExecute are still pending;
		// waitForTasks lets them end so the next step starts from a quiet screen.
		Device.idleUntil("the load", condition);
		Device.waitForTasks();
	}

	/** Waits, without running the screen's thread, until the background tasks queued so far are done. */
	private static void backgroundDone() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The marker runs only after every task queued before it on the serial executor.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The wait is on the test thread, not the looper, so results posted to the main thread
		// stay queued; fails after 30 s.
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	/** The access logged with that funcion. */
	private static Map<String, String> logged(String funcion) throws Exception {
		Device.idleUntil("the access " + funcion, () -> StubServer.calledWith("reg_accesos_new", "funcion", funcion));
		// The first access with that funcion, not the latest.
		return StubServer.calls("reg_accesos_new").stream().filter(c -> funcion.equals(c.get("funcion"))).findFirst().get();
	}

	private static MainActivity click(MainActivity main, int button) {
		// No idle here: reloaded's Device.started runs the looper while it waits.
		main.findViewById(button).performClick();
		return main;
	}

	private static MainActivity choose(MainActivity main, int spinner, int pos) throws Exception {
		((Spinner) main.findViewById(spinner)).setSelection(pos);
		return reloaded(main);
	}

	/** After a filter change the screen reloads its lists and starts itself again: the new one. */
	private static MainActivity reloaded(MainActivity old) throws Exception {
		// Device.started waits for the next started activity and asserts it is MainActivity; the
		// old screen must be finishing, and the new one is built from that intent and idled so its
		// lists load.
		Intent intent = Device.started(MainActivity.class.getName());
		assertTrue(old.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	/** A finger dragged from the drawer's edge across the screen. */
	private static void swipe(DrawerLayout cajon) {
		long t = SystemClock.uptimeMillis();
		// The drag runs along the vertical middle of the drawer layout.
		float y = cajon.getHeight() / 2f;
		cajon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
		// Moves every 20 px from x=20 to 400, 20 events stamped t + x/4 ms, so 5 ms apart; the UP
		// at 400 comes at t + 100 ms, the time of the last move.
		for (int x = 20; x <= 400; x += 20)
			cajon.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 4, MotionEvent.ACTION_MOVE, x, y, 0));
		cajon.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, y, 0));
		settle(cajon);
	}

	/** The drawer's slide runs frame by frame (each frame drawn calls computeScroll), to its end. */
	private static void settle(DrawerLayout cajon) {
		// 60 steps of 16 ms, about 960 ms of looper time; computeScroll is called by hand after
		// each step to advance the slide.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			cajon.computeScroll();
		}
		idle();
	}
}
