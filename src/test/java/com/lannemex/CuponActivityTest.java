/*
 * Robolectric tests of CuponActivity and EventoActivity, reached the way a user reaches them.
 * Device.start boots the app against StubServer, UnatiendaActivityTest opens a shop from
 * MainActivity's list and presses its coupon button, and the intent that press starts is built
 * into a screen here. The helpers are meant to be chained as cupon, abre, canjea, canjeado: get
 * the intent, build the screen, type a key and press redeem, then check the stamp. Server calls
 * run in background tasks, so checks on StubServer's recorded requests and live tables wait
 * through Device.idleUntil, while Controller.camino is static state every screen shares.
 */
package com.lannemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import stubserver.StubServer;

/**
 * Every test runs under the "es" qualifiers unless it overrides them, as redeemsWithTheShopsKey
 * does with "ca" and aRedeemedCouponShowsAsRedeemed with "en"; expected strings and the stamp
 * drawable follow that choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class CuponActivityTest {

	/** From MainActivity's shop list, the shop at pos, its coupon button pressed: the screen it opens. */
	static Intent cupon(int pos) throws Exception {
		// pos is a row of MainActivity's shop list, not a shop code: 3 lands on T04 and 2 on T03
		// with the data Device.start leaves. Each call starts the app again, so StubServer and
		// Controller's statics are reset first.
		return UnatiendaActivityTest.pulsa(UnatiendaActivityTest.tienda(Device.start(), pos), R.id.boton_cupon, "cupon");
	}

	static CuponActivity abre(Intent intent) {
		// Fails at once if the button started another screen; an event shop's button starts
		// EventoActivity instead, which is why eventShowsTheShopOverTheEventsImage builds that one
		// directly.
		assertEquals(CuponActivity.class.getName(), intent.getComponent().getClassName());
		// setup() drives create, start and resume, so the views are already filled from the
		// intent's extras when the assertions read them.
		return Robolectric.buildActivity(CuponActivity.class, intent).setup().get();
	}

	/** Types the key and presses redeem. */
	static void canjea(CuponActivity c, String clave) throws Exception {
		// Waits first for the tasks already queued: an access task still running would clear the
		// static funcion when it ends, and the click would log an empty one.
		Device.waitForTasks();
		EditText edit = (EditText) c.findViewById(R.id.edit_clave);
		shadowOf(c).setCurrentFocus(edit); // the field the user types in
		edit.setText(clave);
		// Device.click idles the main looper once after the press, but the server calls it starts
		// may still be pending, so callers wait for them with idleUntil.
		Device.click(c, R.id.boton_canjear);
	}

	/** The redeemed stamp shows, in the drawable given, and the key field is gone. */
	static void canjeado(CuponActivity c, int sello) {
		// The stamp is compared by the resource id the drawable was created from, so the
		// locale-specific variant is what gets checked.
		assertEquals(View.VISIBLE, c.findViewById(R.id.fondo_canjeado).getVisibility());
		assertEquals(sello, Device.image(c, R.id.fondo_canjeado));
		// The key field and button must be INVISIBLE, not GONE; a layout change that used GONE
		// would fail here.
		assertEquals(View.INVISIBLE, c.findViewById(R.id.edit_clave).getVisibility());
		assertEquals(View.INVISIBLE, c.findViewById(R.id.boton_canjear).getVisibility());
	}

	@Test
	public void showsTheCoupon() throws Exception {
		// Row 3 is T04, whose coupon in the stub data gives 15%.
		Intent intent = cupon(3); // T04
		CuponActivity c = abre(intent);
		assertEquals("Boutique Aurora", Device.text(c, R.id.cabecera_apli4));
		// The leading space in " 15%" is part of the text the screen sets.
		assertEquals(" 15%", Device.text(c, R.id.dto_cupon));
		assertEquals(c.getString(R.string.tex_dto), Device.text(c, R.id.tex_dto));
		assertTrue(Device.text(c, R.id.texto_cupon).startsWith("15% de descuento"));
		Calendar fin = Calendar.getInstance();
		fin.add(Calendar.DAY_OF_MONTH, 30);
		// The expected validity date is computed from the clock at run time, 30 days ahead in
		// dd/MM/yyyy, so the test holds on any day it runs.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(fin.getTime()), Device.text(c, R.id.fecha_validez));
		assertNotNull(((ImageView) c.findViewById(R.id.foto_oferta)).getDrawable());
		assertNotNull(((ImageView) c.findViewById(R.id.foto_fondo)).getDrawable());
		assertEquals(View.VISIBLE, c.findViewById(R.id.edit_clave).getVisibility());

		// Copies of the first intent with extras overridden: param3 "0" together with param4 "5"
		// shows " 5" followed by R.string.moneda instead of a percentage.
		c = abre(new Intent(intent).putExtra("param3", "0").putExtra("param4", "5"));
		assertEquals(" 5" + c.getString(R.string.moneda), Device.text(c, R.id.dto_cupon));
		// param3 "100" swaps the label to R.string.tex_regalo and leaves dto_cupon empty.
		c = abre(new Intent(intent).putExtra("param3", "100"));
		assertEquals(c.getString(R.string.tex_regalo), Device.text(c, R.id.tex_dto));
		assertEquals("", Device.text(c, R.id.dto_cupon));
	}

	@Test
	@Config(qualifiers = "ca")
	public void redeemsWithTheShopsKey() throws Exception {
		CuponActivity c = abre(cupon(3));
		canjea(c, "9999");
		// A wrong key shows clave_incorrecta as a toast and still logs an access with funcion
		// "canjear", but sends no reg_canjea_cupon, and the key field stays on screen.
		assertEquals(c.getString(R.string.clave_incorrecta), ShadowToast.getTextOfLatestToast());
		Device.idleUntil("the access canjear", () -> StubServer.calledWith("reg_accesos_new", "funcion", "canjear"));
		assertNull(StubServer.lastCall("reg_canjea_cupon"));
		assertEquals(View.VISIBLE, c.findViewById(R.id.edit_clave).getVisibility());

		canjea(c, "1234");
		// act_cupon_tienda only follows an accepted reg_canjea_cupon (the refusal test below sees
		// the first without the second), so once it is recorded both calls' parameters can be
		// read.
		Device.idleUntil("the coupon to be taken", () -> StubServer.lastCall("act_cupon_tienda") != null);
		assertEquals(Device.USUARIO, StubServer.lastCall("reg_canjea_cupon").get("usuarioid"));
		assertEquals("T04", StubServer.lastCall("reg_canjea_cupon").get("coditienda"));
		assertEquals("CUP-T04-01", StubServer.lastCall("reg_canjea_cupon").get("cupon"));
		assertEquals("CUP-T04-01", StubServer.lastCall("act_cupon_tienda").get("cupon"));
		// The cupones table on StubServer holds 2 rows after this redemption.
		assertEquals(2, StubServer.table("cupones").size());
		// T04's resta_cupon in the live table drops by one, to "19"; it is polled because the
		// update is a later background call.
		Device.idleUntil("one coupon less", () -> StubServer.table("tiendas").stream()
				.anyMatch(s -> "T04".equals(s.get("coditienda")) && "19".equals(s.get("resta_cupon"))));
		canjeado(c, R.drawable.fondo_canjeado_ca);
		// Every request of this test, the redemption calls with usuarioid among them, came over
		// https.
		Device.allHttps();
	}

	@Test
	public void aRedemptionTheServerRefusesIsNotShownNorTaken() throws Exception {
		CuponActivity c = abre(cupon(3));
		// T04's row is removed from StubServer after the screen opened, so the screen still shows
		// the shop while the server refuses the redemption.
		StubServer.table("tiendas").remove(Device.row("tiendas", "coditienda", "T04")); // gone from the server meanwhile
		canjea(c, "1234");
		// Polls the toast text itself, since the refusal arrives only after the background call
		// returns.
		Device.idleUntil("the refusal", () -> c.getString(R.string.canje_incorrecto).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(StubServer.lastCall("reg_canjea_cupon"));
		// No act_cupon_tienda after a refusal, and below, the stamp stays hidden while the key
		// field stays visible so the user can try again.
		assertNull(StubServer.lastCall("act_cupon_tienda"));
		assertEquals(View.VISIBLE, c.findViewById(R.id.edit_clave).getVisibility());
		assertEquals(View.INVISIBLE, c.findViewById(R.id.fondo_canjeado).getVisibility());
	}

	@Test
	@Config(qualifiers = "en")
	public void aRedeemedCouponShowsAsRedeemed() throws Exception {
		MainActivity main = Device.start();
		UnatiendaActivity t = UnatiendaActivityTest.tienda(main, 3);
		// MainActivity and the shop screen are kept so the coupon button can be pressed a second
		// time on the same shop screen.
		canjea(abre(UnatiendaActivityTest.pulsa(t, R.id.boton_cupon, "cupon")), "1234");
		Device.idleUntil("the coupon to be taken", () -> StubServer.lastCall("act_cupon_tienda") != null);
		StubServer.clearRequests();
		// The second press on the same shop screen yields an intent with param11 "si", and the
		// screen built from it shows the English stamp with the key field hidden, with nothing
		// typed.
		Intent again = UnatiendaActivityTest.pulsa(t, R.id.boton_cupon, "cupon");
		assertEquals("si", again.getStringExtra("param11"));
		canjeado(abre(again), R.drawable.fondo_canjeado_en);
	}

	@Test
	public void eventShowsTheShopOverTheEventsImage() throws Exception {
		// Row 2 is T03, a shop with an event; its button starts EventoActivity, so abre, which
		// asserts CuponActivity, is not used.
		Intent intent = cupon(2); // T03
		assertEquals(EventoActivity.class.getName(), intent.getComponent().getClassName());
		EventoActivity e = Robolectric.buildActivity(EventoActivity.class, intent).setup().get();
		assertEquals("Zapatería Pas a Pas", Device.text(e, R.id.cabecera_apli4));
		assertNotNull(((ImageView) e.findViewById(R.id.foto_fondo)).getDrawable());
	}

	@Test
	public void backAndTheArrowReturnToTheShop() throws Exception {
		MainActivity main = Device.start();
		UnatiendaActivity t4 = UnatiendaActivityTest.tienda(main, 3);
		Intent i = UnatiendaActivityTest.pulsa(t4, R.id.boton_cupon, "cupon");
		CuponActivity c = abre(i);
		// Opening the screen sets Controller.camino to "cupon"; both the boton_retro arrow and the
		// Back key finish the screen and set it back to "tiendas".
		assertEquals("cupon", Controller.camino);
		c.findViewById(R.id.boton_retro).performClick();
		assertTrue(c.isFinishing());
		assertEquals("tiendas", Controller.camino);
		// A fresh screen from the same intent checks the Back key apart from the arrow.
		c = abre(i);
		Device.back(c);
		assertTrue(c.isFinishing());
		assertEquals("tiendas", Controller.camino);

		// The same two exits are checked on EventoActivity, opened from T03's shop screen.
		UnatiendaActivity t3 = UnatiendaActivityTest.tienda(main, 2);
		i = UnatiendaActivityTest.pulsa(t3, R.id.boton_cupon, "cupon");
		EventoActivity e = Robolectric.buildActivity(EventoActivity.class, i).setup().get();
		assertEquals("cupon", Controller.camino);
		e.findViewById(R.id.boton_retro).performClick();
		assertTrue(e.isFinishing());
		assertEquals("tiendas", Controller.camino);
		e = Robolectric.buildActivity(EventoActivity.class, i).setup().get();
		Device.back(e);
		assertTrue(e.isFinishing());
		assertEquals("tiendas", Controller.camino);
		// Finishing the event screen leaves the shop screen under it running.
		assertFalse(t3.isFinishing());
	}
}
