/*
 * Robolectric tests for the user profile and about screens, each reached by tapping an item of the
 * main screen's drawer and run against the in-memory stub server. drawer() opens a screen from the
 * intent the tap started. It clears StubServer's recorded requests first, so later lastCall and
 * calls checks see only that screen's traffic, and then waits until no progress dialog shows. Each
 * test then acts on views through Device, waits with idleUntil for loads and saves, and checks the
 * form's texts together with the requests and rows the stub server holds.
 */
package com.lannemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UsuarioActivityTest {

	/**
	 * View ids in the order texts() reads them; every expected list in these tests follows it, so
	 * index 5 is always reg_usu.
	 */
	private static final int[] FORM = { R.id.edit_alias, R.id.edit_cpostal, R.id.edit_telefono, R.id.edit_email, R.id.num_comen,
			R.id.reg_usu };

	@Test
	public void aRegisteredUserSeesAndUpdatesTheProfileWithANewPhoto() throws Exception {
		UsuarioActivity profile = drawer(Device.start(), 0, UsuarioActivity.class);
		// The stored user fills the form; "4" is that user's comment count, which Db.recount
		// derives from the comentarios rows.
		assertEquals(Arrays.asList("Marta", "08012", "600111222", Device.USUARIO, "4", "1001"), texts(profile));
		assertNotNull(((ImageView) profile.findViewById(R.id.foto_usuario)).getDrawable());
		CheckBox noti = (CheckBox) profile.findViewById(R.id.check_noti);
		assertTrue(noti.isChecked());

		// a photo from the gallery shows and goes with the next save; the box sets the choice
		Device.click(profile, R.id.img_selec);
		ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals("image/*", ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// Answers the request with RESULT_OK and a bitmap in the "data" extra; the next line
		// requires the ImageView to show that very bitmap.
		shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(photo, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.foto_usuario)).getDrawable()).getBitmap());
		noti.performClick();
		Device.type(profile, R.id.edit_telefono, "699000111");
		// Read before the save so the photo sent can be shown to be a new one.
		String oldPhoto = Device.row("usuarios", "usuarioid", Device.USUARIO).get("foto");
		StubServer.clearRequests();
		Device.click(profile, R.id.boton_grabar);
		// The save counts as finished once the user has been read back with lee_usuarios and the
		// progress dialog has closed.
		Device.idleUntil("the update read back", () -> StubServer.lastCall("lee_usuarios") != null && !dialogShowing());

		// known user: reg_usuarios declines, act_usuarios updates the row and keeps its registration date
		assertEquals(1, StubServer.calls("reg_usuarios").size());
		assertEquals(2, StubServer.table("usuarios").size());
		Map<String, String> sent = StubServer.lastCall("act_usuarios");
		assertEquals(Arrays.asList("699000111", "NO"), Arrays.asList(sent.get("telefono"), sent.get("notifi")));
		assertFalse(sent.get("foto").isEmpty() || sent.get("foto").equals(oldPhoto));
		Map<String, String> marta = Device.row("usuarios", "usuarioid", Device.USUARIO);
		// act_usuarios writes only the USER_KEYS fields, notifi and fechaactuali, so fechaalta
		// keeps its loaded "2014-05-10".
		assertEquals(Arrays.asList("699000111", "NO", sent.get("foto"), "2014-05-10"),
				Arrays.asList(marta.get("telefono"), marta.get("notifi"), marta.get("foto"), marta.get("fechaalta")));
		assertEquals(profile.getString(R.string.perfilenviado), ShadowToast.getTextOfLatestToast());
		assertFalse(noti.isChecked());
		Device.allHttps();
	}

	@Test
	public void aSaveKeepsTheNotificationChoiceAsLoaded() throws Exception {
		MainActivity main = Device.start();
		// The first opening is closed only so the stored row can be changed before the profile is
		// built again.
		drawer(main, 0, UsuarioActivity.class).finish();
		// The next load then fills the box unchecked, and the save must send that loaded NO rather
		// than a default.
		Device.row("usuarios", "usuarioid", Device.USUARIO).put("notifi", "NO");
		UsuarioActivity profile = drawer(main, 0, UsuarioActivity.class);
		assertFalse(((CheckBox) profile.findViewById(R.id.check_noti)).isChecked());
		Device.type(profile, R.id.edit_telefono, "699000111");
		StubServer.clearRequests();
		Device.click(profile, R.id.boton_grabar);
		Device.idleUntil("the update read back", () -> StubServer.lastCall("lee_usuarios") != null && !dialogShowing());
		assertEquals("NO", StubServer.lastCall("act_usuarios").get("notifi"));
	}

	@Test
	public void aNewUserRegistersFromAnEmptyFormAndMayThenComment() throws Exception {
		// An e-mail with no row in usuarios, so the profile starts empty and saving has to
		// register.
		Device.prepare("nuevo@example.com", Device.LATITUD, Device.LONGITUD);
		Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		// MainActivity is built from the intent IntroActivity started.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Device.nextStartedActivity()).setup().get();
		assertFalse(Controller.usuario_registrado);
		UsuarioActivity profile = drawer(main, 0, UsuarioActivity.class);
		assertEquals(Arrays.asList("", "", "", "", "", ""), texts(profile));
		assertTrue(((CheckBox) profile.findViewById(R.id.check_noti)).isChecked());

		// an empty field is refused with its warning
		Device.type(profile, R.id.edit_alias, "Nuria");
		Device.type(profile, R.id.edit_cpostal, "08001");
		Device.type(profile, R.id.edit_email, "nuevo@example.com");
		// Telefono is still empty, so the save stops at the necesario_datos alert and sends
		// nothing.
		Device.click(profile, R.id.boton_grabar);
		assertEquals(main.getString(R.string.necesario_datos), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(StubServer.lastCall("reg_usuarios"));

		Device.type(profile, R.id.edit_telefono, "600000000");
		Device.click(profile, R.id.boton_grabar);
		// saveUser gives a new row the highest stored auto plus one; an expected 1003 means the
		// highest already stored is 1002.
		Device.idleUntil("the new user read back", () -> "1003".equals(texts(profile).get(5)));
		// The registration succeeded, so no update followed it.
		assertNull(StubServer.lastCall("act_usuarios"));
		assertEquals(Arrays.asList("Nuria", "08001", "600000000", "nuevo@example.com", "0", "1003"), texts(profile));
		Map<String, String> nuria = Device.row("usuarios", "usuarioid", "nuevo@example.com");
		// saveUser starts a new user at notifi SI and keeps SI or NO as sent; the box was left
		// checked.
		assertEquals(Arrays.asList("nuevo@example.com", "SI"), Arrays.asList(nuria.get("usuarioid"), nuria.get("notifi")));
		assertEquals(main.getString(R.string.perfilenviado), ShadowToast.getTextOfLatestToast());
		// the comment form no longer asks to register
		assertTrue(Controller.usuario_registrado);
	}

	@Test
	public void aboutShowsTheServersTextsAndItsLink() throws Exception {
		AcercadeActivity about = drawer(Device.start(), 2, AcercadeActivity.class);
		Device.idleUntil("the about texts", () -> StubServer.lastCall("lee_acercade") != null && !dialogShowing());
		// acercade answers in the requested idioma, else in "es"; shown() keeps only visible
		// views, so four subtitles and five paragraphs appear.
		assertEquals(Arrays.asList("Quiénes somos", "Cómo funciona", "Cupones", "Contacto"), shown(about, "subtitulo"));
		assertEquals(Arrays.asList("Somos una guía de los comercios de tu barrio, con sus ofertas, cupones y opiniones.",
				"La aplicación ordena las tiendas y las promociones por distancia desde donde estás.",
				"Enseña el cupón en la tienda y el dependiente escribirá la clave para canjearlo.",
				"Las opiniones son de los usuarios registrados.", "info@shopserver.example"), shown(about, "parrafo"));

		// The link opens WebtiendaActivity with the address in param1, and the access is recorded
		// with funcion "web acerca de".
		Device.click(about, R.id.web_cat_shopping);
		Intent web = Device.started(WebtiendaActivity.class.getName());
		assertEquals("www.portal.example", web.getStringExtra("param1"));
		Device.idleUntil("the access", () -> StubServer.calledWith("reg_accesos_new", "funcion", "web acerca de"));
	}

	@Test
	public void aboutTurnedWhileLoadingLeavesNoDialogBehind() throws Exception {
		Device.prepare(Device.USUARIO, Device.LATITUD, Device.LONGITUD);
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTask work now waits in this executor until runAll, so the load is still pending
		// when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<AcercadeActivity> about = Robolectric.buildActivity(AcercadeActivity.class).setup();
		Dialog loading = ShadowProgressDialog.getLatestDialog();
		// Recreating while loading must dismiss the first instance's dialog.
		about.recreate();
		assertFalse(loading.isShowing());
		// Alternates main-looper idling with background work until no task is left, because each
		// pass may queue more.
		do shadowOf(Looper.getMainLooper()).idle();
		while (tasks.runAll() > 0);
		assertFalse(dialogShowing());
		assertEquals(4, shown(about.get(), "subtitulo").size());
	}

	@Test
	public void backTheBackArrowsAndHomeReturn() throws Exception {
		MainActivity main = Device.start();
		// Items 0 and 2 open the profile and about screens; each is closed once by Back and once
		// by its own on-screen button, whose id differs per screen.
		for (int item : new int[] { 0, 2 }) {
			Class<? extends Activity> screen = item == 0 ? UsuarioActivity.class : AcercadeActivity.class;
			Activity a = drawer(main, item, screen);
			Device.back(a);
			assertTrue(a.isFinishing());
			a = drawer(main, item, screen);
			Device.click(a, item == 0 ? R.id.boton_retro_usu : R.id.boton_retro);
			assertTrue(a.isFinishing());
		}
		assertEquals("tiendas", Controller.camino);
		UsuarioActivity profile = drawer(main, 0, UsuarioActivity.class);
		// the home item goes up to the main screen (Robolectric does not act out navigateUpTo)
		assertTrue(profile.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		// So only the declared parent is checked: NavUtils resolves it from the manifest, and it
		// must be MainActivity.
		assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(profile).getComponent().getClassName());
	}

	// ---- helpers ----

	/** Taps drawer item pos on the main screen and opens the screen it starts, its data loaded. */
	private static <T extends Activity> T drawer(MainActivity main, int pos, Class<T> screen) throws Exception {
		Device.tap((ListView) main.findViewById(R.id.left_drawer), pos);
		Intent started = Device.started(screen.getName());
		// Cleared after the tap and before the screen is built, so the checks that follow see only
		// the new screen's requests.
		StubServer.clearRequests();
		T a = Robolectric.buildActivity(screen, started).setup().get();
		// A load counts as done once the latest progress dialog no longer shows.
		Device.idleUntil("the screen's data", () -> !dialogShowing());
		return a;
	}

	private static boolean dialogShowing() {
		// A null latest dialog, before any was shown, counts as not showing.
		return ShadowProgressDialog.getLatestDialog() != null && ShadowProgressDialog.getLatestDialog().isShowing();
	}

	private static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		for (int id : FORM) out.add(Device.text(a, id));
		return out;
	}

	/** The texts of the visible views subtitulo1..10 or parrafo1..10. */
	private static List<String> shown(Activity a, String name) {
		List<String> out = new ArrayList<String>();
		for (int i = 1; i <= 10; i++) {
			// Each of name1 to name10 must exist in the layout because the view is used without a
			// null check; hidden ones are skipped.
			TextView v = (TextView) a.findViewById(a.getResources().getIdentifier(name + i, "id", a.getPackageName()));
			if (v.getVisibility() == View.VISIBLE) out.add(v.getText().toString());
		}
		return out;
	}
}
