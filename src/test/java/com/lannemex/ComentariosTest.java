/*
 * Robolectric tests of the comment screens: the editor that rates a shop, the list of a shop's
 * comments and the list of one user's comments, all reached from the main screen's shop list.
 * StubServer answers the server scripts and records their calls. A GreenMail SMTP server, started
 * before and stopped after each test, receives the confirmation e-mails Mail sends. The tests
 * cover form checks, what is saved and mailed, the registration path, the rows shown and the call,
 * mail, web and map buttons the screens share.
 */
package com.lannemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ComentariosTest {

	/**
	 * The shop's opinion address, used both as the SMTP login and as the sender the tests expect.
	 */
	private static final String OPINION = "opinion@shopdata.example";
	private GreenMail greenMail;

	/** The SMTP server Mail sends to, with the login Comen_editActivity gives it. */
	@Before
	public void startSmtp() throws Exception {
		// Listens on port 25 at the address the host name Mail uses resolves to, so Mail's sends
		// arrive here.
		greenMail = new GreenMail(new ServerSetup(25, InetAddress.getByName("smtp.shopdata.example").getHostAddress(), "smtp"));
		// The login Mail authenticates with; another password makes the send fail, as the second
		// test shows.
		greenMail.setUser(OPINION, OPINION, "PASSWORD_PLACEHOLDER");
		greenMail.start();
	}

	@After
	public void stopSmtp() {
		// Stopping after each test frees port 25 for the next startSmtp.
		greenMail.stop();
	}

	@Test
	public void aRegisteredUserRatesAShopAndGetsTheConfirmationEmail() throws Exception {
		MainActivity main = Device.start();
		// T06 has no comments yet, so the shop screen's rate button opens the editor
		Comen_editActivity edit = open(main, 5, Comen_editActivity.class);
		// With no comments yet, the count field shows the se_el_primero text.
		assertEquals(main.getString(R.string.se_el_primero), Device.text(edit, R.id.num_comentarios));
		Device.type(edit, R.id.edit_titulo, "Muy completa");
		Device.type(edit, R.id.edit_comentario, "Bolsos bonitos y buen trato.");
		// no stars, then no title: each refused with the warning, nothing sent
		Device.click(edit, R.id.boton_enviar);
		// Sending without stars shows the necesario_datos alert.
		android.app.AlertDialog noStars = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.necesario_datos), shadowOf(noStars).getMessage());
		// poi_4 sets a rating of four, which reaches the server as valor "4".
		Device.click(edit, R.id.poi_4);
		Device.type(edit, R.id.edit_titulo, "");
		Device.click(edit, R.id.boton_enviar);
		// A new alert, not the earlier one, proves the missing title was refused too; no
		// reg_comentario request was made.
		assertTrue(noStars != ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.necesario_datos), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(StubServer.lastCall("reg_comentario"));

		Device.type(edit, R.id.edit_titulo, "Muy completa");
		Device.click(edit, R.id.boton_enviar);
		// The confirmation view and the two e-mails arrive asynchronously, so both are awaited
		// together.
		Device.idleUntil("the comment and its e-mails", () -> edit.findViewById(R.id.confirmacion).getVisibility() == View.VISIBLE
				&& greenMail.getReceivedMessages().length == 2);
		Map<String, String> saved = StubServer.lastCall("reg_comentario");
		// The title is saved wrapped in double quotes; the other fields go as typed.
		assertEquals(Arrays.asList(Device.USUARIO, "T06", "\"Muy completa\"", "4", "Bolsos bonitos y buen trato."), Arrays.asList(
				saved.get("usuarioid"), saved.get("coditienda"), saved.get("titulo"), saved.get("valor"), saved.get("opinion")));
		assertTrue(StubServer.calledWith("reg_accesos_new", "funcion", "grabar coment"));
		// The send button hides after a successful send.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.boton_enviar).getVisibility());
		// the shop's count and average and the user's count follow
		assertEquals("1", Device.row("tiendas", "coditienda", "T06").get("comenta"));
		assertEquals("4.0", Device.row("tiendas", "coditienda", "T06").get("valor"));
		assertEquals("5", Device.row("usuarios", "usuarioid", Device.USUARIO).get("canti_comen"));
		// one confirmation each to the user and to the shop's opinion address
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			// Both received messages list the same two recipients and come from the opinion
			// address.
			assertEquals("[usuario@example.com, opinion@shopdata.example]", Arrays.toString(m.getAllRecipients()));
			assertEquals(OPINION, m.getFrom()[0].toString());
			assertEquals(main.getString(R.string.email_comen_sujeto), m.getSubject());
			String body = (String) m.getContent();
			// The body must start with a greeting to the user by name and mention the shop.
			assertTrue(body, body.startsWith("Hola Marta") && body.contains("Bolsos y Más"));
		}
		// No toast means no mail error was reported.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theConfirmationNeedsTheMailLogin() throws Exception {
		MainActivity main = Device.start();
		// Changing the server-side password makes Mail's login fail.
		greenMail.getUserManager().getUser(OPINION).setPassword("otra");
		Comen_editActivity edit = open(main, 7, Comen_editActivity.class);
		Device.type(edit, R.id.edit_titulo, "Pan");
		Device.type(edit, R.id.edit_comentario, "Bueno.");
		Device.click(edit, R.id.poi_2);
		Device.click(edit, R.id.boton_enviar);
		// The failure is reported as the email_comen_incorrecto toast.
		Device.idleUntil("the mail error", () -> main.getString(R.string.email_comen_incorrecto).equals(ShadowToast.getTextOfLatestToast()));
		// the comment is kept, only the e-mail failed
		assertEquals("2", StubServer.lastCall("reg_comentario").get("valor"));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void aUserWhoIsNotRegisteredIsSentToTheProfile() throws Exception {
		// Prepares a device with an account the tests treat as not registered, then goes through
		// IntroActivity to the main screen it starts.
		Device.prepare("nuevo@example.com", Device.LATITUD, Device.LONGITUD);
		Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Device.nextStartedActivity()).setup().get();
		Comen_editActivity edit = open(main, 5, Comen_editActivity.class);
		// The editor warns with necesario_regis, disables the title field and hides send.
		assertEquals(main.getString(R.string.necesario_regis), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(edit.findViewById(R.id.edit_titulo).isEnabled());
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.boton_enviar).getVisibility());
		Device.click(edit, R.id.boton_registrar);
		// The register button starts the profile screen for a result.
		ShadowActivity.IntentForResult profile = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(UsuarioActivity.class.getName(), profile.intent.getComponent().getClassName());
		// back from the profile once registered there (UsuarioActivityTest), the form opens
		Controller.usuario_registrado = true;
		// Delivering RESULT_OK makes the editor check the flag again and enable the form.
		shadowOf(edit).receiveResult(profile.intent, Activity.RESULT_OK, null);
		assertTrue(edit.findViewById(R.id.edit_titulo).isEnabled());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.boton_enviar).getVisibility());
	}

	@Test
	public void aShopsCommentsListTheirAuthorsAndReplies() throws Exception {
		MainActivity main = Device.start();
		// T01: Jordi's comment (newest) and this user's, which has the shop's reply
		ComentiendaActivity list = comments(open(main, 0, ComentiendaActivity.class));
		ListView lv = list.getListView();
		assertEquals("T01", StubServer.lastCall("lee_comentarios_tien").get("coditien"));
		assertEquals(2, lv.getAdapter().getCount());
		// Row views are built straight from the adapter so their texts can be read.
		View jordi = lv.getAdapter().getView(0, null, lv), marta = lv.getAdapter().getView(1, null, lv);
		// The title shows in quotes and the date as dd/MM/yyyy, counted back from today so the
		// test does not depend on the day it runs.
		assertEquals(Arrays.asList("\"Recomendable\"", "Jordi", "5", daysAgo(10), "Buena variedad de verdura."),
				texts(jordi, R.id.titulo_comen, R.id.nombre_usuario, R.id.cantidad_comentarios, R.id.fecha_comentario, R.id.opinion_lista));
		// A comment without a reply hides the reply area entirely.
		assertEquals(View.GONE, jordi.findViewById(R.id.respuesta_lista).getVisibility());
		assertEquals(Arrays.asList("Marta", "¡Muchas gracias, Marta! Te esperamos pronto.", daysAgo(19)),
				texts(marta, R.id.nombre_usuario, R.id.respuesta_lista, R.id.fecha_respuesta));
		assertEquals(View.VISIBLE, marta.findViewById(R.id.respuesta_lista).getVisibility());
		// this user has commented here: no rate button
		assertEquals(View.GONE, list.findViewById(R.id.boton_valorar).getVisibility());
		// tapping a comment opens its author's comments
		lv.performItemClick(jordi, 0, 0);
		assertEquals("otro@example.com", Device.started(ComenusuActivity.class.getName()).getStringExtra("param1"));

		// T03 has only Jordi's comment, so this user may rate it
		ComentiendaActivity t03 = comments(open(main, 2, ComentiendaActivity.class));
		assertEquals(View.VISIBLE, t03.findViewById(R.id.boton_valorar).getVisibility());
		// Its rate button opens the editor for T03.
		Device.click(t03, R.id.boton_valorar);
		assertEquals("T03", Device.started(Comen_editActivity.class.getName()).getStringExtra("param1"));
	}

	@Test
	public void aUsersCommentsFromTheDrawerAndFromAComment() throws Exception {
		MainActivity main = Device.start();
		// Item 1 of the drawer opens the current user's comments.
		Device.tap((ListView) main.findViewById(R.id.left_drawer), 1);
		ComenusuActivity marta = comments(Robolectric.buildActivity(ComenusuActivity.class, Device.nextStartedActivity()).setup().get());
		assertEquals("Marta", Device.text(marta, R.id.cabecera_apli4));
		// This user's photo is loaded; a user without one leaves the view empty, as checked below.
		assertNotNull(((ImageView) marta.findViewById(R.id.foto_usu)).getDrawable());
		ListView lv = marta.getListView();
		assertEquals(4, lv.getAdapter().getCount());
		// A row shows shop name, town, quoted title and date; the town is read from the stub
		// table.
		assertEquals(Arrays.asList("Bodega El Raïm", Device.row("tiendas", "coditienda", "T07").get("poblacion"), "\"Gran cata\"", daysAgo(5)),
				texts(lv.getAdapter().getView(0, null, lv), R.id.nombre_tienda, R.id.pobla_tienda, R.id.titulo_comen, R.id.fecha_comentario));

		// a comment's author, without a photo
		Intent author = new Intent(main, ComenusuActivity.class).putExtra("param1", "otro@example.com");
		ComenusuActivity jordi = comments(Robolectric.buildActivity(ComenusuActivity.class, author).setup().get());
		assertEquals("Jordi", Device.text(jordi, R.id.cabecera_apli4));
		assertNull(((ImageView) jordi.findViewById(R.id.foto_usu)).getDrawable());
		assertEquals(5, jordi.getListView().getAdapter().getCount());
		// when the server has none of the user's comments, the screen says so
		StubServer.table("comentarios").removeIf(c -> "otro@example.com".equals(c.get("usuarioid")));
		ComenusuActivity none = comments(Robolectric.buildActivity(ComenusuActivity.class, author).setup().get());
		assertEquals(0, none.getListView().getAdapter().getCount());
		// An empty result gives an empty list and the sin_comen toast.
		assertEquals(main.getString(R.string.sin_comen), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bothShopScreensCallMailBrowseAndMapLikeTheShopScreen() throws Exception {
		MainActivity main = Device.start();
		// Both screens show the shop's header buttons, so the same checks run on each.
		for (Class<? extends Activity> screen : Arrays.asList(ComentiendaActivity.class, Comen_editActivity.class)) {
			Activity a = open(main, 0, screen);
			// Only ComentiendaActivity has a comment list to await.
			if (a instanceof ComentiendaActivity) comments((ComentiendaActivity) a);
			Device.waitForTasks();
			// The phone number becomes a tel: URI for ACTION_DIAL.
			assertEquals("tel:932000101", tap(a, R.id.telefo_dato2, "llamada", Intent.ACTION_DIAL).getDataString());
			// E-mail goes through a chooser; the wrapped intent holds the mailto address.
			Intent mail = tap(a, R.id.email_dato2, "email", Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("mailto:info@lahuerta.example", mail.getScheme() + ":" + mail.getData().getSchemeSpecificPart());
			String web = WebtiendaActivity.class.getName();
			// The web address is handed on as stored, without a scheme; the facebook button uses
			// the same web screen.
			assertEquals("www.lahuerta.example", tap(a, R.id.web_dato2, "web", web).getStringExtra("param1"));
			assertEquals("https://facebook.example/lahuerta", tap(a, R.id.boton_facebook, "facebook", web).getStringExtra("param1"));
			// The map screen gets the shop's latitude in param1 and its name in param3.
			Intent map = tap(a, R.id.ruta, "mapa", Mapatienda.class.getName());
			assertEquals(Arrays.asList(Device.row("tiendas", "coditienda", "T01").get("latitud"), "Frutería La Huerta"),
					Arrays.asList(map.getStringExtra("param1"), map.getStringExtra("param3")));
			// Back and the back arrow return
			Device.back(a);
			assertTrue(screen.getSimpleName(), a.isFinishing());
			Activity b = open(main, 0, screen);
			// The back arrow also closes the screen and leaves Controller.camino as "tiendas".
			Device.click(b, R.id.boton_retro);
			assertTrue(b.isFinishing());
			assertEquals("tiendas", Controller.camino);
			Device.allHttps();
			// Requests are cleared so the next screen's checks see only its own calls.
			StubServer.clearRequests();
		}
	}

	// ---- helpers ----

	/** Taps shop pos on the main screen's shop page and opens screen with the extras the shop screen hands on. */
	private static <T extends Activity> T open(MainActivity main, int pos, Class<T> screen) throws Exception {
		Device.tap(Device.list(main, R.string.lis2_completo), pos);
		Intent unatienda = Device.nextStartedActivity();
		// The shop screen's intent is reused with another class, so the target screen gets the
		// same extras.
		return Robolectric.buildActivity(screen, new Intent(unatienda).setClass(main, screen)).setup().get();
	}

	/** The comments screen once its list is loaded. */
	private static <T extends android.app.ListActivity> T comments(T a) throws Exception {
		Device.idleUntil("the comments", () -> a.getListView().getAdapter() != null);
		return a;
	}

	/**
	 * Clicks a button that logs the access funcion and starts an activity of that action or class. The screens share
	 * funcion with their access tasks, so each tap waits for the tasks before it (a user is slower than a test).
	 */
	private static Intent tap(Activity a, int id, String funcion, String what) throws Exception {
		Device.click(a, id);
		// Waiting here keeps one tap's access log from mixing with the next tap's.
		Device.waitForTasks();
		assertTrue(funcion, StubServer.calledWith("reg_accesos_new", "funcion", funcion));
		return Device.started(what);
	}

	private static String daysAgo(int days) {
		// Gives the date the given number of days before today as dd/MM/yyyy; daysAgo(0) is
		// today's date.
		return LocalDate.now().minusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	/**
	 * Collects the text of each view id in order, so a single assertEquals can compare them all.
	 */
	private static java.util.List<String> texts(View v, int... ids) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (int id : ids) out.add(Device.text(v, id));
		return out;
	}
}
