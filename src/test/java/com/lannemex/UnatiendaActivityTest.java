/*
 * Exercises the shop detail screen reached from MainActivity's shop list. Tests check its details,
 * the coupon or event badge, products by section, the buttons and product taps with the intents
 * they start, and back navigation. The helpers open a screen and wait for its product adapter and
 * pending tasks. They also click a view and wait for the access it logs in StubServer before
 * returning the activity that click started. Tests run with Spanish resources.
 */
package com.lannemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.youtube.player.YouTubePlayerView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class UnatiendaActivityTest {

	/** Builds the shop screen from the intent the app started, and waits for its products. */
	static UnatiendaActivity abre(Intent intent) throws Exception {
		final UnatiendaActivity tienda = Robolectric.buildActivity(UnatiendaActivity.class, intent).setup().get();
		// The products load asynchronously, so the wait ends only when the list has an adapter;
		// then any remaining tasks are drained so the screen is complete.
		Device.idleUntil("the products", () -> tienda.getListView().getAdapter() != null);
		Device.waitForTasks();
		return tienda;
	}

	/** Taps the shop at pos of MainActivity's shop list (T01..T10 by distance) and opens its screen. */
	static UnatiendaActivity tienda(MainActivity main, int pos) throws Exception {
		// The intent handed to abre is the one the app built on the tap, so the shop screen sees
		// the same extras it would get on a device.
		Device.tap(Device.list(main, R.string.lis2_completo), pos);
		return abre(Device.started(UnatiendaActivity.class.getName()));
	}

	static int visible(Activity a, int id) {
		// The result is View.VISIBLE, View.INVISIBLE or View.GONE.
		return a.findViewById(id).getVisibility();
	}

	/** Clicks the view, then returns the activity it starts, after the access it logs. */
	static Intent pulsa(Activity a, int id, String funcion) throws Exception {
		// Pending tasks are drained first, so the click acts on a fully loaded screen.
		Device.waitForTasks();
		a.findViewById(id).performClick();
		// The access is logged asynchronously, so waiting for the reg_accesos_new call with this
		// funcion makes sure the click's work is done before the started activity is read.
		Device.idleUntil("the access " + funcion, () -> StubServer.calledWith("reg_accesos_new", "funcion", funcion));
		return Device.nextStartedActivity();
	}

	@Test
	public void showsTheShopsDetails() throws Exception {
		MainActivity main = Device.start();
		UnatiendaActivity t = tienda(main, 0);
		// Position 0 is T01, the nearest shop, shown at distance 0,204.
		assertEquals("Frutería La Huerta", Device.text(t, R.id.cabecera_apli4));
		assertEquals("0,204", Device.text(t, R.id.distan2));
		assertEquals("Barcelona", Device.text(t, R.id.poblaci_dato2));
		assertEquals("Carrer de Verdi 12", Device.text(t, R.id.direc_dato2));
		assertNotNull(((ImageView) t.findViewById(R.id.foto_fondo)).getDrawable());
		assertEquals(R.drawable.poi_valor4_5, Device.image(t, R.id.media_0)); // two comments, 4 and 5
		assertEquals("2", Device.text(t, R.id.num_comentarios));
		assertEquals(View.VISIBLE, visible(t, R.id.media_0));
		assertEquals(View.VISIBLE, visible(t, R.id.telefo_dato2));
		assertEquals(View.VISIBLE, visible(t, R.id.web_dato2));

		t = tienda(main, 9); // T10: no comments, no phone, web, Facebook or e-mail
		// With no comments, the count is replaced by the se_el_primero prompt, the average stars
		// are hidden and the opinion icon shows.
		assertEquals(t.getString(R.string.se_el_primero), Device.text(t, R.id.num_comentarios));
		assertEquals(View.GONE, visible(t, R.id.media_0));
		assertEquals(View.VISIBLE, visible(t, R.id.ico_opinar));
		for (int id : new int[] { R.id.telefo_dato2, R.id.web_dato2, R.id.boton_facebook, R.id.email_dato2 })
			assertEquals(View.GONE, visible(t, id));
	}

	@Test
	public void showsTheCouponOrEventBadge() throws Exception {
		MainActivity main = Device.start();
		// T04 at position 3 has a coupon at -15%, and its intent is kept so that variants can be
		// built by overriding single extras.
		Device.tap(Device.list(main, R.string.lis2_completo), 3);
		Intent t04 = Device.started(UnatiendaActivity.class.getName());
		UnatiendaActivity t = abre(t04);
		assertEquals(View.VISIBLE, visible(t, R.id.eti_cupon));
		assertEquals(View.VISIBLE, visible(t, R.id.boton_cupon));
		assertEquals("-15%", Device.text(t, R.id.dto_cupon));
		// With param16 at 0 and param17 at 5, the label becomes "-5" followed by the moneda string
		// instead of a percentage.
		t = abre(new Intent(t04).putExtra("param16", "0").putExtra("param17", "5"));
		assertEquals("-5" + t.getString(R.string.moneda), Device.text(t, R.id.dto_cupon));
		// A param16 of 100 swaps the badge image and hides the amount.
		t = abre(new Intent(t04).putExtra("param16", "100")); // a gift
		assertEquals(R.drawable.eti_regalo2_redu, Device.image(t, R.id.eti_cupon));
		assertEquals(View.INVISIBLE, visible(t, R.id.dto_cupon));
		// A param25 of 0 hides only the coupon button, while the badge stays.
		t = abre(new Intent(t04).putExtra("param25", "0")); // none left
		assertEquals(View.INVISIBLE, visible(t, R.id.boton_cupon));

		t = tienda(main, 5); // T06: expired
		assertEquals(View.INVISIBLE, visible(t, R.id.eti_cupon));
		assertEquals(View.INVISIBLE, visible(t, R.id.boton_cupon));
		t = tienda(main, 2); // T03: a shop of the event
		assertEquals(View.VISIBLE, visible(t, R.id.eti_cupon));
		assertEquals(View.VISIBLE, visible(t, R.id.boton_cupon));
		// A shop of the event shows the badge and the button but no discount text.
		assertEquals("", Device.text(t, R.id.dto_cupon));
	}

	@Test
	public void loadsTheProductsBySection() throws Exception {
		MainActivity main = Device.start();
		UnatiendaActivity t = tienda(main, 0);
		ListView productos = t.getListView();
		// T01's section 1 gives three rows, and the request names both the shop code and the
		// section.
		assertEquals(3, productos.getAdapter().getCount());
		assertTrue(StubServer.calledWith("lee_productos_tien_new", "coditien", "T01"));
		assertEquals("1", StubServer.lastCall("lee_productos_tien_new").get("seccion"));

		// a tapped promotion comes first
		ListView promos = Device.list(main, R.string.lis1_completo);
		// Device.index finds P08's position in Controller.promosList3, so the tap lands on that
		// promotion whatever the list order.
		Device.tap(promos, Device.index(Controller.promosList3, "refpro", "P08"));
		t = abre(Device.started(UnatiendaActivity.class.getName()));
		// The promotion opens its shop T08 and puts the promoted product in the first row.
		assertEquals("T08", StubServer.lastCall("lee_productos_tien_new").get("coditien"));
		assertEquals(3, t.getListView().getAdapter().getCount());
		View fila = t.getListView().getAdapter().getView(0, null, t.getListView());
		assertEquals("Ensaimada", Device.text(fila, R.id.nombre_producto));

		// T03: section 1 has a product and an offer; section 2 only an expired offer
		t = tienda(main, 2);
		assertEquals(2, t.getListView().getAdapter().getCount());
		((Spinner) t.findViewById(R.id.desplega2)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(t.isFinishing());
		t = abre(Device.started(UnatiendaActivity.class.getName()));
		assertEquals("2", StubServer.lastCall("lee_productos_tien_new").get("seccion"));
		// Section 2 holds only an expired offer, so no rows show and the sin_produ toast appears.
		assertEquals(0, t.getListView().getAdapter().getCount());
		assertEquals(t.getString(R.string.sin_produ), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buttonsCallMailWebFacebookAndMap() throws Exception {
		MainActivity main = Device.start();
		UnatiendaActivity t = tienda(main, 0);
		// Each click is judged by the intent it starts: a dial intent with the shop's phone, a
		// chooser wrapping a mail intent, WebtiendaActivity with the web address or Facebook page
		// in param1, and Mapatienda with latitude and longitude as strings.
		Intent i = pulsa(t, R.id.telefo_dato2, "llamada");
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:932000101", i.getDataString());
		i = pulsa(t, R.id.email_dato2, "email");
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		Intent mail = (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@lahuerta.example", mail.getData().getSchemeSpecificPart());
		i = pulsa(t, R.id.web_dato2, "web");
		assertEquals(WebtiendaActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("www.lahuerta.example", i.getStringExtra("param1"));
		i = pulsa(t, R.id.boton_facebook, "facebook");
		assertEquals("https://facebook.example/lahuerta", i.getStringExtra("param1"));
		i = pulsa(t, R.id.ruta, "mapa");
		assertEquals(Mapatienda.class.getName(), i.getComponent().getClassName());
		assertEquals("41.3885", i.getStringExtra("param1"));
		assertEquals("2.1712", i.getStringExtra("param2"));
		// Building the map from the very intent the button produced shows that the two screens
		// agree on extras: title, position and distance all match the shop.
		Mapatienda mapa = Robolectric.buildActivity(Mapatienda.class, i).setup().get();
		Marker marca = ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().get(0);
		assertEquals("Frutería La Huerta", marca.getTitle());
		assertEquals(41.3885, marca.getPosition().latitude, 1e-9);
		assertEquals(2.1712, marca.getPosition().longitude, 1e-9);
		assertEquals("0,204", Device.text(mapa, R.id.distan8));
		// The accesses are logged with the shop code.
		assertTrue(StubServer.calledWith("reg_accesos_new", "coditienda", "T01"));
	}

	@Test
	public void productsOpenTheVideoTheWebOrThePhoto() throws Exception {
		MainActivity main = Device.start();
		UnatiendaActivity t = tienda(main, 6); // T07: P07 has a YouTube link
		Device.tap(t.getListView(), 0);
		Intent i = Device.started(FullscreenVideoActivity.class.getName());
		assertEquals("abc123XYZ", i.getStringExtra("param1"));
		FullscreenVideoActivity video = Robolectric.buildActivity(FullscreenVideoActivity.class, i).setup().get();
		// The player view is the first child of the content frame; it must use the developer key,
		// load the id passed in param1 and play fullscreen without finishing the activity.
		YouTubePlayerView player = (YouTubePlayerView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(DeveloperKey.DEVELOPER_KEY, player.getDeveloperKey());
		assertEquals("abc123XYZ", player.getVideoId());
		assertTrue(player.isFullscreen());
		assertFalse(video.isFinishing());

		t = tienda(main, 8); // T09: P09 has a web link
		Device.tap(t.getListView(), 0);
		i = Device.started(WebtiendaActivity.class.getName());
		assertEquals("http://www.petits.example/ofertas", i.getStringExtra("param1"));

		t = tienda(main, 0); // T01: R01 has no link
		// Row 2 of T01 has no link, so tapping it shows the product photo in a dialog instead of
		// starting an activity.
		Device.tap(t.getListView(), 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertNotNull(((ImageView) d.findViewById(R.id.fullimage)).getDrawable());
		// The earlier video and web taps logged their youtube and web_prod accesses.
		assertTrue(StubServer.calledWith("reg_accesos_new", "funcion", "youtube"));
		assertTrue(StubServer.calledWith("reg_accesos_new", "funcion", "web_prod"));
	}

	@Test
	public void rateOpensTheCommentScreens() throws Exception {
		MainActivity main = Device.start();
		// T01 has comments, so rating opens the comment list; T10 has none, so rating opens the
		// editor directly with the shop name in param2.
		Intent i = pulsa(tienda(main, 0), R.id.boton_valorar, "valorar");
		assertEquals(ComentiendaActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("T01", i.getStringExtra("param1"));
		// Without clearing, pulsa's wait would already see the first valorar access and return
		// before the second click's work is done.
		StubServer.clearRequests();
		i = pulsa(tienda(main, 9), R.id.boton_valorar, "valorar");
		assertEquals(Comen_editActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("T10", i.getStringExtra("param1"));
		assertEquals("Pescadería Mar Blava", i.getStringExtra("param2"));
	}

	@Test
	public void couponButtonOpensTheCouponOrTheEvent() throws Exception {
		MainActivity main = Device.start();
		// T04's coupon opens CuponActivity after a lee_cupon request for coupon CUP-T04-01 by this
		// user, while T03, a shop of the event, opens EventoActivity with the shop name.
		Intent i = pulsa(tienda(main, 3), R.id.boton_cupon, "cupon");
		assertEquals(CuponActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("no", i.getStringExtra("param11"));
		assertEquals("CUP-T04-01", StubServer.lastCall("lee_cupon").get("cupon"));
		assertEquals(Device.USUARIO, StubServer.lastCall("lee_cupon").get("usuarioid"));
		// Cleared for the same reason as before the second valorar click: pulsa must wait for this
		// click's own cupon access.
		StubServer.clearRequests();
		i = pulsa(tienda(main, 2), R.id.boton_cupon, "cupon");
		assertEquals(EventoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("Zapatería Pas a Pas", i.getStringExtra("param1"));
	}

	@Test
	public void webPageLoadsTheAddressAndBackGoesThroughItsPages() throws Exception {
		Intent i = pulsa(tienda(Device.start(), 0), R.id.web_dato2, "web");
		WebtiendaActivity web = Robolectric.buildActivity(WebtiendaActivity.class, i).setup().get();
		assertEquals("Frutería La Huerta", Device.text(web, R.id.cabecera_apli_web));
		WebView browser = (WebView) web.findViewById(R.id.webtienda1);
		assertEquals("http:\\www.lahuerta.example", shadowOf(browser).getLastLoadedUrl()); // a WebView reads http:\ as http://
		// The shadow WebView keeps no real history, so entries are pushed by hand: one for the
		// start page and one for the followed link.
		shadowOf(browser).pushEntryToHistory("http://www.lahuerta.example/");
		// Calling the client's shouldOverrideUrlLoading as the WebView would shows that a followed
		// link loads inside the same view.
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "http://www.lahuerta.example/fruta");
		assertEquals("http://www.lahuerta.example/fruta", shadowOf(browser).getLastLoadedUrl());
		shadowOf(browser).pushEntryToHistory("http://www.lahuerta.example/fruta");
		// The first back goes back one page in the WebView and keeps the screen open; the second
		// back finishes the activity.
		Device.back(web);
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		assertFalse(web.isFinishing());
		Device.back(web);
		assertTrue(web.isFinishing());
		// opened with no address, it shows the screen without one
		web = Robolectric.buildActivity(WebtiendaActivity.class, new Intent()).setup().get();
		// With no address extra, the loaded URL is only the http:\ prefix.
		assertEquals("http:\\", shadowOf((WebView) web.findViewById(R.id.webtienda1)).getLastLoadedUrl());
	}

	@Test
	public void backReturnsToTheList() throws Exception {
		MainActivity main = Device.start();
		UnatiendaActivity t = tienda(main, 0);
		// Both the on-screen back button and the system back finish the screen and set
		// Controller.camino to tiendas, while opening a shop sets it to unatienda.
		t.findViewById(R.id.boton_retro).performClick();
		assertTrue(t.isFinishing());
		assertEquals("tiendas", Controller.camino);
		t = tienda(main, 0);
		assertEquals("unatienda", Controller.camino);
		Device.back(t);
		assertTrue(t.isFinishing());
		assertEquals("tiendas", Controller.camino);
	}
}
