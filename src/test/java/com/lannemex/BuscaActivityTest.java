/*
 * Robolectric tests of the search screen, run against StubServer, whose tables and recorded
 * requests the tests read and change. Each test opens the main screen and enters search from its
 * menu, then types, picks spinner entries, scrolls or taps rows. Every search or filter change
 * finishes the screen and starts a new one, which restarted rebuilds so that the next step acts on
 * the live instance. The assertions check the Controller b-lists, the visible row counts, which
 * scripts were called with which parameters, and the intents started.
 */
package com.lannemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BuscaActivityTest {

	@Test
	public void searchShowsTheMatchingShopsAndPromotionsNearestFirst() throws Exception {
		BuscaActivity busca = open();
		// Before any search the shop list shows ten rows, one page.
		assertEquals(10, Device.list(busca, R.string.lis2_completo).getAdapter().getCount());

		busca = search(busca, "forn", false);
		// Order matters here: the matches must come nearest first.
		assertEquals("[T02, T08]", Device.codes(Controller.btiendasList2, "coditienda"));
		assertEquals("[P02, P08]", Device.codes(Controller.bpromosList3, "refpro"));
		assertEquals(2, Device.list(busca, R.string.lis2_completo).getAdapter().getCount());
		assertEquals(2, Device.list(busca, R.string.lis1_completo).getAdapter().getCount());
		// The restarted screen shows the typed text again, so the query survives the restart.
		assertEquals("forn", Device.text(busca, R.id.texto_buscarbus));
		// The text reaches the server as the buscar_texto parameter of the text-search script.
		assertEquals("forn", StubServer.lastCall("lee_all_tiendas_busco_cata_new").get("buscar_texto"));
		// Each search is logged to reg_accesos_new with funcion "buscar: " followed by the text.
		assertTrue(StubServer.calledWith("reg_accesos_new", "funcion", "buscar: forn"));

		// the keyboard's search key; nothing matches
		busca = search(busca, "zzz", true);
		// A search with no match empties both lists instead of leaving the previous results.
		assertEquals(0, Device.list(busca, R.string.lis2_completo).getAdapter().getCount());
		assertEquals(0, Device.list(busca, R.string.lis1_completo).getAdapter().getCount());
		assertTrue(StubServer.calledWith("reg_accesos_new", "funcion", "buscar: zzz"));
	}

	@Test
	public void theSpinnersNarrowTheSearch() throws Exception {
		BuscaActivity busca = open();
		// Position 1 of the activity spinner sends activity code "1"; position 0 means all
		// activities.
		busca = select(busca, R.id.desplega_tipobus, 1); // Alimentación
		assertEquals("1", StubServer.lastCall("lee_tiendas_sel_cata").get("actividad"));
		assertEquals("[T01, T02, T05, T07, T08, T10, T12]", Device.codes(Controller.btiendasList2, "coditienda"));
		busca = select(busca, R.id.desplega_munibus, 2); // L'Hospitalet
		// The municipality spinner narrows the activity filter further, so only shops matching
		// both remain.
		assertEquals("8101", StubServer.lastCall("lee_tiendas_sel_mun").get("municipio"));
		assertEquals("[T08, T10, T12]", Device.codes(Controller.btiendasList2, "coditienda"));
		// Promotions and offers of the day are narrowed by the same two filters.
		assertEquals("[P02, P08, P10, P12]", Device.codes(Controller.bpromosList3, "refpro"));
		assertEquals("[P10]", Device.codes(Controller.bpromosListdia2, "refpro"));

		busca = search(busca, "forn", false);
		// With both filters set, a text search uses the script for activity, municipality and
		// text, and calls it exactly once.
		assertEquals(1, StubServer.calls("lee_tiendas_sel_mun_busco_new").size());
		assertEquals("[T08]", Device.codes(Controller.btiendasList2, "coditienda"));
		busca = select(busca, R.id.desplega_tipobus, 0);
		// Resetting the activity to all while keeping the municipality switches to the
		// municipality-and-text script.
		assertEquals(1, StubServer.calls("lee_tiendas_mun_busco_new").size());
		assertEquals("[P02, P08]", Device.codes(Controller.bpromosList3, "refpro"));
		busca = select(busca, R.id.desplega_munibus, 0);
		busca = select(busca, R.id.desplega_tipobus, 2); // Moda y complementos
		// With the municipality cleared and another activity chosen, the activity-and-text script
		// runs; no shop of that activity matches the text, so the list is empty.
		assertEquals(1, StubServer.calls("lee_tiendas_sel_busco_cata_new").size());
		assertEquals("[]", Device.codes(Controller.btiendasList2, "coditienda"));
	}

	@Test
	public void anEmptySearchListsWithThePlainScripts() throws Exception {
		// An empty text counts as no search: the plain listing scripts run once each and neither
		// text-search script is called.
		search(open(), "", false);
		assertEquals(1, StubServer.calls("lee_all_tiendas_cata").size());
		assertEquals(1, StubServer.calls("lee_all_promos_cata").size());
		assertEquals(0, StubServer.calls("lee_all_tiendas_busco_cata_new").size());
		assertEquals(0, StubServer.calls("lee_all_promos_busco_cata_new").size());
	}

	@Test
	public void eachListLoadsTenMoreRowsAtItsEnd() throws Exception {
		BuscaActivity busca = open();
		// eight more offers of the day: 12 of them, and 21 nearby promotions
		for (int i = 0; i < 8; i++) {
			// A copy rather than the same map, so changing refpro leaves the original row intact.
			Map<String, String> copia = new HashMap<String, String>(StubServer.table("productos").get(13));
			copia.put("refpro", "P2" + i);
			StubServer.table("productos").add(copia);
		}
		// The empty search reloads the lists so they pick up the added rows.
		busca = search(busca, "", false);
		// Each list starts with one page of ten rows, and scrolling to its end loads the rest; the
		// return value is the count before the load.
		assertEquals(10, scrollToEnd(busca, R.string.lis2_completo, 13));
		assertEquals(10, scrollToEnd(busca, R.string.lis1_completo, 20));
		assertEquals(10, scrollToEnd(busca, R.string.lis3_completo, 12));
		// The last copy, P27, ends up at index 11, the last of the 12 offers.
		assertEquals("P27", Controller.bpromosListdia2.get(11).get("refpro"));
	}

	@Test
	public void twoListsLoadingTogetherBothLoadAndCloseTheirDialogs() throws Exception {
		BuscaActivity busca = search(open(), "", false);
		// Selecting row 9 takes both lists to their last row at once, so two page loads run at the
		// same time.
		Device.list(busca, R.string.lis2_completo).setSelection(9);
		Device.list(busca, R.string.lis1_completo).setSelection(9);
		// Both lists reach 13 rows only if neither load is lost; waitForTasks then lets the
		// background work end before every dialog shown is checked as closed.
		Device.idleUntil("both pages", () -> Controller.btiendasList2.size() == 13 && Controller.bpromosList3.size() == 13);
		Device.waitForTasks();
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}

	@Test
	public void tappingAShopOrAPromotionOpensIt() throws Exception {
		BuscaActivity busca = open();
		// A shop row opens the shop screen with its code in param1 and its name in param2.
		Intent tienda = tap(busca, R.string.lis2_completo, 0);
		assertEquals(UnatiendaActivity.class.getName(), tienda.getComponent().getClassName());
		assertEquals("T01", tienda.getStringExtra("param1"));
		assertEquals("Frutería La Huerta", tienda.getStringExtra("param2"));

		// Rows are found by code, not by a fixed position, because the order follows distance.
		Intent video = tap(busca, R.string.lis1_completo, Device.index(Controller.bpromosList3, "refpro", "P07"));
		// Tapping P07 opens the fullscreen player with the video id in param1.
		assertEquals(FullscreenVideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("abc123XYZ", video.getStringExtra("param1"));
		// P09 opens its web address in the web screen; its access log is written asynchronously,
		// so the test waits for it.
		Intent web = tap(busca, R.string.lis1_completo, Device.index(Controller.bpromosList3, "refpro", "P09"));
		assertEquals(WebtiendaActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.petits.example/ofertas", web.getStringExtra("param1"));
		Device.idleUntil("the web link logged", () -> StubServer.calledWith("reg_accesos_new", "funcion", "web_prod"));
		// a chain's promotion opens its nearest loaded shop, with the promotion first
		Intent cadena = tap(busca, R.string.lis1_completo, Device.index(Controller.bpromosList3, "refpro", "P02"));
		assertEquals(UnatiendaActivity.class.getName(), cadena.getComponent().getClassName());
		assertEquals("T02", cadena.getStringExtra("param1"));
		assertEquals("P02", cadena.getStringExtra("param13"));
		// Offers of the day open their shop the same way, with the offer in param13.
		Intent dia = tap(busca, R.string.lis3_completo, Device.index(Controller.bpromosListdia2, "refpro", "P14"));
		assertEquals("T01", dia.getStringExtra("param1"));
		assertEquals("P14", dia.getStringExtra("param13"));
	}

	@Test
	public void anOfferWhoseShopIsGoneOpensNothing() throws Exception {
		BuscaActivity busca = open();
		// Without the shop in the stub table, the lookup for the offer's shop finds nothing.
		StubServer.table("tiendas").remove(Device.row("tiendas", "coditienda", "T01"));
		StubServer.clearRequests();
		Device.tap(Device.list(busca, R.string.lis3_completo), Device.index(Controller.bpromosListdia2, "refpro", "P14"));
		// The tap asks lee_diez_tiendas_new for the shop by code; once that request and the tasks
		// are done, no screen may have been started.
		Device.idleUntil("the shop asked for", () -> StubServer.calledWith("lee_diez_tiendas_new", "coditien1", "T01"));
		Device.waitForTasks();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theLogoAndBackReturnToTheMainScreen() throws Exception {
		BuscaActivity busca = search(open(), "forn", false);
		assertTrue(Controller.buscando);
		// The logo closes the search screen and clears Controller.buscando.
		busca.findViewById(R.id.logo_ini_mas_retrobus).performClick();
		assertTrue(busca.isFinishing());
		assertEquals(false, Controller.buscando);

		// Set again by hand so the back key can be shown to clear it too.
		Controller.buscando = true;
		busca = Robolectric.buildActivity(BuscaActivity.class, busca.getIntent()).setup().get();
		Device.back(busca);
		assertTrue(busca.isFinishing());
		assertEquals(false, Controller.buscando);
		// Back also hands RESULT_OK to the screen that started the search.
		assertEquals(Activity.RESULT_OK, shadowOf(busca).getResultCode());
	}

	/** The search screen as MainActivity's search item opens it. */
	private static BuscaActivity open() throws Exception {
		MainActivity main = Device.start();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu3_buscar));
		// The intent the menu item started is built into a real BuscaActivity, so the screen gets
		// the extras the main screen set.
		return Robolectric.buildActivity(BuscaActivity.class, Device.nextStartedActivity()).setup().get();
	}

	/** Types the text and presses the magnifier (or the keyboard's search key); the screen it restarts into. */
	private static BuscaActivity search(BuscaActivity busca, String text, boolean key) throws Exception {
		// Requests are cleared first so lastCall and calls see only this search.
		StubServer.clearRequests();
		EditText texto = (EditText) busca.findViewById(R.id.texto_buscarbus);
		texto.setText(text);
		// IME_ACTION_SEARCH goes through the field's editor-action listener; otherwise the
		// magnifier is clicked.
		if (key) texto.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		else busca.findViewById(R.id.lupa_buscarbus).performClick();
		return restarted(busca);
	}

	private static BuscaActivity select(BuscaActivity busca, int spinner, int position) throws Exception {
		StubServer.clearRequests();
		((Spinner) busca.findViewById(spinner)).setSelection(position);
		// Spinner selection events are posted to the main looper, so the looper is idled for the
		// listener to run.
		shadowOf(Looper.getMainLooper()).idle();
		return restarted(busca);
	}

	private static BuscaActivity restarted(BuscaActivity busca) throws Exception {
		// The search or filter change must have finished this screen and started a new
		// BuscaActivity; that intent is built into the instance the test goes on with, and idling
		// lets its loading finish.
		Intent again = Device.started(BuscaActivity.class.getName());
		assertTrue(busca.isFinishing());
		BuscaActivity next = Robolectric.buildActivity(BuscaActivity.class, again).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return next;
	}

	/** Scrolls the list to its last row until it has the rows expected; the rows it had before. */
	private static int scrollToEnd(BuscaActivity busca, int title, final int rows) throws Exception {
		final ListView list = Device.list(busca, title);
		int before = list.getAdapter().getCount();
		// Selecting the last row reaches the list's end, which starts the next page load.
		list.setSelection(before - 1);
		Device.idleUntil("more rows", () -> list.getAdapter().getCount() == rows);
		shadowOf(Looper.getMainLooper()).idle();
		// The ListView's own count must match the adapter once the looper has run.
		assertEquals(rows, list.getCount());
		return before;
	}

	/** Taps the row of the list; the screen it opens. */
	private static Intent tap(BuscaActivity busca, int title, int position) throws Exception {
		Device.tap(Device.list(busca, title), position);
		return Device.nextStartedActivity();
	}
}
