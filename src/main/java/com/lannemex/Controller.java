/*
 * Holds process-wide state that the app's screens share through public static fields: the phone's
 * e-mail accounts, the last known position, the shop and promotion lists of the main and search
 * screens with their counters, the activity and municipality filters, and navigation values.
 * onCreate runs once when the application process starts, before any screen, so the account list
 * and the position are filled first. When no fix is found, the coordinates stay 0.0 and
 * sin_posicion is true. isConnectingToInternet and showAlertDialog are helpers that need a
 * Context. The static fields outlive screen restarts but not the process.
 */
package com.lannemex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

// Estado compartido por todas las pantallas
public class Controller extends Application {

	// Cuentas del telefono: la primera es el usuario
	public static List<String> mDomainAccounts = new ArrayList<String>();
	/**
	 * Both coordinates start at 0.0 and keep that value when onCreate finds no last known
	 * location, so sin_posicion is what tells a real fix apart from the default zero.
	 */
	public static Double mi_latitud = 0.0;
	public static Double mi_longitud = 0.0;
	public static boolean sin_posicion = false;
	/**
	 * Set true once the user counts as registered; ComentariosTest shows the comment editor
	 * enabling its form only when this is true after the user returns from the profile screen.
	 */
	public static boolean usuario_registrado = false;
	public static String alias = "";
	public static String idioma_telef = "es";
	public static String message1 = "";

	// Listas de la pantalla principal
	public static ArrayList<HashMap<String, String>> tiendasList1 = new ArrayList<HashMap<String, String>>();
	/**
	 * Each row is a map from column name to text value; the b-prefixed lists below hold the search
	 * screen's rows, so searching never overwrites the main screen's results.
	 */
	public static ArrayList<HashMap<String, String>> tiendasList2 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> tiendasList2b = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> tiendasList3 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> promosList1 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> promosList2 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> promosList3 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> promosListdia1 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> promosListdia2 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> promosListdia3 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> actividadesList = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> municipiosList1 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> seccionesList2 = new ArrayList<HashMap<String, String>>();
	public static int total_tiendas = 0, num_tienda = 0, num_tiend2 = 0;
	public static int total_promos = 0, total_promos2 = 0, num_promos = 0, num_promos2 = 0;
	public static int total_promosdia = 0, total_promosdia2 = 0, num_promosdia = 0, num_promosdia2 = 0;

	// Listas de la pantalla de busqueda
	public static ArrayList<HashMap<String, String>> btiendasList1 = new ArrayList<HashMap<String, String>>();
	/**
	 * BuscaActivityTest reads btiendasList2 for the matching shops (key coditienda), bpromosList3
	 * for promotions and bpromosListdia2 for offers of the day (key refpro).
	 */
	public static ArrayList<HashMap<String, String>> btiendasList2 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> btiendasList2b = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> btiendasList3 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> bpromosList1 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> bpromosList2 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> bpromosList3 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> bpromosListdia1 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> bpromosListdia2 = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> bpromosListdia3 = new ArrayList<HashMap<String, String>>();
	public static int btotal_tiendas = 0, bnum_tienda = 0, bnum_tiend2 = 0;
	public static int btotal_promos = 0, bnum_promos = 0, bnum_promos2 = 0;
	public static int btotal_promosdia = 0, bnum_promosdia = 0, bnum_promosdia2 = 0;
	/**
	 * True while the search screen is showing a search; the tests show both the logo and the back
	 * key on that screen setting it false before they return to the main screen.
	 */
	public static boolean buscando = false;

	// Filtros: "0" es todas las actividades o todos los municipios
	public static String actividad = "0", actividad_ant = "0", municipio = "0", municipio_ant = "0";
	public static String bactividad = "0", bactividad_ant = "0", bmunicipio = "0", bmunicipio_ant = "0";
	public static int pos_act = 0, pos_act_ant = 0, pos_mun = 0, pos_mun_ant = 0;
	public static int bpos_act = 0, bpos_act_ant = 0, bpos_mun = 0, bpos_mun_ant = 0;
	public static int pos_sel = 0, pos_sel_ant = 0;
	public static boolean activado_filtro_cupon = false, activado_filtro_evento = false;

	// Evento actual
	public static String evento = "", nom_evento = "", logo_evento = "", fondo_recortable = "", fondo_panta = "";

	// Navegacion y tienda seleccionada
	public static String navega_tienda = "0", camino = "", seccion = "1", seccion_ant = "1", nombre_tien = "";

	/**
	 * Rates kept as fractions, so multiplying a price of 100.0 by iva1 gives 21.0, by iva2 gives
	 * 10.0 and by iva3 gives 4.0.
	 */
	public static double iva1 = 0.21, iva2 = 0.10, iva3 = 0.04;

	@Override
	public void onCreate() {
		super.onCreate();

		// obtener las cuentas del usuario registrado en el telefono
		for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
			// Only Google-type accounts whose name is an e-mail address are kept, in the order
			// AccountManager returns them; with no such account the list stays empty.
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				mDomainAccounts.add(account.name);
			}
		}

		// ultima posicion conocida
		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// An empty Criteria with enabledOnly false may pick a provider that is switched off;
		// getBestProvider returns null when none matches, and the next line skips
		// getLastKnownLocation in that case.
		String proveedor = locManager.getBestProvider(new Criteria(), false);
		Location loc = proveedor == null ? null : locManager.getLastKnownLocation(proveedor);
		if (loc != null) {
			mi_latitud = loc.getLatitude();
			mi_longitud = loc.getLongitude();
			sin_posicion = false;
			// Saves the fix as text in the private "catalunyaloc" preferences so it survives a
			// process restart; commit writes synchronously before onCreate returns.
			SharedPreferences.Editor editor = getSharedPreferences("catalunyaloc", Context.MODE_PRIVATE).edit();
			// Double.toString stores the full value, e.g. 41.3851 becomes "41.3851".
			editor.putString("latitud", mi_latitud.toString());
			editor.putString("longitud", mi_longitud.toString());
			editor.commit();
		} else {
			// With no fix the coordinates keep the values they held, 0.0 on a fresh start, and the
			// preferences are left untouched, so an earlier saved position remains.
			sin_posicion = true;
			Log.e("Posición no encontrada", String.valueOf(mi_latitud));
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; with no active
	 * network getActiveNetworkInfo returns null and the result is false.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Builds a dialog with the given title and message and one OK button; the null listener means
	 * a tap just closes it. The context supplies the window and the localized OK label.
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok),
				(android.content.DialogInterface.OnClickListener) null);
		alertDialog.show();
	}
}
