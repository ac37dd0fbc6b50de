/*
 * Drives the main screen: a three-page swipe view that lists nearby promotions, nearby stores and
 * promotions of the day, each page backed by a list held in static fields of Controller. Picking
 * an activity or municipality in the spinners, or toggling the coupon or event filter, clears
 * those lists and starts LoadAllTiendas. Its background tasks then chain one into the next: fetch
 * store codes, then store details ten at a time, then promotion codes and the first ten details
 * for both promo lists, and finally restart the activity so the pages are rebuilt from the
 * refilled lists. Scrolling a list to its end fetches that list's next ten rows, and Controller
 * counters record how far each list has been requested. Tapping a row notes which page it came
 * from, then opens a video or web page for the promotion, or loads the store's sections and
 * details and opens the store screen, or, for a nearby promotion under the coupon filter, checks
 * the user's coupon and opens the coupon screen.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class registers itself as the first spinner's item-selected listener, but onCreate then
 * replaces that with anonymous listeners on both spinners, so its own onItemSelected and
 * onNothingSelected receive no spinner events.
 */
@SuppressLint({ "CutPasteId", "NewApi" })
public class MainActivity extends ActionBarActivity implements
		AdapterView.OnItemSelectedListener {

	private static final String KEY_POSITION = "position";
	static final String TAG = "Proximity_pager";
	Controller aController;
	// One parser instance is shared by every background task below; each builds its own parameter
	// list and passes it to makeHttpRequest together with the endpoint chosen for that step.
	JSONParser jParser = new JSONParser();
	// Keys of the JSON responses; every request checks the integer under "success" and reads the
	// payload only when it equals 1.
	private String TAG_SUCCESS = "success";
	private String TAG_TIENDAS = "tiendas";
	private String TAG_NOMBRE = "nombre";
	private String TAG_PROVINCIA = "provincia";
	private String TAG_POBLACION = "poblacion";
	private String TAG_TELEFONO = "telefono";
	private String TAG_DIRECCION = "direccion";
	private String TAG_WEB = "web";
	private String TAG_FACEBOOK = "facebook";
	private String TAG_EMAIL = "email";
	private String TAG_PARRAFO = "parrafo";
	private String TAG_LATITUD = "latitud";
	private String TAG_LONGITUD = "longitud";
	private String TAG_FOTOTIENDA = "fototienda";
	private String TAG_FOTOTIEND2 = "fototiend2";
	private String TAG_DISTANCIA = "distancia";
	private String TAG_CODITIENDA = "coditienda";
	// Keys for the store rating and the discount and coupon fields that store rows carry through
	// to the store and coupon screens.
	private static final String TAG_VALOR = "valor";
	private static final String TAG_COMENTA = "comenta";
	private static final String TAG_DTO = "dto";
	// Filled by LoadTiendaPromo from the last store it reads and read later by leer_cupon when it
	// builds the coupon screen's bundle, so LoadTiendaPromo has to finish before leer_cupon
	// starts.
	public static String dto, cupon, ini_dto, fin_dto, serie_cupon, resta_cupon;
	// Rating text and comment count of the store read by LoadTiendaPromo; its UI-thread step turns
	// valor_str into the 0 to 50 score sent to the store screen.
	public static String valor_str, comenta;
	private static final String TAG_CUPON = "cupon";
	private static final String TAG_CUPONES = "cupones";
	private static final String TAG_SERIE_CUPON = "serie_cupon";
	private static final String TAG_INI_DTO = "ini_dto";
	private static final String TAG_FIN_DTO = "fin_dto";
	private static final String TAG_FOTOCUPON = "fotocupon";
	private static final String TAG_FONDOCUPON = "fondocupon";
	private static final String TAG_TEXTOCUPON = "textocupon";
	private static final String TAG_KEY = "key";
	private static final String TAG_RESTA_CUPON = "resta_cupon";
	private static final String TAG_EVENTO = "evento";
	// Coupon artwork, text, key and event of the store read by LoadTiendaPromo, handed to
	// CuponActivity by leer_cupon.
	public static String fotocupon, fondocupon, textocupon, key, evento;
	// Scratch list LoadTiendaPromo rebuilds on each run, holding one distance and JSON position
	// pair per returned store.
	private static ArrayList<HashMap<String, String>> tienda_abierta;
	// Reassigned each time the pager builds a page; it is taken from the container's context.
	private static LayoutInflater inflater = null;
	private static String nomtien_selec = "";

	// ProgressDialog para acciones conexion BBDD
	private ProgressDialog pDialog;
	private MyProgressDialog nDialog;

	// Reference of the promotion row being parsed; LoadAllPromos2 and LoadAllPromosdia2 overwrite
	// it for every row and store it in the map they keep.
	private static String leo_refpro = "";
	// nombre_tienda is set by LoadTiendaPromo and becomes the store name shown on the coupon
	// screen.
	public static String nombre_tienda, email, name;
	// Starts as "es" and is replaced in onCreate by the device language code; every detail request
	// sends it as the idioma parameter.
	public static String idioma_telef = "es";
	// Action label recorded by grabar_acceso ("youtube", "web_prod" or "cupon"); it must be set
	// before that task starts, because the task reads it in the background, and it is cleared
	// again once the task ends.
	private static String funcion = "";
	// Store code that grabar_acceso records with the access; set next to funcion just before each
	// grabar_acceso run.
	private static String coditien_selec = "";

	// Labels of the side drawer, read from the string array resource; their positions decide which
	// screen DrawerItemClickListener opens.
	private String[] drawerListViewItems;
	private ListView drawerListView;
	private DrawerLayout cajon;
	private ActionBarDrawerToggle toggle;
	// Reassigned by each page as the pager builds it, so afterwards it refers to the title of
	// whichever page was built last.
	protected TextView titulo_lista;
	protected TextView texto_filtrar_eventos;
	protected ImageView selec_cupon;
	protected ImageView selec_evento;
	protected ImageView logo_evento;
	private ProgressBar bar;
	protected ImageView flecha_derecha;
	protected ImageView flecha_izquierda;
	private ImageView boton_menu;
	private ImageView logo_ini;
	private ImageView boton_lupa;

	/** Variable para leer todas las tiendas */
	private String url_all_tiendas = "https://www.shopserver.example/bbdd_app/lee_all_tiendas_cata.php";
	/** Variable para leer todas las promos */
	private String url_all_promos = "https://www.shopserver.example/bbdd_app/lee_all_promos_cata.php";
	/** Variable para mostrar 10 mas tiendas por orden de distancia */
	private String url_dieztiendas = "https://www.shopserver.example/bbdd_app/lee_diez_tiendas_new.php";
	/** Variable para mostrar 10 mas productos por orden de distancia */
	private String url_diezpromos = "https://www.shopserver.example/bbdd_app/lee_diez_promos_new.php";
	/** Variable para mostrar las secciones de la tienda escogida */
	private String url_secciones_tienda = "https://www.shopserver.example/bbdd_app/lee_secciones_tienda_new.php";
	/** Variable para mostrar las tiendas (seleccion) */
	private String url_lee_tiendas_sel = "https://www.shopserver.example/bbdd_app/lee_tiendas_sel_cata.php";
	/** Variable para mostrar las tiendas (municipio) */
	private String url_lee_tiendas_mun = "https://www.shopserver.example/bbdd_app/lee_tiendas_mun.php";
	/** Variable para mostrar las tiendas (seleccion+municipio) */
	private String url_lee_tiendas_sel_mun = "https://www.shopserver.example/bbdd_app/lee_tiendas_sel_mun.php";
	/** Variable para mostrar promos (seleccion) */
	private String url_lee_promos_sel = "https://www.shopserver.example/bbdd_app/lee_promos_sel_cata.php";
	/** Variable para mostrar promos (municipio) */
	private String url_lee_promos_mun = "https://www.shopserver.example/bbdd_app/lee_promos_mun.php";
	/** Variable para mostrar promos (seleccion+municipio) */
	private String url_lee_promos_sel_mun = "https://www.shopserver.example/bbdd_app/lee_promos_sel_mun.php";
	/** Variable para mostrar promos del dia (por usuario) */
	private String url_promos_del_dia = "https://www.shopserver.example/bbdd_app/lee_promos_del_dia_cata_new.php";
	/** Variable para mostrar promos del dia (seleccion) */
	private String url_promos_del_dia_sel = "https://www.shopserver.example/bbdd_app/lee_promos_dia_sel_cata.php";
	/** Variable para mostrar promos del dia (municipio) */
	private String url_promos_del_dia_mun = "https://www.shopserver.example/bbdd_app/lee_promos_dia_mun.php";
	/** Variable para mostrar promos del dia (seleccion+municipio) */
	private String url_promos_del_dia_sel_mun = "https://www.shopserver.example/bbdd_app/lee_promos_dia_sel_mun.php";
	/** Variable para registrar los accesos */
	private String url_graba_acceso = "https://www.shopserver.example/bbdd_app/reg_accesos_new.php";
	/** Variable para leer los cupones */
	private String url_leer_cupon = "https://www.shopserver.example/bbdd_app/lee_cupon.php";

	/** TAG de archivo JSON */
	private static final String TAG_NOMACTIVIDAD = "nomactividad";
	// Keys for the activity and municipality lists that feed the spinners and for the fields of
	// store and promotion rows.
	private static final String TAG_ACTIVIDAD = "actividad";
	private static final String TAG_NOMMUNICIPIO = "nommunicipio";
	private static final String TAG_MUNICIPIO = "municipio";
	private static final String TAG_NOMTIENDA = "nomtienda";
	private static final String TAG_TIENDACADENA = "tiendacadena";
	private static final String TAG_WEBPROD = "webprod";

	// Keys of promotion detail rows; these are the keys the promo list adapters and the click
	// handlers read back from each row map.
	private static final String TAG_FOTOOFER = "fotoofer";
	private static final String TAG_OFERTA = "oferta";
	private static final String TAG_UNIVENTA = "univenta";
	private static final String TAG_REFPRO = "refpro";
	private static final String TAG_TEXTOFERTA = "textoferta";
	private static final String TAG_PRECIONETO = "precioneto";
	private static final String TAG_INI_OFER = "ini_ofer";
	private static final String TAG_FIN_OFER = "fin_ofer";
	private static final String TAG_DESCRIP = "descrip";

	private static final String TAG_USU_PREMIO = "usu_premio";

	private static final String TAG_PRODUCTOS = "productos";

	// Most recent arrays parsed from responses; tiendas and productos are shared and overwritten
	// by whichever task parses next, so each task reads them only inside its own doInBackground.
	JSONArray jsonactividades = null;
	JSONArray jsonsecciones = null;
	JSONArray tiendas = null;
	JSONArray productos = null;
	JSONArray tiposiva = null;
	JSONArray jsoncupones = null;

	// tienda_abrir is the store code of the row last tapped and is read by the section, store and
	// coupon tasks; promosel is the tapped promotion's reference, sent to the store screen as
	// param13.
	private String promosel = "", tienda_abrir = "";

	// Keys of the section rows returned for a store and stored in Controller.seccionesList2.
	private String TAG_SECCION = "seccion";
	private String TAG_SECCIONES = "secciones";
	private String TAG_NOMSECCION = "nomseccion";

	// The pager's adapter; the loading tasks call notifyDataSetChanged on it, but getItemPosition
	// keeps existing pages, so list contents refresh through invalidateViews on the list views.
	MyPagerAdapter adapter;
	private ViewPager pager = null;
	// Row map reused by LoadnextPromos; it gets a fresh HashMap for each parsed promotion before
	// being added to that task's rows.
	HashMap<String, String> map3 = new HashMap<String, String>();

	// Builds the whole screen from state already held in Controller: language, drawer, action bar,
	// filter buttons, the three-page pager and the two spinners. It does not load data itself;
	// loading starts only from the filter buttons or a spinner change, and the load chain later
	// restarts this activity so onCreate runs again over the refilled lists.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses a fade for the entry transition, which also applies when the load chain ends by
		// finishing and restarting this activity.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.activity_main);

		// Idioma del terminal
		Locale idioma = getResources().getConfiguration().locale;
		// Only the language part is kept, so a locale of Spanish as used in Spain gives "es".
		idioma_telef = idioma.getLanguage();
		// Copied into Controller so other screens read the same language code.
		Controller.idioma_telef = idioma_telef;
		Log.i("Idioma del telefono:", "" + idioma_telef + " " + idioma);

		// NAVIGATION DRAWER
		/*
		 * GET list items from strings.xml
		 */
		drawerListViewItems = getResources().getStringArray(R.array.items);

		/*
		 * GET ListView from activity_main.xml
		 */
		drawerListView = (ListView) findViewById(R.id.left_drawer);

		/*
		 * ArrayAdapter Initilization to connect Data Source and Adapter with
		 * content of strings.xml
		 */
		drawerListView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.drawer_listview_item, drawerListViewItems));

		/*
		 * GET DrawerLayout from activity_main.xml
		 */
		cajon = (DrawerLayout) findViewById(R.id.drawer_layout);

		/*
		 * Initilization for ActionBarDrawerToggle to Communicate with Drawer
		 * Listener and ActionBar
		 */
		toggle = new ActionBarDrawerToggle(this, // Activity
				cajon, // DrawerLayout
				R.string.drawer_open, // a String resource to describe the left
										// drawer "open" operation for
										// accessibility
				R.string.drawer_close // a String resource to describe the left
										// drawer "close" operation for
										// accessibility
		);

		/*
		 * Set Action Bar Drawer Toggle Listener for Listen Open and Close
		 * Listener of Drawer
		 */
		cajon.setDrawerListener(toggle);
		cajon.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		/**
		 * Add Listener to ListView
		 */
		drawerListView.setOnItemClickListener(new DrawerItemClickListener());

		// Shows the app icon and title; home-as-up plus the drawer toggle make the home button
		// open and close the drawer, handled first in onOptionsItemSelected.
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		getSupportActionBar().setIcon(R.drawable.icono_proximity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		filtro_cupon = (Button) findViewById(R.id.filtro_cupon);
		filtro_evento = (Button) findViewById(R.id.filtro_evento);
		logo_evento = (ImageView) findViewById(R.id.filtra_evento);
		selec_evento = (ImageView) findViewById(R.id.selec_evento);
		selec_cupon = (ImageView) findViewById(R.id.selec_cupon);
		texto_filtrar_eventos = (TextView) findViewById(R.id.text_filtrar_eventos);
		bar = (ProgressBar) findViewById(R.id.progressBar2);

		flecha_derecha = (ImageView) findViewById(R.id.flecha_derecha);
		flecha_izquierda = (ImageView) findViewById(R.id.flecha_izquierda);

		// Kept so the exit dialog in onKeyDown is built on this activity.
		this.context = this;

		adapter = new MyPagerAdapter();
		pager = (ViewPager) findViewById(R.id.myfivepanelpager);

		// With a limit of one page on each side and page 1 current, all three pages are built and
		// kept alive, so every list view field is set once the pager lays out.
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(adapter);
		// Starts on the store list; the filter checks below move to the nearby-promotion page
		// instead when a filter is on.
		pager.setCurrentItem(1);

		// The event controls appear only when Controller holds an event; then the label shows the
		// event's name and its logo is decoded.
		if (Controller.evento == "") {
			filtro_evento.setVisibility(View.INVISIBLE);
			logo_evento.setVisibility(View.INVISIBLE);
			texto_filtrar_eventos.setVisibility(View.INVISIBLE);
		} else {
			filtro_evento.setVisibility(View.VISIBLE);
			logo_evento.setVisibility(View.VISIBLE);
			texto_filtrar_eventos.setVisibility(View.VISIBLE);
			texto_filtrar_eventos.setText(getString(R.string.filtrar) + " "
					+ Controller.nom_evento);
			// Controller.logo_evento holds Base64 text; the decoded bytes go straight to
			// BitmapFactory as image data.
			byte[] gzipBuff = Base64.decode(Controller.logo_evento, Base64.DEFAULT);
			InputStream myInputStream = new ByteArrayInputStream(gzipBuff, 0,
					gzipBuff.length);
			// decodeStream returns null when the bytes are not a supported image, and
			// setImageBitmap(null) then leaves the logo empty.
			Bitmap imagebitmap = BitmapFactory.decodeStream(myInputStream);
			logo_evento.setImageBitmap(imagebitmap);
		}

		// El sistema esta filtrando por descuentos
		if (Controller.activado_filtro_cupon) {
			// A highlighted background marks the active coupon filter, and the pager opens on the
			// nearby-promotion page, where filtered results matter first.
			selec_cupon.setBackgroundResource(R.drawable.barra_transparente);
			pager.setCurrentItem(0);
		} else {
			selec_cupon.setBackgroundResource(R.drawable.boton_transparente);
		}

		// Same for the event filter; when neither filter is on, both buttons keep the plain
		// background.
		if (Controller.activado_filtro_evento) {
			selec_evento.setBackgroundResource(R.drawable.barra_transparente);
			pager.setCurrentItem(0);
		} else {
			selec_evento.setBackgroundResource(R.drawable.boton_transparente);
		}

		// The left arrow has a click listener with an empty body, so tapping it does nothing; the
		// arrows only show which direction has more pages.
		flecha_izquierda.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// Toggles the coupon filter and reloads everything. Both branches reset the same counters
		// and lists because LoadAllTiendas and its chain append to these lists and page through
		// them from index 0.
		filtro_cupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("TOCADO BOTON FILTRO", "i");
				Log.e("TOCADO BOTON FILTRO", "e");
				// estamos filtrando por cupones => la tecla se pulsa para salir
				// del filtro de promos
				if (Controller.activado_filtro_cupon) {
					// Turning the coupon filter off leaves the event filter as it is.
					Controller.activado_filtro_cupon = false;
					// Counters of how far each list has been requested; they must restart at 0 so
					// the first page of ten is read from the start of the new lists.
					Controller.num_tienda = 0;
					Controller.num_tiend2 = 0;
					Controller.num_promos = 0;
					Controller.num_promos2 = 0;
					Controller.num_promosdia = 0;
					Controller.num_promosdia2 = 0;
					// New list objects rather than clear(), so any list a saved reference still
					// points to (for example the search snapshot in onOptionsItemSelected) keeps
					// its old rows.
					Controller.tiendasList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las tiendas cercanas
					Controller.tiendasList2 = new ArrayList<HashMap<String, String>>();// Almacena las tiendas cercanas que se muestran
					Controller.tiendasList2b = new ArrayList<HashMap<String, String>>();
					Controller.tiendasList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones cercanas
					Controller.promosList2 = new ArrayList<HashMap<String, String>>();
					Controller.promosList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosListdia1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones del dia
					Controller.promosListdia2 = new ArrayList<HashMap<String, String>>();// Almacena las promos del dia que se muestran
					Controller.promosListdia3 = new ArrayList<HashMap<String, String>>();

					// Starts the load chain that ends by restarting the activity with the rebuilt
					// lists.
					new LoadAllTiendas().execute();

				}
				else {
					// estamos NO filtrando por cupones => la tecla se pulsa
					// para filtrar con cupones

					Controller.activado_filtro_cupon = true;
					// The two filters exclude each other: turning the coupon filter on turns the
					// event filter off.
					Controller.activado_filtro_evento = false;
					Controller.num_tienda = 0;
					Controller.num_tiend2 = 0;
					Controller.num_promos = 0;
					Controller.num_promos2 = 0;
					Controller.num_promosdia = 0;
					Controller.num_promosdia2 = 0;
					Controller.tiendasList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las tiendas cercanas
					Controller.tiendasList2 = new ArrayList<HashMap<String, String>>();// Almacena las tiendas cercanas que se muestran
					Controller.tiendasList2b = new ArrayList<HashMap<String, String>>();
					Controller.tiendasList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones cercanas
					Controller.promosList2 = new ArrayList<HashMap<String, String>>();
					Controller.promosList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosListdia1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones del dia
					Controller.promosListdia2 = new ArrayList<HashMap<String, String>>();// Almacena las promos del dia que se muestran
					Controller.promosListdia3 = new ArrayList<HashMap<String, String>>();

					new LoadAllTiendas().execute();
				}
			}

		});

		// Toggles the event filter in the same way; turning it on also turns the coupon filter
		// off, and both branches reload from empty lists.
		filtro_evento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("TOCADO BOTON EVENTO", "i");
				Log.e("TOCADO BOTON EVENTO", "e");
				// estamos filtrando por evento => la tecla se pulsa para salir
				// del filtro
				if (Controller.activado_filtro_evento) {
					Controller.activado_filtro_evento = false;
					Controller.num_tienda = 0;
					Controller.num_tiend2 = 0;
					Controller.num_promos = 0;
					Controller.num_promos2 = 0;
					Controller.num_promosdia = 0;
					Controller.num_promosdia2 = 0;
					Controller.tiendasList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las tiendas cercanas
					Controller.tiendasList2 = new ArrayList<HashMap<String, String>>();// Almacena las tiendas cercanas que se muestran
					Controller.tiendasList2b = new ArrayList<HashMap<String, String>>();
					Controller.tiendasList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones cercanas
					Controller.promosList2 = new ArrayList<HashMap<String, String>>();
					Controller.promosList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosListdia1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones del dia
					Controller.promosListdia2 = new ArrayList<HashMap<String, String>>();// Almacena las promos del dia que se muestran
					Controller.promosListdia3 = new ArrayList<HashMap<String, String>>();

					new LoadAllTiendas().execute();

				}
				else {
					// estamos NO filtrando por evento => la tecla se pulsa
					// para filtrar por evento

					Controller.activado_filtro_evento = true;
					Controller.activado_filtro_cupon = false;
					Controller.num_tienda = 0;
					Controller.num_tiend2 = 0;
					Controller.num_promos = 0;
					Controller.num_promos2 = 0;
					Controller.num_promosdia = 0;
					Controller.num_promosdia2 = 0;
					Controller.tiendasList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las tiendas cercanas
					Controller.tiendasList2 = new ArrayList<HashMap<String, String>>();// Almacena las tiendas cercanas que se muestran
					Controller.tiendasList2b = new ArrayList<HashMap<String, String>>();
					Controller.tiendasList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones cercanas
					Controller.promosList2 = new ArrayList<HashMap<String, String>>();
					Controller.promosList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosListdia1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones del dia
					Controller.promosListdia2 = new ArrayList<HashMap<String, String>>();// Almacena las promos del dia que se muestran
					Controller.promosListdia3 = new ArrayList<HashMap<String, String>>();

					new LoadAllTiendas().execute();
				}
			}

		});

		// Only the selected page matters: it drives which arrows are visible; the other two
		// callbacks just log.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					Log.i(TAG, "Pagino en caso 0");
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					Log.i(TAG, "Pagino en caso 1");
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					Log.i(TAG, "Pagino en caso 2");
					break;
				}

			}

			@Override
			public void onPageSelected(int position) {

				// Arrows show where more pages lie: on page 0 only the right arrow, on page 2 only
				// the left, on page 1 both.
				switch (position) {
				case 0:
					flecha_derecha.setVisibility(View.VISIBLE);
					flecha_izquierda.setVisibility(View.INVISIBLE);

					break;
				case 1:
					flecha_derecha.setVisibility(View.VISIBLE);
					flecha_izquierda.setVisibility(View.VISIBLE);

					break;
				case 2:
					flecha_derecha.setVisibility(View.INVISIBLE);
					flecha_izquierda.setVisibility(View.VISIBLE);

					break;
				}
			}

		});

		// SPINNER

		spinner1 = (Spinner) findViewById(R.id.desplega_tipo);
		// This listener is replaced a few lines below by an anonymous one, so the activity's own
		// onItemSelected never gets this spinner's events.
		spinner1.setOnItemSelectedListener(this);
		ArrayList<String> items2 = new ArrayList<String>();
		String nombre_act = "";
		int i = 0;
		// The spinner shows one entry per row of Controller.actividadesList, in list order, so
		// spinner position and list index match; the selection handler depends on that to look up
		// the activity code.
		int hasta = Controller.actividadesList.size();

		for (i = 0; i < hasta; i++) {
			HashMap<String, String> map2 = Controller.actividadesList.get(i);
			nombre_act = map2.get(TAG_NOMACTIVIDAD);

			items2.add(nombre_act);

		}

		// Built from the names collected above; calling notifyDataSetChanged before the adapter is
		// attached reaches no observers.
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
				R.layout.spinner_activi, items2);
		aa.notifyDataSetChanged();
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner1.setAdapter(aa);
		// Restores the previous choice so that after the load chain restarts the activity the
		// spinner shows the same activity.
		spinner1.setSelection(Controller.pos_act);

		spinner2 = (Spinner) findViewById(R.id.desplega_muni);
		spinner2.setOnItemSelectedListener(this);

		ArrayList<String> items3 = new ArrayList<String>();
		String nombre_act2 = "";
		int desde = 0;
		hasta = Controller.municipiosList1.size();

		for (i = desde; i < hasta; i++) {
			// This local map3 hides the field of the same name; it only holds the municipality row
			// being read.
			HashMap<String, String> map3 = Controller.municipiosList1.get(i);
			nombre_act2 = map3.get(TAG_NOMMUNICIPIO);

			items3.add(nombre_act2);

		}

		ArrayAdapter<String> aa2 = new ArrayAdapter<String>(this,
				R.layout.spinner_munici, items3);
		aa2.notifyDataSetChanged();
		aa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner2.setAdapter(aa2);
		// Restores the previous municipality in the same way, by its position in
		// Controller.municipiosList1.
		spinner2.setSelection(Controller.pos_mun);

		// Turns the picked position into an activity code and reloads only when the position
		// differs from the one last loaded.
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes Controller.actividadesList directly, which works because
				// the spinner entries were built from that list in the same order.
				HashMap<String, String> map2 = Controller.actividadesList.get(position);
				String activi = map2.get(TAG_ACTIVIDAD);
				Controller.actividad = activi;
				Controller.pos_act = position;

				// The spinner reports its initial selection through onItemSelected once laid out,
				// and after each restart that repeats the saved position; comparing with
				// pos_act_ant keeps such a report from starting another reload and restart.
				// Example: pos_act_ant 2, user picks 3, reload runs and pos_act_ant becomes 3;
				// after the restart the spinner reports 3 again and nothing happens.
				if (Controller.pos_act_ant != Controller.pos_act) {
					Controller.actividad_ant = Controller.actividad;
					Controller.pos_act_ant = Controller.pos_act;

					Controller.num_tienda = 0;
					Controller.num_tiend2 = 0;
					Controller.num_promos = 0;
					Controller.num_promos2 = 0;
					Controller.num_promosdia = 0;
					Controller.num_promosdia2 = 0;
					Controller.tiendasList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las tiendas cercanas
					Controller.tiendasList2 = new ArrayList<HashMap<String, String>>();// Almacena las tiendas cercanas que se muestran
					Controller.tiendasList2b = new ArrayList<HashMap<String, String>>();
					Controller.tiendasList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones cercanas
					Controller.promosList2 = new ArrayList<HashMap<String, String>>();
					Controller.promosList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosListdia1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones del dia
					Controller.promosListdia2 = new ArrayList<HashMap<String, String>>();// Almacena las promos del dia que se muestran
					Controller.promosListdia3 = new ArrayList<HashMap<String, String>>();

					new LoadAllTiendas().execute();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Same scheme for municipalities: the position indexes Controller.municipiosList1, the
		// code goes to Controller.municipio, and a reload runs only when the position changed.
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> map3 = Controller.municipiosList1.get(position);
				String municipi = map3.get(TAG_MUNICIPIO);
				Controller.municipio = municipi;
				Controller.pos_mun = position;
				Log.i("El municipio del desplegable: ", position + " "
						+ Controller.municipio);

				// Guard against the initial selection report after a restart, as for the activity
				// spinner; pos_mun_ant is updated before reloading so the repeat report is
				// ignored.
				if (Controller.pos_mun_ant != Controller.pos_mun) {
					Controller.municipio_ant = Controller.municipio;
					Controller.pos_mun_ant = Controller.pos_mun;
					Controller.num_tienda = 0;
					Controller.num_tiend2 = 0;
					Controller.num_promos = 0;
					Controller.num_promos2 = 0;
					Controller.num_promosdia = 0;
					Controller.num_promosdia2 = 0;
					Controller.tiendasList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las tiendas cercanas
					Controller.tiendasList2 = new ArrayList<HashMap<String, String>>();// Almacena las tiendas cercanas que se muestran
					Controller.tiendasList2b = new ArrayList<HashMap<String, String>>();
					Controller.tiendasList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosList1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones cercanas
					Controller.promosList2 = new ArrayList<HashMap<String, String>>();
					Controller.promosList3 = new ArrayList<HashMap<String, String>>();
					Controller.promosListdia1 = new ArrayList<HashMap<String, String>>();// Almacena todas las promociones del dia
					Controller.promosListdia2 = new ArrayList<HashMap<String, String>>();// Almacena las promos del dia que se muestran
					Controller.promosListdia3 = new ArrayList<HashMap<String, String>>();

					new LoadAllTiendas().execute();

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	// Syncs the drawer toggle icon with the drawer state after the framework restores saved state.
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		toggle.syncState();
	}

	// Passes configuration changes to the toggle so its icon follows the new configuration.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		toggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Click Listener Delegator for the Drawer ListView
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		/**
		 * Positions follow the drawer labels: 0 user screen, 1 comments screen, 2 about screen, 3
		 * closes this activity.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			switch (position) {
			case 0:
				Intent intent = new Intent().setClass(MainActivity.this,
						UsuarioActivity.class);
				startActivity(intent);

				break;
			case 1:
				Intent intent2 = new Intent().setClass(MainActivity.this,
						ComenusuActivity.class);
				startActivity(intent2);
				break;
			case 2:
				Intent intent3 = new Intent().setClass(MainActivity.this,
						AcercadeActivity.class);
				startActivity(intent3);
				break;

			// Closes the drawer and then finishes the activity; the drawer is closed once more
			// after the switch, as for every position.
			case 3:
				cajon.closeDrawer(drawerListView);
				finish();
				break;

			}
			// Runs for every position so the drawer is not left open when returning from the
			// opened screen.
			cajon.closeDrawer(drawerListView);

		}
	}

	/**
	 * Dividing a page to show View one Middle view at a time
	 */

	private class MyPagerAdapter extends PagerAdapter {

		public Fragment getItem(int position) {
			return null;
		}

		/**
		 * The pager has exactly three pages: nearby promotions, stores and promotions of the day.
		 */
		@Override
		public int getCount() {
			return 3;
		}

		void setDataSetObserver(DataSetObserver observer) {
			mObserver = observer;
		}

		private DataSetObserver mObserver;

		/**
		 * POSITION_UNCHANGED tells the pager to keep every existing page when notifyDataSetChanged
		 * is called, so pages are not rebuilt; new rows appear because the list adapters share the
		 * Controller lists that the tasks fill.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_UNCHANGED;
		}

		public void getItem() {
		}

		/**
		 * Inflates the same layout for each of the three pages and wires it to a different
		 * Controller list, scroll loader and click handler. Each page's list view is stored in a
		 * static field so the paging tasks can refresh it later.
		 */
		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The inflater comes from the pager's context; it is stored in the static field each
			// time a page is built.
			inflater = (LayoutInflater) container.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View page = null;

			switch (position) {
			case 0:
				Log.i(TAG, "Entro en caso 0");

				// Inflated without a parent, then added to the pager below with addView.
				RelativeLayout page1 = (RelativeLayout) inflater.inflate(
						R.layout.activity_empresas, null);
				titulo_lista = (TextView) page1.findViewById(R.id.titulo_lista);
				titulo_lista.setText(getString(R.string.lis1_completo));
				String customFont = "Lato-Regular.ttf";
				// The title font is loaded from the app assets for every page built.
				Typeface typeface = Typeface.createFromAsset(
						MainActivity.this.getAssets(), customFont);
				titulo_lista.setTypeface(typeface);
				// ---------------------------------------------Promos cercanas
				listView2 = (ListView) page1
						.findViewById(R.id.list_in_middle_layout);
				// Page 0 shows Controller.promosList3, the detail rows of nearby promotions, which
				// LoadnextPromos2 and LoadnextPromos append to.
				listView2.setAdapter(new CustomListAdapter2(MainActivity.this,
						Controller.promosList3));
				// Reaching the end of this list runs LoadnextPromos for the next ten promotions.
				listView2.setOnScrollListener(new EndlessScrollListener1());

				// Returning false lets the list handle the touch itself, so scrolling and item
				// clicks work as usual.
				listView2.setOnTouchListener(new ListView.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});

				// Decides where a nearby promotion leads: a video player for a YouTube link, a web
				// page for any other non-empty link, and otherwise the store screen through
				// LeerseccionesTienda.
				listView2
						.setOnItemClickListener(new ListView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, final int position, long id) {
								// The tapped position, used as an index into this page's list;
								// LeerseccionesTienda reads it again only for store rows.
								tiendasel = position;
								// "2" marks the nearby-promotion page; LeerseccionesTienda and
								// LoadTiendaPromo branch on it, and LoadTiendaPromo opens the
								// coupon directly for this page when the coupon filter is on.
								Controller.navega_tienda = "2";
								HashMap<String, String> prueba = Controller.promosList3
										.get(tiendasel);
								String coditien = prueba.get(TAG_CODITIENDA);
								String tiendacadena = prueba
										.get(TAG_TIENDACADENA);
								String textoferta = prueba.get(TAG_TEXTOFERTA);
								String webprod = prueba.get(TAG_WEBPROD);

								// Promo de una cadena: se busca la tienda de la cadena
								if (tiendacadena.equals("C")) {
									// For a chain promotion the row's store code is a chain code:
									// the loop scans Controller.tiendasList1 in its sorted order
									// and takes the store code of the first store whose codicadena
									// matches. If none matches, the chain code itself is kept.
									for (int i = 0; i < Controller.tiendasList1.size(); i++) {
										HashMap<String, String> prueba2 = Controller.tiendasList1.get(i);
										String codicadena = prueba2
												.get("codicadena");
										if (codicadena.equals(coditien)) {
											coditien = prueba2
													.get(TAG_CODITIENDA);
											break;
										}
									}
								}

								// Stored in fields because the background tasks started below read
								// the store code and promotion reference from there rather than
								// from parameters.
								tienda_abrir = coditien;
								promosel = prueba.get("refpro");

								Log.i("El webprod es:", webprod + "");

								// Only a non-null link is inspected; a null or empty link goes
								// straight to the store screen.
								if (webprod != null) {
									// Both sides are lowercased, so "YouTube" or "YOUTUBE"
									// anywhere in the link also matches.
									if (webprod.toLowerCase().contains(
											"youtube".toLowerCase())) {
										Uri enlace = Uri.parse(webprod);
										// The video id is the "v" query parameter when present,
										// otherwise the last path segment; a link ending in
										// "watch?v=abc123" gives "abc123", and a short link whose
										// path ends in "/abc123" also gives "abc123".
										String video = enlace.getQueryParameter("v") != null
												? enlace.getQueryParameter("v") : enlace.getLastPathSegment();
										// funcion and coditien_selec are set before grabar_acceso
										// starts, because that task reads both from fields when it
										// builds its request.
										funcion = "youtube";
										coditien_selec = coditien;
										new grabar_acceso().execute();
										Log.i("El video es:", video + "");

										// The video player receives only the video id, under
										// "param1".
										Bundle b = new Bundle();
										b.putString("param1", video);

										Intent videosIntent = new Intent()
												.setClass(
														MainActivity.this,
														FullscreenVideoActivity.class);
										videosIntent.putExtras(b);
										startActivity(videosIntent);
									} else if (!webprod.equals("")) {
										// Any other non-empty link is recorded as "web_prod" and
										// opened in WebtiendaActivity with the offer text.
										funcion = "web_prod";
										coditien_selec = coditien;
										new grabar_acceso().execute();

										// WebtiendaActivity receives the link as param1 and the
										// offer text as param2.
										Intent webIntent = new Intent()
												.setClass(MainActivity.this,
														WebtiendaActivity.class);
										Bundle b = new Bundle();
										b.putString("param1", webprod);
										b.putString("param2", textoferta);
										webIntent.putExtras(b);
										startActivity(webIntent);
									} else {
										// An empty link means the promotion has no page of its
										// own, so the store is opened instead.
										new LeerseccionesTienda().execute();
									}
								} else {
									new LeerseccionesTienda().execute();
								}
							}
						});
				// Each case assigns its inflated page here; the page is added to the container and
				// returned as the key isViewFromObject compares against.
				page = page1;
				break;

			case 1:
				Log.i(TAG, "Entro en caso 1");
				RelativeLayout page2 = (RelativeLayout) inflater.inflate(
						R.layout.activity_empresas, null);
				titulo_lista = (TextView) page2.findViewById(R.id.titulo_lista);
				titulo_lista.setText(getString(R.string.lis2_completo));
				String customFont1 = "Lato-Regular.ttf";
				Typeface typeface1 = Typeface.createFromAsset(
						MainActivity.this.getAssets(), customFont1);
				titulo_lista.setTypeface(typeface1);
				// ----------------------------------------------------------tiendas
				listView = (ListView) page2
						.findViewById(R.id.list_in_middle_layout);
				// Page 1 shows Controller.tiendasList2, the full store rows appended by
				// LoadnextTienda2 and LoadnextTienda.
				listView.setAdapter(new CustomListAdapter(MainActivity.this,
						Controller.tiendasList2));

				// Reaching the end of this list runs LoadnextTienda for the next ten stores.
				listView.setOnScrollListener(new EndlessScrollListener0());

				listView.setOnTouchListener(new ListView.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
				// A store row needs no chain lookup or link check: it sets navega_tienda to "1"
				// and the store code, then LeerseccionesTienda opens the store from this same row.
				listView.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// LeerseccionesTienda reads the row at this position from
						// Controller.tiendasList2 again when it finishes, so the list must not
						// change in between.
						tiendasel = position;
						Controller.navega_tienda = "1";
						HashMap<String, String> prueba = Controller.tiendasList2
								.get(tiendasel);
						String coditien = prueba.get(TAG_CODITIENDA);
						tienda_abrir = coditien;

						new LeerseccionesTienda().execute();
					}
				});
				page = page2;
				break;

			case 2:
				Log.i(TAG, "Entro en caso 2");
				RelativeLayout page3 = (RelativeLayout) inflater.inflate(
						R.layout.activity_empresas, null);
				titulo_lista = (TextView) page3.findViewById(R.id.titulo_lista);
				titulo_lista.setText(getString(R.string.lis3_completo));
				String customFont3 = "Lato-Regular.ttf";
				Typeface typeface3 = Typeface.createFromAsset(
						MainActivity.this.getAssets(), customFont3);
				titulo_lista.setTypeface(typeface3);
				// ---------------------------------------------Promos del dia
				listView3 = (ListView) page3
						.findViewById(R.id.list_in_middle_layout);
				// Page 2 shows Controller.promosListdia2, the promotions of the day filled by
				// LoadnextPromosdia2 and LoadnextPromosdia.
				listView3.setAdapter(new CustomListAdapter3(MainActivity.this,
						Controller.promosListdia2));

				// Reaching the end of this list runs LoadnextPromosdia for the next ten promotions
				// of the day.
				listView3.setOnScrollListener(new EndlessScrollListener2());

				listView3.setOnTouchListener(new ListView.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});

				// Same routing as the nearby-promotion page but with navega_tienda "3", so under
				// the coupon filter a promotion of the day still opens the store screen rather
				// than the coupon.
				listView3
						.setOnItemClickListener(new ListView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, final int position, long id) {
								tiendasel = position;
								// "3" marks the promotions-of-the-day page for the later tasks.
								Controller.navega_tienda = "3";
								HashMap<String, String> prueba = Controller.promosListdia2
										.get(tiendasel);
								String coditien = prueba.get(TAG_CODITIENDA);
								String tiendacadena = prueba
										.get(TAG_TIENDACADENA);
								String textoferta = prueba.get(TAG_TEXTOFERTA);
								String webprod = prueba.get(TAG_WEBPROD);

								// Promo de una cadena: se busca la tienda de la cadena
								if (tiendacadena.equals("C")) {
									// Chain promotions are resolved as on page 0: the first store
									// in the sorted Controller.tiendasList1 whose codicadena
									// matches the chain code supplies the store code.
									for (int i = 0; i < Controller.tiendasList1.size(); i++) {
										HashMap<String, String> prueba2 = Controller.tiendasList1.get(i);
										String codicadena = prueba2
												.get("codicadena");
										if (codicadena.equals(coditien)) {
											coditien = prueba2
													.get(TAG_CODITIENDA);
											break;
										}
									}
								}

								tienda_abrir = coditien;
								promosel = prueba.get("refpro");

								Log.i("El webprod es:", webprod + "");

								// Same link handling as page 0: YouTube links open the player,
								// other non-empty links open the web screen, and no link opens the
								// store.
								if (webprod != null) {
									if (webprod.toLowerCase().contains(
											"youtube".toLowerCase())) {
										Uri enlace = Uri.parse(webprod);
										String video = enlace.getQueryParameter("v") != null
												? enlace.getQueryParameter("v") : enlace.getLastPathSegment();
										funcion = "youtube";
										coditien_selec = coditien;
										new grabar_acceso().execute();
										Log.i("El video es:", video + "");

										Bundle b = new Bundle();
										b.putString("param1", video);

										Intent videosIntent = new Intent()
												.setClass(
														MainActivity.this,
														FullscreenVideoActivity.class);
										videosIntent.putExtras(b);
										startActivity(videosIntent);
									} else if (!webprod.equals("")) {
										funcion = "web_prod";
										coditien_selec = coditien;
										new grabar_acceso().execute();

										Intent webIntent = new Intent()
												.setClass(MainActivity.this,
														WebtiendaActivity.class);
										Bundle b = new Bundle();
										b.putString("param1", webprod);
										b.putString("param2", textoferta);
										webIntent.putExtras(b);
										startActivity(webIntent);
									} else {
										new LeerseccionesTienda().execute();
									}
								} else {
									new LeerseccionesTienda().execute();
								}
							}

						});
				page = page3;
				break;

			default:
				break;
			}

			((ViewPager) container).addView(page, 0);

			return page;
		}

		/**
		 * Removes the page view that instantiateItem returned for this position.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * Pages are keyed by their own view, so a view matches only the exact object
		 * instantiateItem returned.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Overridden with empty bodies, so the base class start and finish update steps do nothing
		 * here.
		 */
		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * Returning null means the pager saves no adapter state; restoreState receives nothing and
		 * does nothing.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	// Requests the next page of nearby promotions when the list is scrolled to its end. loading
	// starts true and clears only when the item count grows, so one request is outstanding at a
	// time and a load that adds no rows stops further requests from this listener.
	public class EndlessScrollListener1 implements AbsListView.OnScrollListener {
		/**
		 * With the default of 0 a request fires only once the last row is on screen; a larger
		 * value fires that many rows earlier.
		 */
		private int visibleThreshold = 0;
		/**
		 * Counts how many times the item count has grown.
		 */
		private int currentPage = 0;
		private int previousTotal = 0;
		/**
		 * True while a request is expected to add rows; starts true so nothing fires before the
		 * list has shown any rows.
		 */
		private boolean loading = true;

		public EndlessScrollListener1() {
		}

		/**
		 * Lets a caller fire the request the given number of rows before the end.
		 */
		public EndlessScrollListener1(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Clears loading once the list has more rows than last seen. Example: previousTotal 0
			// and 10 rows shown gives previousTotal 10 and loading false; an empty list keeps
			// totalItemCount at 0, so loading stays true and nothing is requested.
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}
			// Fires when the rows past the visible window are within visibleThreshold. Example: 10
			// rows, 6 visible, first visible 4: 10 - 6 = 4 is at most 4 + 0, so the next ten are
			// requested; with all 10 visible from row 0 it fires at once.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// Carga la siguiente pagina de promos en segundo plano
				new LoadnextPromos().execute();
				// Blocks further requests until the list grows; if LoadnextPromos adds nothing,
				// totalItemCount never exceeds previousTotal and this listener stays blocked.
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	// Same end-of-list paging for the store page, calling LoadnextTienda; the loading flag and
	// item-count rule work as in EndlessScrollListener1.
	public class EndlessScrollListener0 implements AbsListView.OnScrollListener {
		private int visibleThreshold = 0;
		private int currentPage = 0;
		private int previousTotal = 0;
		private boolean loading = true;

		public EndlessScrollListener0() {
		}

		public EndlessScrollListener0(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}
			// Example: 20 store rows, 8 visible starting at row 12: 20 - 8 = 12 is at most 12, so
			// the next ten stores are requested.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// Carga la siguiente pagina de tiendas en segundo plano
				new LoadnextTienda().execute();
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	// Same end-of-list paging for the promotions-of-the-day page, calling LoadnextPromosdia.
	public class EndlessScrollListener2 implements AbsListView.OnScrollListener {
		private int visibleThreshold = 0;
		private int currentPage = 0;
		private int previousTotal = 0;
		private boolean loading = true;

		public EndlessScrollListener2() {
		}

		public EndlessScrollListener2(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}
			// Fires under the same rule as the other two listeners; the request then decides by
			// itself, from Controller counters, whether anything is left to fetch.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// Carga la siguiente pagina de promos del dia en segundo plano
				new LoadnextPromosdia().execute();
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	// First step of the full reload. It fetches every store matching the activity and municipality
	// choice, keeps those that pass the active filter, sorts them into Controller.tiendasList1 and
	// sets Controller.total_tiendas; the nested tasks then run in sequence from its onPostExecute.
	class LoadAllTiendas extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog *
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This dialog stays up through the whole chain and is dismissed by LoadnextPromosdia2,
			// the last step.
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage(getString(R.string.cargando_empresa_prom));
			pDialog.setIndeterminate(false);
			// Not cancelable, so the user cannot leave the screen half loaded while the chain
			// runs.
			pDialog.setCancelable(false);
			pDialog.show();

		}

		/**
		 * getting All tiendas from url *
		 */
		@SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {
			// "0" in Controller.actividad or Controller.municipio means no restriction; the four
			// combinations pick one of four store endpoints. Example: actividad "0" and municipio
			// set selects the municipality-only endpoint.
			String url_acceso = "";

			if ("0".equals(Controller.actividad)) {
				if ("0".equals(Controller.municipio)) {
					url_acceso = url_all_tiendas;
				} else {
					url_acceso = url_lee_tiendas_mun;
				}
			} else {
				if ("0".equals(Controller.municipio)) {
					url_acceso = url_lee_tiendas_sel;
				} else {
					url_acceso = url_lee_tiendas_sel_mun;
				}
			}

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Every combination sends the same three parameters; endpoints that do not filter on a
			// value receive it anyway.
			params.add(new BasicNameValuePair("buscar_texto", ""));
			params.add(new BasicNameValuePair("actividad", Controller.actividad));
			params.add(new BasicNameValuePair("municipio", Controller.municipio));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_acceso, "GET", params);

			try {
				// A missing "success" key throws JSONException, caught below, which leaves
				// Controller.total_tiendas unchanged.
				int success = json.getInt(TAG_SUCCESS);
				if (success == 1) {
					tiendas = json.getJSONArray(TAG_TIENDAS);

					for (int i = 0; i < tiendas.length(); i++) {
						JSONObject c = tiendas.getJSONObject(i);

						Double distancia;
						Double lati = Double.parseDouble(c
								.getString(TAG_LATITUD));
						Double longi = Double.parseDouble(c
								.getString(TAG_LONGITUD));

						// Distancia aproximada: suma de las diferencias de
						// latitud y longitud (se supone superficie plana)
						distancia = 0.0;
						// Distance is the sum of the absolute latitude and longitude differences,
						// computed from Controller.mi_latitud and Controller.mi_longitud.
						Double dif_lat = Controller.mi_latitud - lati;
						Double dif_lon = Controller.mi_longitud - longi;
						if (dif_lat < 0) {
							dif_lat = dif_lat * -1;
						}
						if (dif_lon < 0) {
							dif_lon = dif_lon * -1;
						}
						// Example: latitude differs by 0.010 and longitude by 0.00322, so the sum
						// is 0.01322.
						distancia = dif_lat + dif_lon;
						// Continuing the example: 0.01322 / 0.01322 = 1.0.
						distancia = distancia / 0.01322;
						// Pads to five integer digits and three decimals, so 1.0 becomes
						// "00001.000"; the decimal separator follows the device locale, giving
						// "00001,000" under a Spanish locale.
						String pattern = "00000.000";
						DecimalFormat decimalFormat = new DecimalFormat(pattern);
						String distancia_str = decimalFormat.format(distancia);
						String coditienda = c.getString(TAG_CODITIENDA);
						// The chain code kept as "codicadena" lets the promotion click handlers
						// find a chain's store in this list.
						String cadena = c.getString("cadena");

						String leido_dto = c.getString("dto");
						String leido_cupon = c.getString("cupon");
						String leido_resta_cupon = c.getString("resta_cupon");
						String leido_ini_dto = c.getString("ini_dto");
						String leido_fin_dto = c.getString("fin_dto");
						String evento_tienda = c.getString("evento");

						// These fields must hold integer text; a non-numeric value throws
						// NumberFormatException, which the JSONException handler here does not
						// catch.
						int dto_int = Integer.parseInt(leido_dto);
						int cupon_int = Integer.parseInt(leido_cupon);
						int resta_cupon_int = Integer.parseInt(leido_resta_cupon);

						// Formatting today and parsing it back gives today at midnight, so it
						// compares on whole days with the start and end dates parsed below.
						Date fecha = new Date();
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						String fecha_str = "";
						fecha_str = dateFormat.format(fecha);
						Date fecha_hoy = null;

						try {
							// A failed parse only prints the stack trace and leaves the date null;
							// a null start or end date then fails its check below.
							fecha_hoy = dateFormat.parse(fecha_str);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						Date fecha_ini = null;
						try {
							fecha_ini = dateFormat.parse(leido_ini_dto);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						Date fecha_fin = null;
						try {
							fecha_fin = dateFormat.parse(leido_fin_dto);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						// Under the coupon filter a store is kept only when it has a discount or
						// coupon, the offer has started by today, it has not ended before today,
						// and coupons remain.
						if (Controller.activado_filtro_cupon == true) {
							// Solo tiendas con descuento o cupon vigente y
							// cupones disponibles
							int hay_descuento = 0;
							// Either a positive discount or a positive coupon value counts as a
							// discount; dto 0 and cupon 5 gives 1.
							if (dto_int > 0 || cupon_int > 0)
								hay_descuento = 1;
							int valida_dto_ini = 0;
							// The start date counts when it is today or earlier; the end-date
							// check below counts today or later, so both days are inclusive.
							if (fecha_ini != null && (fecha_ini.before(fecha_hoy)
									| fecha_ini.equals(fecha_hoy)))
								valida_dto_ini = 1;
							int valida_dto_fin = 0;
							if (fecha_fin != null && (fecha_fin.after(fecha_hoy)
									| fecha_fin.equals(fecha_hoy)))
								valida_dto_fin = 1;
							// resta_cupon is the number of coupons left; 0 excludes the store even
							// when the dates are valid.
							int valida_cupones = 0;
							if (resta_cupon_int > 0)
								valida_cupones = 1;

							// Each flag is 0 or 1, so the bitwise AND is 1 only when all four are
							// 1. Example: 1 & 1 & 0 & 1 = 0 when the offer ended yesterday.
							int operador_and = hay_descuento & valida_dto_ini & valida_dto_fin & valida_cupones;

							if (operador_and != 0) {
								// Only distance, store code and chain code are kept here; the full
								// store data is fetched ten at a time by LoadnextTienda2 and
								// LoadnextTienda.
								HashMap<String, String> map = new HashMap<String, String>();
								map.put(TAG_DISTANCIA, distancia_str);
								map.put(TAG_CODITIENDA, coditienda);
								map.put("codicadena", cadena);
								Controller.tiendasList1.add(map);
							}
						} else {
							// Under the event filter a store is kept only when its event code
							// equals Controller.evento exactly; with no filter every store is
							// kept.
							if (Controller.activado_filtro_evento == true) {
								if (evento_tienda.equals(Controller.evento) == true) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put(TAG_DISTANCIA, distancia_str);
									map.put(TAG_CODITIENDA, coditienda);
									map.put("codicadena", cadena);
									Controller.tiendasList1.add(map);
								}
							} else {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put(TAG_DISTANCIA, distancia_str);
								map.put(TAG_CODITIENDA, coditienda);
								map.put("codicadena", cadena);
								Controller.tiendasList1.add(map);
							}
						}
					}

					// Sorts Controller.tiendasList1 with MyownerComparator before the first page
					// is requested, so pages are taken in that order.
					sort_arraylist();
					// The count after filtering; the paging tasks compare their counters against
					// it to know when nothing is left.
					Controller.total_tiendas = Controller.tiendasList1.size();

				} else {
					// A response without success leaves zero stores, so the store paging requests
					// fetch nothing.
					Controller.total_tiendas = 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Resets the store counters and starts the next step of the chain, LoadnextTienda2.
		 */
		protected void onPostExecute(String file_url) {
			runOnUiThread(new Runnable() {
				public void run() {
					// num_tiend2 is the index of the next store to request; starting at 0 makes
					// the first page cover stores 0 to 9.
					Controller.num_tienda = 0;
					Controller.num_tiend2 = 0;// Indica el nº de la ultima tienda leida

					Log.i("Total de tiendas:", " " + Controller.total_tiendas);
					new LoadnextTienda2().execute();
				}
			});

		}

		/**
		 * Sorts in place, so every task that reads Controller.tiendasList1 later sees the sorted
		 * order.
		 */
		protected void sort_arraylist() {
			// Ordena las tiendas por distancia
			Collections.sort(Controller.tiendasList1, new MyownerComparator());
		}

		// Cadena de carga: LoadnextTienda2 -> LoadAllPromos2 -> LoadnextPromos2
		// -> LoadAllPromosdia2 -> LoadnextPromosdia2

		class LoadAllPromos2 extends AsyncTask<String, String, String> {
			/**
			 * LoadAllPromos2 is the third step: it fetches the promotions for the current choice,
			 * keeps those near enough and matching the active filter, and stores only their
			 * references in Controller.promosList1, with the count in Controller.total_promos.
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@SuppressLint("SimpleDateFormat")
			protected String doInBackground(String... args) {
				// Same "0" means unrestricted rule as for stores, selecting one of four promotion
				// endpoints.
				String url_acceso = "";

				if ("0".equals(Controller.actividad)) {
					if ("0".equals(Controller.municipio)) {
						url_acceso = url_all_promos;
					} else {
						url_acceso = url_lee_promos_mun;
					}
				} else {
					if ("0".equals(Controller.municipio)) {
						url_acceso = url_lee_promos_sel;
					} else {
						url_acceso = url_lee_promos_sel_mun;
					}
				}

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("buscar_texto", ""));
				params.add(new BasicNameValuePair("actividad", Controller.actividad));
				params.add(new BasicNameValuePair("municipio", Controller.municipio));
				// Sends the first entry of Controller.mDomainAccounts as the user, so that list
				// must not be empty when this runs.
				params.add(new BasicNameValuePair("usuario", Controller.mDomainAccounts
						.get(0)));

				// getting JSON string from URL
				JSONObject json = jParser.makeHttpRequest(url_acceso, "GET",
						params);

				try {
					int success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						productos = json.getJSONArray(TAG_PRODUCTOS);

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);

							// Kept in the shared field for this row; it becomes the only value
							// stored in the row's map.
							leo_refpro = c.getString(TAG_REFPRO);
							String textoferta = c.getString(TAG_TEXTOFERTA);

							Double distancia;
							// The distance sent with the promotion is parsed here and used as the
							// limit this row's computed distance must stay under.
							distancia = Double.parseDouble(c
									.getString(TAG_DISTANCIA));
							Double distancia_norma;
							Double lati = Double.parseDouble(c
									.getString(TAG_LATITUD));
							Double longi = Double.parseDouble(c
									.getString(TAG_LONGITUD));

							// Distancia aproximada: suma de las diferencias de
							// latitud y longitud (se supone superficie plana)
							distancia_norma = 0.0;
							Double dif_lat = Controller.mi_latitud - lati;
							Double dif_lon = Controller.mi_longitud - longi;
							if (dif_lat < 0) {
								dif_lat = dif_lat * -1;
							}
							if (dif_lon < 0) {
								dif_lon = dif_lon * -1;
							}
							// Computed with the same sum-of-differences rule as for stores, from
							// the promotion's own coordinates.
							distancia_norma = dif_lat + dif_lon;

							// Example: differences 0.02 and 0.01 give 0.03 / 0.01322, about 2.27;
							// with a sent distance of 5 the row is kept.
							distancia_norma = distancia_norma / 0.01322;

							// Almacena cada producto en HashMap
							if ((distancia_norma < distancia && "0".equals(Controller.municipio))
									|| !"0".equals(Controller.municipio)) {

								// With no municipality chosen the promotion must be closer than
								// its own sent distance; with a municipality chosen every
								// promotion passes this test.
								HashMap<String, String> map = new HashMap<String, String>();
								map.put(TAG_REFPRO, leo_refpro);

								// Under the coupon filter a promotion is kept only when its offer
								// text mentions a coupon in one of the listed spellings; this list
								// accepts Spanish forms only.
								if (Controller.activado_filtro_cupon) {
									// The plain contains checks are case-sensitive, which is why
									// each capitalization is listed separately; "Cupones" matches
									// through "Cupo".
									if (textoferta.contains("Cupó")
											| textoferta.contains("Cupo")
											| textoferta.contains("CUPO")
											| textoferta.contains("cupo")
											| textoferta.contains("CUPÓ")
											| textoferta.contains("cupó")) {
										Controller.promosList1.add(map);
									}

								} else {
									// Under the event filter the offer text must contain the event
									// name held in Controller.nom_evento.
									if (Controller.activado_filtro_evento) {
										if (textoferta.contains(Controller.nom_evento)) {
											Controller.promosList1.add(map);
										}
									} else {
										Controller.promosList1.add(map);
									}
								}

							}

						}
						// Count of kept promotions; LoadnextPromos2 and LoadnextPromos request
						// pages until their counter passes it.
						Controller.total_promos = Controller.promosList1.size();

					} else {
						Controller.total_promos = 0;

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			/**
			 * Resets the promotion counters and starts LoadnextPromos2, the fourth step.
			 */
			protected void onPostExecute(String file_url) {
				runOnUiThread(new Runnable() {
					public void run() {

						// num_promos2 indexes the next promotion reference to request, so 0 starts
						// with the first kept promotion.
						Controller.num_promos = 0;
						Controller.num_promos2 = 0;
						new LoadnextPromos2().execute();
					}
				});
			}

		}

		/**
		 * Fourth step: requests details for up to ten promotion references starting at
		 * Controller.num_promos2, appends the rows to Controller.promosList3 and then starts
		 * LoadAllPromosdia2.
		 */
		class LoadnextPromos2 extends AsyncTask<String, String, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected String doInBackground(String... args) {

				// Ten slots for references; slots past the end of the list stay empty and are
				// still sent.
				String productonext1 = "";
				String productonext2 = "";
				String productonext3 = "";
				String productonext4 = "";
				String productonext5 = "";
				String productonext6 = "";
				String productonext7 = "";
				String productonext8 = "";
				String productonext9 = "";
				String productonext10 = "";

				HashMap<String, String> prueba = new HashMap<String, String>();

				// Each slot is filled only while its index is below the total. Example: total 13
				// and num_promos2 10 fill refpro1 to refpro3 and leave refpro4 to refpro10 empty.
				if (Controller.total_promos > Controller.num_promos2) {
					prueba = Controller.promosList1.get(Controller.num_promos2);
					productonext1 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promos > Controller.num_promos2 + 1) {
					prueba = Controller.promosList1.get(Controller.num_promos2 + 1);
					productonext2 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promos > Controller.num_promos2 + 2) {
					prueba = Controller.promosList1.get(Controller.num_promos2 + 2);
					productonext3 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promos > Controller.num_promos2 + 3) {
					prueba = Controller.promosList1.get(Controller.num_promos2 + 3);
					productonext4 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promos > Controller.num_promos2 + 4) {
					prueba = Controller.promosList1.get(Controller.num_promos2 + 4);
					productonext5 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promos > Controller.num_promos2 + 5) {
					prueba = Controller.promosList1.get(Controller.num_promos2 + 5);
					productonext6 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promos > Controller.num_promos2 + 6) {
					prueba = Controller.promosList1.get(Controller.num_promos2 + 6);
					productonext7 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promos > Controller.num_promos2 + 7) {
					prueba = Controller.promosList1.get(Controller.num_promos2 + 7);
					productonext8 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promos > Controller.num_promos2 + 8) {
					prueba = Controller.promosList1.get(Controller.num_promos2 + 8);
					productonext9 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promos > Controller.num_promos2 + 9) {
					prueba = Controller.promosList1.get(Controller.num_promos2 + 9);
					productonext10 = prueba.get(TAG_REFPRO);
				}

				// Advances by ten whether or not ten references existed, so in the example above
				// the counter becomes 20, past the total of 13.
				Controller.num_promos2 = Controller.num_promos2 + 10;

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The endpoint receives the references as refpro1 to refpro10 in list order.
				params.add(new BasicNameValuePair("refpro1", productonext1));
				params.add(new BasicNameValuePair("refpro2", productonext2));
				params.add(new BasicNameValuePair("refpro3", productonext3));
				params.add(new BasicNameValuePair("refpro4", productonext4));
				params.add(new BasicNameValuePair("refpro5", productonext5));
				params.add(new BasicNameValuePair("refpro6", productonext6));
				params.add(new BasicNameValuePair("refpro7", productonext7));
				params.add(new BasicNameValuePair("refpro8", productonext8));
				params.add(new BasicNameValuePair("refpro9", productonext9));
				params.add(new BasicNameValuePair("refpro10", productonext10));
				params.add(new BasicNameValuePair("idioma", idioma_telef));

				// Uses the ten-promotions endpoint, the same one the scroll pager and the
				// promotions-of-the-day steps use.
				JSONObject json = jParser.makeHttpRequest(url_diezpromos,
						"GET", params);

				try {
					// Checking for SUCCESS TAG
					int success = json.getInt(TAG_SUCCESS);

					// Rows are appended in the order the response returns them.
					if (success == 1) {
						productos = json.getJSONArray(TAG_PRODUCTOS);

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);

							String coditienda = c
									.getString(TAG_CODITIENDA);
							String refpro = c.getString(TAG_REFPRO);
							String precioneto = c.getString(TAG_PRECIONETO);
							String univenta = c.getString(TAG_UNIVENTA);
							String fotoofer = c.getString(TAG_FOTOOFER);
							String oferta = c.getString(TAG_OFERTA);
							String textoferta = c
									.getString(TAG_TEXTOFERTA);
							String fec_fin_oferta = c
									.getString(TAG_FIN_OFER);
							String nomtienda = c.getString(TAG_NOMTIENDA);
							String tiendacadena = c
									.getString(TAG_TIENDACADENA);
							String webprod = c.getString(TAG_WEBPROD);
							Log.i("El webprod3 es:", webprod + "");

							// creating new HashMap
							HashMap<String, String> map =
									new HashMap<String, String>();

							// These keys are the ones the page 0 click handler reads, including
							// tiendacadena for the chain lookup and webprod for the link.
							map.put(TAG_CODITIENDA, coditienda);
							map.put(TAG_REFPRO, refpro);
							map.put(TAG_PRECIONETO, precioneto);
							map.put(TAG_UNIVENTA, univenta);
							map.put(TAG_FOTOOFER, fotoofer);
							map.put(TAG_OFERTA, oferta);
							map.put(TAG_TEXTOFERTA, textoferta);
							map.put(TAG_FIN_OFER, fec_fin_oferta);
							map.put(TAG_NOMTIENDA, nomtienda);
							map.put(TAG_TIENDACADENA, tiendacadena);
							map.put(TAG_WEBPROD, webprod);

							// adding HashList to ArrayList
							Controller.promosList3.add(map);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			/**
			 * Starts LoadAllPromosdia2, the fifth step, on the UI thread.
			 */
			@Override
			protected void onPostExecute(String file_url) {
				runOnUiThread(new Runnable() {
					public void run() {
						new LoadAllPromosdia2().execute();
					}
				});
			}
		}

		/**
		 * Fifth step: fetches the promotions of the day, keeps those near enough and matching the
		 * active filter, and stores their references in Controller.promosListdia1 with the count
		 * in Controller.total_promosdia.
		 */
		class LoadAllPromosdia2 extends AsyncTask<String, String, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@SuppressLint("SimpleDateFormat")
			protected String doInBackground(String... args) {
				// Four endpoints for promotions of the day, chosen by the same "0" rule as the
				// other lists.
				String url_acceso = "";

				if ("0".equals(Controller.actividad)) {
					if ("0".equals(Controller.municipio)) {
						url_acceso = url_promos_del_dia;
					} else {
						url_acceso = url_promos_del_dia_mun;
					}
				} else {
					if ("0".equals(Controller.municipio)) {
						url_acceso = url_promos_del_dia_sel;
					} else {
						url_acceso = url_promos_del_dia_sel_mun;
					}
				}

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("actividad", Controller.actividad));
				params.add(new BasicNameValuePair("municipio", Controller.municipio));
				params.add(new BasicNameValuePair("buscarprod", ""));
				// Sends the first account of Controller.mDomainAccounts, together with an empty
				// product search and the device language.
				params.add(new BasicNameValuePair("usuario", Controller.mDomainAccounts
						.get(0)));
				params.add(new BasicNameValuePair("idioma", idioma_telef));

				// getting JSON string from URL
				JSONObject json = jParser.makeHttpRequest(url_acceso, "GET",
						params);

				try {
					int success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						productos = json.getJSONArray(TAG_PRODUCTOS);

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);

							leo_refpro = c.getString(TAG_REFPRO);
							String textoferta = c.getString(TAG_TEXTOFERTA);

							Double distancia;
							distancia = Double.parseDouble(c
									.getString(TAG_DISTANCIA));
							Double distancia_norma;
							Double lati = Double.parseDouble(c
									.getString(TAG_LATITUD));
							Double longi = Double.parseDouble(c
									.getString(TAG_LONGITUD));

							// Distancia aproximada: suma de las diferencias de
							// latitud y longitud (se supone superficie plana)
							distancia_norma = 0.0;
							Double dif_lat = Controller.mi_latitud - lati;
							Double dif_lon = Controller.mi_longitud - longi;
							if (dif_lat < 0) {
								dif_lat = dif_lat * -1;
							}
							if (dif_lon < 0) {
								dif_lon = dif_lon * -1;
							}
							distancia_norma = dif_lat + dif_lon;
							distancia_norma = distancia_norma / 0.01322;

							// Same nearness rule as for nearby promotions: without a municipality
							// the computed distance must be under the sent one; with a
							// municipality every row passes.
							if ((distancia_norma < distancia && "0".equals(Controller.municipio))
									|| !"0".equals(Controller.municipio)) {
								// creating new HashMap
								HashMap<String, String> map =
										new HashMap<String, String>();

								// adding each child node to HashMap key =>
								// value
								map.put(TAG_REFPRO, leo_refpro);

								if (Controller.activado_filtro_cupon) {
									// Unlike the nearby-promotion step, this list also accepts the
									// English spelling "coupon" in three capitalizations.
									if (textoferta.contains("Cupó")
											| textoferta.contains("Cupo")
											| textoferta.contains("CUPO")
											| textoferta.contains("cupo")
											| textoferta.contains("CUPÓ")
											| textoferta.contains("cupó")
											| textoferta.contains("coupon")
											| textoferta.contains("Coupon")
											| textoferta.contains("COUPON")) {
										Controller.promosListdia1.add(map);
									}
								} else {
									if (Controller.activado_filtro_evento) {
										if (textoferta.contains(Controller.nom_evento)) {
											Controller.promosListdia1.add(map);
										}
									} else {
										Controller.promosListdia1.add(map);
									}
								}
							}

						}

						// The paging steps compare Controller.num_promosdia2 against this count.
						Controller.total_promosdia = Controller.promosListdia1.size();

					} else {
						Controller.total_promosdia = 0;

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			/**
			 * Resets the promotions-of-the-day counters and starts LoadnextPromosdia2, the last
			 * step.
			 */
			protected void onPostExecute(String file_url) {
				runOnUiThread(new Runnable() {
					public void run() {
						Controller.num_promosdia = 0;
						Controller.num_promosdia2 = 0;
						new LoadnextPromosdia2().execute();
					}
				});
			}
		}

		/**
		 * Last step: requests details for up to ten promotions of the day, appends them to
		 * Controller.promosListdia2, closes the chain's dialog and restarts the activity so the
		 * pager is rebuilt from the refilled lists.
		 */
		class LoadnextPromosdia2 extends AsyncTask<String, String, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected String doInBackground(String... args) {

				String productonext1 = "";
				String productonext2 = "";
				String productonext3 = "";
				String productonext4 = "";
				String productonext5 = "";
				String productonext6 = "";
				String productonext7 = "";
				String productonext8 = "";
				String productonext9 = "";
				String productonext10 = "";

				HashMap<String, String> prueba = new HashMap<String, String>();

				// Same ten-slot filling as for nearby promotions, from Controller.promosListdia1
				// starting at Controller.num_promosdia2.
				if (Controller.total_promosdia > Controller.num_promosdia2) {
					prueba = Controller.promosListdia1.get(Controller.num_promosdia2);
					productonext1 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promosdia > Controller.num_promosdia2 + 1) {
					prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 1);
					productonext2 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promosdia > Controller.num_promosdia2 + 2) {
					prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 2);
					productonext3 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promosdia > Controller.num_promosdia2 + 3) {
					prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 3);
					productonext4 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promosdia > Controller.num_promosdia2 + 4) {
					prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 4);
					productonext5 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promosdia > Controller.num_promosdia2 + 5) {
					prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 5);
					productonext6 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promosdia > Controller.num_promosdia2 + 6) {
					prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 6);
					productonext7 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promosdia > Controller.num_promosdia2 + 7) {
					prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 7);
					productonext8 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promosdia > Controller.num_promosdia2 + 8) {
					prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 8);
					productonext9 = prueba.get(TAG_REFPRO);
				}
				if (Controller.total_promosdia > Controller.num_promosdia2 + 9) {
					prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 9);
					productonext10 = prueba.get(TAG_REFPRO);
				}

				// Advances by ten regardless of how many slots held a reference.
				Controller.num_promosdia2 = Controller.num_promosdia2 + 10;

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("refpro1", productonext1));
				params.add(new BasicNameValuePair("refpro2", productonext2));
				params.add(new BasicNameValuePair("refpro3", productonext3));
				params.add(new BasicNameValuePair("refpro4", productonext4));
				params.add(new BasicNameValuePair("refpro5", productonext5));
				params.add(new BasicNameValuePair("refpro6", productonext6));
				params.add(new BasicNameValuePair("refpro7", productonext7));
				params.add(new BasicNameValuePair("refpro8", productonext8));
				params.add(new BasicNameValuePair("refpro9", productonext9));
				params.add(new BasicNameValuePair("refpro10", productonext10));
				params.add(new BasicNameValuePair("idioma", idioma_telef));

				// The same ten-promotions endpoint answers for promotions of the day.
				JSONObject json = jParser.makeHttpRequest(url_diezpromos,
						"GET", params);

				try {
					// Checking for SUCCESS TAG
					int success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						productos = json.getJSONArray(TAG_PRODUCTOS);

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);

							String coditienda = c.getString(TAG_CODITIENDA);
							String refpro = c.getString(TAG_REFPRO);
							String precioneto = c.getString(TAG_PRECIONETO);
							String univenta = c.getString(TAG_UNIVENTA);
							String fotoofer = c.getString(TAG_FOTOOFER);
							String oferta = c.getString(TAG_OFERTA);
							String textoferta = c.getString(TAG_TEXTOFERTA);
							String fec_fin_oferta = c.getString(TAG_FIN_OFER);
							String nomtienda = c.getString(TAG_NOMTIENDA);
							String tiendacadena = c.getString(TAG_TIENDACADENA);
							String webprod = c.getString(TAG_WEBPROD);

							// creating new HashMap
							HashMap<String, String> map =
									new HashMap<String, String>();

							// adding each child node to HashMap key => value
							map.put(TAG_CODITIENDA, coditienda);
							map.put(TAG_REFPRO, refpro);
							map.put(TAG_PRECIONETO, precioneto);
							map.put(TAG_UNIVENTA, univenta);
							map.put(TAG_FOTOOFER, fotoofer);
							map.put(TAG_OFERTA, oferta);
							map.put(TAG_TEXTOFERTA, textoferta);
							map.put(TAG_FIN_OFER, fec_fin_oferta);
							map.put(TAG_NOMTIENDA, nomtienda);
							map.put(TAG_TIENDACADENA, tiendacadena);
							map.put(TAG_WEBPROD, webprod);

							// adding HashList to ArrayList
							Controller.promosListdia2.add(map);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			protected void onPostExecute(String file_url) {
				// Dismisses the dialog LoadAllTiendas showed at the start of the chain, which
				// every step in between left open.
				pDialog.dismiss();
				runOnUiThread(new Runnable() {
					public void run() {
						// Reinicia la actividad para mostrar los datos cargados
						Intent intent = getIntent();
						// Finishing and starting the same intent rebuilds the screen; the new
						// onCreate reads the lists and counters left in Controller, so the data
						// survives the restart.
						finish();
						startActivity(intent);
						// Called on the adapter of the activity being finished.
						adapter.notifyDataSetChanged();
					}
				});
			}
		}

		/**
		 * Second step: requests full details for up to ten store codes starting at
		 * Controller.num_tiend2, sorts the returned stores, appends them to
		 * Controller.tiendasList2 and tiendasList2b, and starts LoadAllPromos2.
		 */
		class LoadnextTienda2 extends AsyncTask<String, String, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected String doInBackground(String... args) {

				String tiendanext1 = "";
				String tiendanext2 = "";
				String tiendanext3 = "";
				String tiendanext4 = "";
				String tiendanext5 = "";
				String tiendanext6 = "";
				String tiendanext7 = "";
				String tiendanext8 = "";
				String tiendanext9 = "";
				String tiendanext10 = "";

				HashMap<String, String> prueba = new HashMap<String, String>();

				// Slots are filled while their index is below Controller.total_tiendas. Example: 7
				// stores in total fill coditien1 to coditien7 and leave the last three empty.
				if (Controller.total_tiendas > Controller.num_tiend2) {
					prueba = Controller.tiendasList1.get(Controller.num_tiend2);
					tiendanext1 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.total_tiendas > Controller.num_tiend2 + 1) {
					prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 1);
					tiendanext2 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.total_tiendas > Controller.num_tiend2 + 2) {
					prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 2);
					tiendanext3 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.total_tiendas > Controller.num_tiend2 + 3) {
					prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 3);
					tiendanext4 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.total_tiendas > Controller.num_tiend2 + 4) {
					prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 4);
					tiendanext5 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.total_tiendas > Controller.num_tiend2 + 5) {
					prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 5);
					tiendanext6 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.total_tiendas > Controller.num_tiend2 + 6) {
					prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 6);
					tiendanext7 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.total_tiendas > Controller.num_tiend2 + 7) {
					prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 7);
					tiendanext8 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.total_tiendas > Controller.num_tiend2 + 8) {
					prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 8);
					tiendanext9 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.total_tiendas > Controller.num_tiend2 + 9) {
					prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 9);
					tiendanext10 = prueba.get(TAG_CODITIENDA);
				}

				// Advances by ten even when fewer codes existed; with 7 stores the counter becomes
				// 10, so LoadnextTienda sees nothing left.
				Controller.num_tiend2 = Controller.num_tiend2 + 10;

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Store codes go out as coditien1 to coditien10 in Controller.tiendasList1 order.
				params.add(new BasicNameValuePair("coditien1", tiendanext1));
				params.add(new BasicNameValuePair("coditien2", tiendanext2));
				params.add(new BasicNameValuePair("coditien3", tiendanext3));
				params.add(new BasicNameValuePair("coditien4", tiendanext4));
				params.add(new BasicNameValuePair("coditien5", tiendanext5));
				params.add(new BasicNameValuePair("coditien6", tiendanext6));
				params.add(new BasicNameValuePair("coditien7", tiendanext7));
				params.add(new BasicNameValuePair("coditien8", tiendanext8));
				params.add(new BasicNameValuePair("coditien9", tiendanext9));
				params.add(new BasicNameValuePair("coditien10", tiendanext10));
				params.add(new BasicNameValuePair("idioma", idioma_telef));

				// getting JSON string from URL
				JSONObject json = jParser.makeHttpRequest(url_dieztiendas,
						"GET", params);

				try {
					// Checking for SUCCESS TAG
					int success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						tiendas = json.getJSONArray(TAG_TIENDAS);

						// Controller.tiendasList3 is used as a fresh scratch list here: one entry
						// per returned store with its distance and its position in the response.
						Controller.tiendasList3 = new ArrayList<HashMap<String, String>>();

						for (int i = 0; i < tiendas.length(); i++) {
							JSONObject c = tiendas.getJSONObject(i);
							Double distancia;
							Double lati = Double.parseDouble(c
									.getString(TAG_LATITUD));

							Double longi = Double.parseDouble(c
									.getString(TAG_LONGITUD));

							// Distancia aproximada: suma de las diferencias de
							// latitud y longitud (se supone superficie plana)
							distancia = 0.0;
							Double dif_lat = Controller.mi_latitud - lati;
							Double dif_lon = Controller.mi_longitud - longi;
							if (dif_lat < 0) {
								dif_lat = dif_lat * -1;
							}
							if (dif_lon < 0) {
								dif_lon = dif_lon * -1;
							}
							distancia = dif_lat + dif_lon;
							distancia = distancia / 0.01322;

							String pattern = "00000.000";
							DecimalFormat decimalFormat = new 
									DecimalFormat(pattern);
							String distancia_str = decimalFormat.format(distancia);

							HashMap<String, String> map =
									new HashMap<String, String>();

							// La clave guarda la posicion en el JSON para
							// recuperarla tras ordenar
							map.put(TAG_DISTANCIA, distancia_str);
							// The position is saved as text so that, after sorting, each entry
							// still points back to its JSON object.
							map.put("clave", Integer.toString(i));

							Controller.tiendasList3.add(map);

						}
						// Sorts the scratch entries with MyownerComparator so the ten stores are
						// appended in that order rather than in response order.
						Collections.sort(Controller.tiendasList3,
								new MyownerComparator());

						// Walks the sorted entries and reads each store from the response by its
						// saved position; the loop bound is the response length, which equals the
						// number of scratch entries.
						for (int x = 0; x < tiendas.length(); x++) {
							HashMap<String, String> localhash = Controller.tiendasList3.get(x);
							String clave = localhash.get("clave");

							// The saved position text is converted back with Integer.valueOf to
							// index the response array.
							JSONObject c = tiendas.getJSONObject(Integer
									.valueOf(clave));
							Double distancia;
							Double lati = Double.parseDouble(c
									.getString(TAG_LATITUD));

							Double longi = Double.parseDouble(c
									.getString(TAG_LONGITUD));

							// Distance is computed again for the store rather than read from the
							// scratch entry; both use the same rule, so the values match.
							distancia = 0.0;
							Double dif_lat = Controller.mi_latitud - lati;
							Double dif_lon = Controller.mi_longitud - longi;
							if (dif_lat < 0) {
								dif_lat = dif_lat * -1;
							}
							if (dif_lon < 0) {
								dif_lon = dif_lon * -1;
							}
							distancia = dif_lat + dif_lon;
							distancia = distancia / 0.01322;

							String pattern = "00000.000";
							DecimalFormat decimalFormat = new DecimalFormat(pattern);
							String distancia_str = decimalFormat.format(distancia);

							String nombre = c.getString(TAG_NOMBRE);
							String coditienda = c.getString(TAG_CODITIENDA);
							String provincia = c.getString(TAG_PROVINCIA);
							String poblacion = c.getString(TAG_POBLACION);
							String telefono = c.getString(TAG_TELEFONO);
							String direccion = c.getString(TAG_DIRECCION);
							String web = c.getString(TAG_WEB);
							String facebook = c.getString(TAG_FACEBOOK);
							String email = c.getString(TAG_EMAIL);
							String latitud = c.getString(TAG_LATITUD);
							String longitud = c.getString(TAG_LONGITUD);
							String parrafo = c.getString(TAG_PARRAFO);
							String fototiendaa = c.getString(TAG_FOTOTIENDA);
							String fototienda2 = c.getString(TAG_FOTOTIEND2);

							// This local valor_str hides the static field of the same name; only
							// the rating score derived from it is stored.
							String valor_str = c.getString(TAG_VALOR);
							String comenta = c.getString(TAG_COMENTA);
							String cadena = c.getString("cadena");
							String dto = c.getString(TAG_DTO);
							String cupon = c.getString(TAG_CUPON);
							String ini_dto = c.getString(TAG_INI_DTO);
							String fin_dto = c.getString(TAG_FIN_DTO);
							String fotocupon = c.getString(TAG_FOTOCUPON);
							String fondocupon = c.getString(TAG_FONDOCUPON);
							String textocupon = c.getString(TAG_TEXTOCUPON);
							String serie_cupon = c.getString(TAG_SERIE_CUPON);
							String key = c.getString(TAG_KEY);
							String resta_cupon = c.getString(TAG_RESTA_CUPON);
							String evento = c.getString(TAG_EVENTO);

							HashMap<String, String> map =
									new HashMap<String, String>();

							map.put(TAG_DISTANCIA, distancia_str);
							map.put(TAG_NOMBRE, nombre);
							map.put(TAG_CODITIENDA, coditienda);
							map.put(TAG_PROVINCIA, provincia);
							map.put(TAG_POBLACION, poblacion);
							map.put(TAG_TELEFONO, telefono);
							map.put(TAG_DIRECCION, direccion);
							map.put(TAG_WEB, web);
							map.put(TAG_FACEBOOK, facebook);
							map.put(TAG_EMAIL, email);
							map.put(TAG_LATITUD, latitud);
							map.put(TAG_LONGITUD, longitud);
							map.put(TAG_PARRAFO, parrafo);
							map.put(TAG_FOTOTIENDA, fototiendaa);
							map.put(TAG_FOTOTIEND2, fototienda2);
							map.put(TAG_COMENTA, comenta);
							map.put("codicadena", cadena);

							map.put(TAG_DTO, dto);
							map.put(TAG_CUPON, cupon);
							map.put(TAG_INI_DTO, ini_dto);
							map.put(TAG_FIN_DTO, fin_dto);
							map.put(TAG_FOTOCUPON, fotocupon);
							map.put(TAG_FONDOCUPON, fondocupon);
							map.put(TAG_TEXTOCUPON, textocupon);
							map.put(TAG_SERIE_CUPON, serie_cupon);
							map.put(TAG_KEY, key);
							map.put(TAG_RESTA_CUPON, resta_cupon);
							map.put(TAG_EVENTO, evento);

							// Convierte la valoracion en puntuacion
							Double valor = Double.parseDouble(valor_str);
							// Default score when no threshold below is passed, which covers
							// negative ratings.
							String puntua = "0";

							// Maps the rating to a score in steps of 5 from 0 to 50 using strict
							// thresholds. Example: 4.8 gives "50", 4.2 exactly gives "40" because
							// it is not above 4.2, and 0.2 gives "0".
							if (valor > 4.7) {
								puntua = "50";
							} else if (valor > 4.2) {
								puntua = "45";
							} else if (valor > 3.7) {
								puntua = "40";
							} else if (valor > 3.2) {
								puntua = "35";
							} else if (valor > 2.7) {
								puntua = "30";
							} else if (valor > 2.2) {
								puntua = "25";
							} else if (valor > 1.7) {
								puntua = "20";
							} else if (valor > 1.2) {
								puntua = "15";
							} else if (valor > 0.7) {
								puntua = "10";
							} else if (valor > 0.2) {
								puntua = "5";
							} else if (valor >= 0) {
								puntua = "0";
							}
							// The score text replaces the raw rating under the valor key, so the
							// list adapter and the store screen receive the score.
							map.put(TAG_VALOR, puntua);

							// adding HashList to ArrayList
							Controller.tiendasList2.add(map);
							// The same map object goes into both lists, so a change made to a row
							// through one list is visible through the other.
							Controller.tiendasList2b.add(map);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			/**
			 * Starts LoadAllPromos2, the third step, on the UI thread.
			 */
			protected void onPostExecute(String file_url) {
				runOnUiThread(new Runnable() {
					public void run() {
						new LoadAllPromos2().execute();
					}
				});
			}
		}
	}

	// Fetches the next ten nearby promotions when the list reaches its end. Rows are gathered into
	// filas in the background and added to Controller.promosList3 on the UI thread only after the
	// request ends.
	class LoadnextPromos extends AsyncTask<String, String, String> {
		/**
		 * Its own dialog field hides the activity's pDialog, so a page load never dismisses the
		 * dialog of the full reload.
		 */
		private ProgressDialog pDialog;
		/**
		 * Decided in onPreExecute: true when every promotion has been requested, in which case no
		 * dialog is shown and no request is sent.
		 */
		private boolean no_entro = false;
		/**
		 * Rows of this page only, appended to the shared list in onPostExecute.
		 */
		private ArrayList<HashMap<String, String>> filas = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			no_entro = false;
			// Something is left only while the requested count is below the total. Example: total
			// 25 and num_promos2 20 means five remain; total 20 and num_promos2 20 means none.
			if (Controller.total_promos > Controller.num_promos2) {
				pDialog = new ProgressDialog(MainActivity.this);
				pDialog.setMessage(getString(R.string.cargando));
				// Places the small loading dialog at the bottom of the screen, near the rows being
				// added.
				pDialog.getWindow().setGravity(Gravity.BOTTOM);
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			} else {
				no_entro = true;
			}
		}

		protected String doInBackground(String... args) {

			String productonext1 = "";
			String productonext2 = "";
			String productonext3 = "";
			String productonext4 = "";
			String productonext5 = "";
			String productonext6 = "";
			String productonext7 = "";
			String productonext8 = "";
			String productonext9 = "";
			String productonext10 = "";

			HashMap<String, String> prueba = new HashMap<String, String>();

			// Slots are filled the same way as in LoadnextPromos2; when no_entro is true every
			// slot stays empty.
			if (Controller.total_promos > Controller.num_promos2) {
				prueba = Controller.promosList1.get(Controller.num_promos2);
				productonext1 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promos > Controller.num_promos2 + 1) {
				prueba = Controller.promosList1.get(Controller.num_promos2 + 1);
				productonext2 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promos > Controller.num_promos2 + 2) {
				prueba = Controller.promosList1.get(Controller.num_promos2 + 2);
				productonext3 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promos > Controller.num_promos2 + 3) {
				prueba = Controller.promosList1.get(Controller.num_promos2 + 3);
				productonext4 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promos > Controller.num_promos2 + 4) {
				prueba = Controller.promosList1.get(Controller.num_promos2 + 4);
				productonext5 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promos > Controller.num_promos2 + 5) {
				prueba = Controller.promosList1.get(Controller.num_promos2 + 5);
				productonext6 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promos > Controller.num_promos2 + 6) {
				prueba = Controller.promosList1.get(Controller.num_promos2 + 6);
				productonext7 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promos > Controller.num_promos2 + 7) {
				prueba = Controller.promosList1.get(Controller.num_promos2 + 7);
				productonext8 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promos > Controller.num_promos2 + 8) {
				prueba = Controller.promosList1.get(Controller.num_promos2 + 8);
				productonext9 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promos > Controller.num_promos2 + 9) {
				prueba = Controller.promosList1.get(Controller.num_promos2 + 9);
				productonext10 = prueba.get(TAG_REFPRO);
			}

			// The counter advances even when no_entro is true, so it can grow past the total; the
			// total check stays false, so later calls keep skipping the request.
			Controller.num_promos2 = Controller.num_promos2 + 10;

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("refpro1", productonext1));
			params.add(new BasicNameValuePair("refpro2", productonext2));
			params.add(new BasicNameValuePair("refpro3", productonext3));
			params.add(new BasicNameValuePair("refpro4", productonext4));
			params.add(new BasicNameValuePair("refpro5", productonext5));
			params.add(new BasicNameValuePair("refpro6", productonext6));
			params.add(new BasicNameValuePair("refpro7", productonext7));
			params.add(new BasicNameValuePair("refpro8", productonext8));
			params.add(new BasicNameValuePair("refpro9", productonext9));
			params.add(new BasicNameValuePair("refpro10", productonext10));
			params.add(new BasicNameValuePair("idioma", idioma_telef));

			// Skips the network request when nothing is left; onPostExecute then adds the empty
			// filas.
			if (!no_entro) {

				JSONObject json = jParser.makeHttpRequest(url_diezpromos,
						"GET", params);

				try {
					// Checking for SUCCESS TAG
					int success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						productos = json.getJSONArray(TAG_PRODUCTOS);

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);

							String coditienda = c
									.getString(TAG_CODITIENDA);
							String refpro = c.getString(TAG_REFPRO);
							String precioneto = c.getString(TAG_PRECIONETO);
							String univenta = c.getString(TAG_UNIVENTA);
							String fotoofer = c.getString(TAG_FOTOOFER);
							String oferta = c.getString(TAG_OFERTA);
							String textoferta = c
									.getString(TAG_TEXTOFERTA);
							String fec_fin_oferta = c
									.getString(TAG_FIN_OFER);
							String nomtienda = c.getString(TAG_NOMTIENDA);
							String tiendacadena = c
									.getString(TAG_TIENDACADENA);
							String webprod = c.getString(TAG_WEBPROD);
							Log.i("El webprod1 es:", webprod + "");

							// creating new HashMap
							map3 = new HashMap<String, String>();

							// Each row gets a new map assigned to the map3 field before it is
							// filled, so earlier rows in filas keep their own values.
							map3.put(TAG_CODITIENDA, coditienda);
							map3.put(TAG_REFPRO, refpro);
							map3.put(TAG_PRECIONETO, precioneto);
							map3.put(TAG_UNIVENTA, univenta);
							map3.put(TAG_FOTOOFER, fotoofer);
							map3.put(TAG_OFERTA, oferta);
							map3.put(TAG_TEXTOFERTA, textoferta);
							map3.put(TAG_FIN_OFER, fec_fin_oferta);
							map3.put(TAG_NOMTIENDA, nomtienda);
							map3.put(TAG_TIENDACADENA, tiendacadena);
							map3.put(TAG_WEBPROD, webprod);

							// adding HashList to ArrayList
							filas.add(map3);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			return null;
		}

		/**
		 * Adds the page to the list on the UI thread and refreshes the page's list view so the new
		 * rows appear.
		 */
		@Override
		protected void onPostExecute(String file_url) {
			// The dialog exists only when onPreExecute created it, so it is dismissed only in that
			// case.
			if (!no_entro) {
				pDialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// Appended to the list that page 0's adapter was built on, so the adapter
					// shows the new rows after invalidateViews.
					Controller.promosList3.addAll(filas);
					// Brings Controller.num_promos up to the number of promotions requested so
					// far.
					Controller.num_promos = Controller.num_promos2;
					// Because getItemPosition returns POSITION_UNCHANGED this keeps the pages;
					// invalidateViews redraws the rows.
					adapter.notifyDataSetChanged();
					listView2.invalidateViews();
				}
			});
		}
	}

	// Next-page loader for the promotions of the day, working like LoadnextPromos but with
	// Controller.promosListdia1 as the reference source and Controller.promosListdia2 as the shown
	// list.
	class LoadnextPromosdia extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;
		private boolean no_entro = false;
		private ArrayList<HashMap<String, String>> filas = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			no_entro = false;
			// Skips the dialog and the request once Controller.num_promosdia2 has reached
			// Controller.total_promosdia.
			if (Controller.total_promosdia > Controller.num_promosdia2) {
				pDialog = new ProgressDialog(MainActivity.this);
				pDialog.setMessage(getString(R.string.cargando));
				pDialog.getWindow().setGravity(Gravity.BOTTOM);
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			} else {
				no_entro = true;
			}
		}

		protected String doInBackground(String... args) {

			String productonext1 = "";
			String productonext2 = "";
			String productonext3 = "";
			String productonext4 = "";
			String productonext5 = "";
			String productonext6 = "";
			String productonext7 = "";
			String productonext8 = "";
			String productonext9 = "";
			String productonext10 = "";

			HashMap<String, String> prueba = new HashMap<String, String>();

			if (Controller.total_promosdia > Controller.num_promosdia2) {
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2);
				productonext1 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promosdia > Controller.num_promosdia2 + 1) {
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 1);
				productonext2 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promosdia > Controller.num_promosdia2 + 2) {
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 2);
				productonext3 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promosdia > Controller.num_promosdia2 + 3) {
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 3);
				productonext4 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promosdia > Controller.num_promosdia2 + 4) {
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 4);
				productonext5 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promosdia > Controller.num_promosdia2 + 5) {
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 5);
				productonext6 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promosdia > Controller.num_promosdia2 + 6) {
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 6);
				productonext7 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promosdia > Controller.num_promosdia2 + 7) {
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 7);
				productonext8 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promosdia > Controller.num_promosdia2 + 8) {
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 8);
				productonext9 = prueba.get(TAG_REFPRO);
			}
			if (Controller.total_promosdia > Controller.num_promosdia2 + 9) {
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2 + 9);
				productonext10 = prueba.get(TAG_REFPRO);
			}

			// Advances by ten whether or not the request is sent.
			Controller.num_promosdia2 = Controller.num_promosdia2 + 10;

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("refpro1", productonext1));
			params.add(new BasicNameValuePair("refpro2", productonext2));
			params.add(new BasicNameValuePair("refpro3", productonext3));
			params.add(new BasicNameValuePair("refpro4", productonext4));
			params.add(new BasicNameValuePair("refpro5", productonext5));
			params.add(new BasicNameValuePair("refpro6", productonext6));
			params.add(new BasicNameValuePair("refpro7", productonext7));
			params.add(new BasicNameValuePair("refpro8", productonext8));
			params.add(new BasicNameValuePair("refpro9", productonext9));
			params.add(new BasicNameValuePair("refpro10", productonext10));
			params.add(new BasicNameValuePair("idioma", idioma_telef));

			// When nothing is left the request is skipped and filas stays empty.
			if (!no_entro) {
				JSONObject json = jParser.makeHttpRequest(url_diezpromos,
						"GET", params);

				try {
					// Checking for SUCCESS TAG
					int success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						productos = json.getJSONArray(TAG_PRODUCTOS);

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);

							String coditienda = c
									.getString(TAG_CODITIENDA);
							String refpro = c.getString(TAG_REFPRO);
							String precioneto = c.getString(TAG_PRECIONETO);
							String univenta = c.getString(TAG_UNIVENTA);
							String fotoofer = c.getString(TAG_FOTOOFER);
							String oferta = c.getString(TAG_OFERTA);
							String textoferta = c
									.getString(TAG_TEXTOFERTA);
							String fec_fin_oferta = c
									.getString(TAG_FIN_OFER);
							String nomtienda = c.getString(TAG_NOMTIENDA);
							String tiendacadena = c
									.getString(TAG_TIENDACADENA);
							String webprod = c.getString(TAG_WEBPROD);
							Log.i("El webprod2 es:", webprod + "");

							// creating new HashMap
							HashMap<String, String> map =
									new HashMap<String, String>();

							// adding each child node to HashMap key =>
							// value
							map.put(TAG_CODITIENDA, coditienda);
							map.put(TAG_REFPRO, refpro);
							map.put(TAG_PRECIONETO, precioneto);
							map.put(TAG_UNIVENTA, univenta);
							map.put(TAG_FOTOOFER, fotoofer);
							map.put(TAG_OFERTA, oferta);
							map.put(TAG_TEXTOFERTA, textoferta);
							map.put(TAG_FIN_OFER, fec_fin_oferta);
							map.put(TAG_NOMTIENDA, nomtienda);
							map.put(TAG_TIENDACADENA, tiendacadena);
							map.put(TAG_WEBPROD, webprod);

							// adding HashList to ArrayList
							filas.add(map);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// Dismisses the bottom dialog only when onPreExecute showed one.
			if (!no_entro) {
				pDialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// Appends this page to the list page 2 displays, then redraws its list view.
					Controller.promosListdia2.addAll(filas);

					adapter.notifyDataSetChanged();
					listView3.invalidateViews();
				}
			});
		}
	}

	// Next-page loader for stores: requests ten codes from Controller.tiendasList1 starting at
	// Controller.num_tiend2, sorts the returned stores and appends them to Controller.tiendasList2
	// on the UI thread.
	class LoadnextTienda extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;
		private boolean no_entro = false;
		private ArrayList<HashMap<String, String>> filas = new ArrayList<HashMap<String, String>>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			no_entro = false;
			// Nothing is left once Controller.num_tiend2 has reached Controller.total_tiendas;
			// then no dialog and no request.
			if (Controller.total_tiendas > Controller.num_tiend2) {
				pDialog = new ProgressDialog(MainActivity.this);
				pDialog.setMessage(getString(R.string.cargando));
				pDialog.getWindow().setGravity(Gravity.BOTTOM);
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			} else {
				no_entro = true;
			}
		}

		protected String doInBackground(String... args) {

			String tiendanext1 = "";
			String tiendanext2 = "";
			String tiendanext3 = "";
			String tiendanext4 = "";
			String tiendanext5 = "";
			String tiendanext6 = "";
			String tiendanext7 = "";
			String tiendanext8 = "";
			String tiendanext9 = "";
			String tiendanext10 = "";

			HashMap<String, String> prueba = new HashMap<String, String>();

			if (Controller.total_tiendas > Controller.num_tiend2) {
				prueba = Controller.tiendasList1.get(Controller.num_tiend2);
				tiendanext1 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.total_tiendas > Controller.num_tiend2 + 1) {
				prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 1);
				tiendanext2 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.total_tiendas > Controller.num_tiend2 + 2) {
				prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 2);
				tiendanext3 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.total_tiendas > Controller.num_tiend2 + 3) {
				prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 3);
				tiendanext4 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.total_tiendas > Controller.num_tiend2 + 4) {
				prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 4);
				tiendanext5 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.total_tiendas > Controller.num_tiend2 + 5) {
				prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 5);
				tiendanext6 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.total_tiendas > Controller.num_tiend2 + 6) {
				prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 6);
				tiendanext7 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.total_tiendas > Controller.num_tiend2 + 7) {
				prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 7);
				tiendanext8 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.total_tiendas > Controller.num_tiend2 + 8) {
				prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 8);
				tiendanext9 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.total_tiendas > Controller.num_tiend2 + 9) {
				prueba = Controller.tiendasList1.get(Controller.num_tiend2 + 9);
				tiendanext10 = prueba.get(TAG_CODITIENDA);
			}

			// The counter advances by ten even on a skipped run.
			Controller.num_tiend2 = Controller.num_tiend2 + 10;

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("coditien1", tiendanext1));
			params.add(new BasicNameValuePair("coditien2", tiendanext2));
			params.add(new BasicNameValuePair("coditien3", tiendanext3));
			params.add(new BasicNameValuePair("coditien4", tiendanext4));
			params.add(new BasicNameValuePair("coditien5", tiendanext5));
			params.add(new BasicNameValuePair("coditien6", tiendanext6));
			params.add(new BasicNameValuePair("coditien7", tiendanext7));
			params.add(new BasicNameValuePair("coditien8", tiendanext8));
			params.add(new BasicNameValuePair("coditien9", tiendanext9));
			params.add(new BasicNameValuePair("coditien10", tiendanext10));
			params.add(new BasicNameValuePair("idioma", idioma_telef));

			// Only a run with codes left sends the request; the parsing below matches
			// LoadnextTienda2.
			if (!no_entro) {
				// getting JSON string from URL
				JSONObject json = jParser.makeHttpRequest(url_dieztiendas,
						"GET", params);
				// Logs the parameters after the request has been made, for checking which codes
				// were sent.
				Log.i("Los parametros pa la lectura son:", " " + params);

				try {
					// Checking for SUCCESS TAG
					int success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						tiendas = json.getJSONArray(TAG_TIENDAS);

						// Replaces Controller.tiendasList3 with a fresh scratch list for this
						// page's sort.
						Controller.tiendasList3 =
								new ArrayList<HashMap<String, String>>();

						for (int i = 0; i < tiendas.length(); i++) {
							JSONObject c = tiendas.getJSONObject(i);
							Double distancia;
							Double lati = Double.parseDouble(c
									.getString(TAG_LATITUD));

							Double longi = Double.parseDouble(c
									.getString(TAG_LONGITUD));

							// Distancia aproximada: suma de las diferencias de
							// latitud y longitud (se supone superficie plana)
							distancia = 0.0;
							Double dif_lat = Controller.mi_latitud - lati;
							Double dif_lon = Controller.mi_longitud - longi;
							if (dif_lat < 0) {
								dif_lat = dif_lat * -1;
							}
							if (dif_lon < 0) {
								dif_lon = dif_lon * -1;
							}
							distancia = dif_lat + dif_lon;
							distancia = distancia / 0.01322;

							String pattern = "00000.000";
							DecimalFormat decimalFormat = new DecimalFormat(
									pattern);
							String distancia_str = decimalFormat
									.format(distancia);

							HashMap<String, String> map =
									new HashMap<String, String>();

							// La clave guarda la posicion en el JSON para
							// recuperarla tras ordenar
							map.put(TAG_DISTANCIA, distancia_str);
							map.put("clave", Integer.toString(i));

							Controller.tiendasList3.add(map);

						}
						Collections.sort(Controller.tiendasList3,
								new MyownerComparator());

						// Builds the full rows in sorted order by following each scratch entry's
						// saved JSON position.
						for (int x = 0; x < tiendas.length(); x++) {
							HashMap<String, String> localhash = Controller.tiendasList3.get(x);
							String clave = localhash.get("clave");

							JSONObject c = tiendas.getJSONObject(Integer
									.valueOf(clave));
							Double distancia;
							Double lati = Double.parseDouble(c
									.getString(TAG_LATITUD));
							Double longi = Double.parseDouble(c
									.getString(TAG_LONGITUD));

							distancia = 0.0;
							Double dif_lat = Controller.mi_latitud - lati;
							Double dif_lon = Controller.mi_longitud - longi;
							if (dif_lat < 0) {
								dif_lat = dif_lat * -1;
							}
							if (dif_lon < 0) {
								dif_lon = dif_lon * -1;
							}
							distancia = dif_lat + dif_lon;
							distancia = distancia / 0.01322;

							String pattern = "00000.000";
							DecimalFormat decimalFormat = new DecimalFormat(
									pattern);
							String distancia_str = decimalFormat
									.format(distancia);

							String nombre = c.getString(TAG_NOMBRE);
							String coditienda = c
									.getString(TAG_CODITIENDA);
							String provincia = c.getString(TAG_PROVINCIA);
							String poblacion = c.getString(TAG_POBLACION);
							String telefono = c.getString(TAG_TELEFONO);
							String direccion = c.getString(TAG_DIRECCION);
							String web = c.getString(TAG_WEB);
							String facebook = c.getString(TAG_FACEBOOK);
							String email = c.getString(TAG_EMAIL);
							String latitud = c.getString(TAG_LATITUD);
							String longitud = c.getString(TAG_LONGITUD);
							String parrafo = c.getString(TAG_PARRAFO);
							String fototiendaa = c
									.getString(TAG_FOTOTIENDA);
							String fototienda2 = c
									.getString(TAG_FOTOTIEND2);

							String valor_str = c.getString(TAG_VALOR);
							String comenta = c.getString(TAG_COMENTA);
							String cadena = c.getString("cadena");
							String dto = c.getString(TAG_DTO);
							String cupon = c.getString(TAG_CUPON);
							String ini_dto = c.getString(TAG_INI_DTO);
							String fin_dto = c.getString(TAG_FIN_DTO);
							String fotocupon = c.getString(TAG_FOTOCUPON);
							String fondocupon =
									c.getString(TAG_FONDOCUPON);
							String textocupon =
									c.getString(TAG_TEXTOCUPON);
							String serie_cupon = c.getString(TAG_SERIE_CUPON);
							String key = c.getString(TAG_KEY);
							String resta_cupon = c
									.getString(TAG_RESTA_CUPON);
							String evento = c.getString(TAG_EVENTO);

							HashMap<String, String> map =
									new HashMap<String, String>();

							map.put(TAG_DISTANCIA, distancia_str);
							map.put(TAG_NOMBRE, nombre);
							map.put(TAG_CODITIENDA, coditienda);
							map.put(TAG_PROVINCIA, provincia);
							map.put(TAG_POBLACION, poblacion);
							map.put(TAG_TELEFONO, telefono);
							map.put(TAG_DIRECCION, direccion);
							map.put(TAG_WEB, web);
							map.put(TAG_FACEBOOK, facebook);
							map.put(TAG_EMAIL, email);
							map.put(TAG_LATITUD, latitud);
							map.put(TAG_LONGITUD, longitud);
							map.put(TAG_PARRAFO, parrafo);
							map.put(TAG_FOTOTIENDA, fototiendaa);
							map.put(TAG_FOTOTIEND2, fototienda2);
							map.put(TAG_COMENTA, comenta);
							map.put("codicadena", cadena);

							map.put(TAG_DTO, dto);
							map.put(TAG_CUPON, cupon);
							map.put(TAG_INI_DTO, ini_dto);
							map.put(TAG_FIN_DTO, fin_dto);
							map.put(TAG_FOTOCUPON, fotocupon);
							map.put(TAG_FONDOCUPON, fondocupon);
							map.put(TAG_TEXTOCUPON, textocupon);
							map.put(TAG_SERIE_CUPON, serie_cupon);
							map.put(TAG_KEY, key);
							map.put(TAG_RESTA_CUPON, resta_cupon);
							map.put(TAG_EVENTO, evento);

							// Convierte la valoracion en puntuacion
							Double valor = Double.parseDouble(valor_str);
							// Same rating-to-score thresholds as in LoadnextTienda2, so a store
							// shows the same score whichever loader added it.
							String puntua = "0";

							if (valor > 4.7) {
								puntua = "50";
							} else if (valor > 4.2) {
								puntua = "45";
							} else if (valor > 3.7) {
								puntua = "40";
							} else if (valor > 3.2) {
								puntua = "35";
							} else if (valor > 2.7) {
								puntua = "30";
							} else if (valor > 2.2) {
								puntua = "25";
							} else if (valor > 1.7) {
								puntua = "20";
							} else if (valor > 1.2) {
								puntua = "15";
							} else if (valor > 0.7) {
								puntua = "10";
							} else if (valor > 0.2) {
								puntua = "5";
							} else if (valor >= 0) {
								puntua = "0";
							}
							map.put(TAG_VALOR, puntua);

							// adding HashList to ArrayList
							filas.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			return null;
		}

		/**
		 * Adds the page's stores on the UI thread; these rows go to Controller.tiendasList2 only,
		 * not to tiendasList2b.
		 */
		@Override
		protected void onPostExecute(String file_url) {
			if (!no_entro) {
				pDialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// Appended to the list page 1's adapter was built on, then the list view is
					// redrawn.
					Controller.tiendasList2.addAll(filas);
					listView.invalidateViews();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	// Fetches the details of the single store in tienda_abrir for a tapped promotion, keeps them
	// in this task's fields and in the activity's static coupon fields, and on the UI thread opens
	// either the coupon flow or the store screen.
	class LoadTiendaPromo extends AsyncTask<String, String, String> {

		/**
		 * Per-run copies of the store data; the empty defaults let onPostExecute detect that no
		 * store was read.
		 */
		private String distancia = "";
		private String nombre = "";
		private String coditienda = "";
		private String provincia = "";
		private String poblacion = "";
		private String telefono = "";
		private String direccion = "";
		private String web = "";
		private String facebook = "";
		private String email = "";
		private String latitud = "";
		private String longitud = "";
		private String parrafo = "";
		private String fototiendaa = "";
		private String fototienda2 = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {

			String tiendanext1 = "";
			String tiendanext2 = "";
			String tiendanext3 = "";
			String tiendanext4 = "";
			String tiendanext5 = "";
			String tiendanext6 = "";
			String tiendanext7 = "";
			String tiendanext8 = "";
			String tiendanext9 = "";
			String tiendanext10 = "";

			// Only the first slot carries a code; the other nine are sent empty, so the ten-stores
			// endpoint is asked for this one store.
			tiendanext1 = tienda_abrir;

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("coditien1", tiendanext1));
			params.add(new BasicNameValuePair("coditien2", tiendanext2));
			params.add(new BasicNameValuePair("coditien3", tiendanext3));
			params.add(new BasicNameValuePair("coditien4", tiendanext4));
			params.add(new BasicNameValuePair("coditien5", tiendanext5));
			params.add(new BasicNameValuePair("coditien6", tiendanext6));
			params.add(new BasicNameValuePair("coditien7", tiendanext7));
			params.add(new BasicNameValuePair("coditien8", tiendanext8));
			params.add(new BasicNameValuePair("coditien9", tiendanext9));
			params.add(new BasicNameValuePair("coditien10", tiendanext10));
			params.add(new BasicNameValuePair("idioma", idioma_telef));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_dieztiendas,
					"GET", params);

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					tiendas = json.getJSONArray(TAG_TIENDAS);

					// Rebuilt for each run, one entry per returned store with its distance and
					// JSON position; it is not sorted, so the entries stay in response order.
					tienda_abierta =
							new ArrayList<HashMap<String, String>>();

					for (int i = 0; i < tiendas.length(); i++) {
						JSONObject c = tiendas.getJSONObject(i);
						Double distancia;
						Double lati = Double.parseDouble(c
								.getString(TAG_LATITUD));

						Double longi = Double.parseDouble(c
								.getString(TAG_LONGITUD));

						// Distancia aproximada: suma de las diferencias de
						// latitud y longitud (se supone superficie plana)
						distancia = 0.0;
						Double dif_lat = Controller.mi_latitud - lati;
						Double dif_lon = Controller.mi_longitud - longi;
						if (dif_lat < 0) {
							dif_lat = dif_lat * -1;
						}
						if (dif_lon < 0) {
							dif_lon = dif_lon * -1;
						}
						distancia = dif_lat + dif_lon;
						distancia = distancia / 0.01322;

						String pattern = "00000.000";
						DecimalFormat decimalFormat = new DecimalFormat(
								pattern);
						String distancia_str = decimalFormat
								.format(distancia);

						HashMap<String, String> map =
								new HashMap<String, String>();

						map.put(TAG_DISTANCIA, distancia_str);
						map.put("clave", Integer.toString(i));

						tienda_abierta.add(map);

					}

					// Reads each returned store in turn and overwrites the same fields, so if the
					// response holds more than one store the last one's data is what remains.
					for (int x = 0; x < tiendas.length(); x++) {
						HashMap<String, String> localhash = tienda_abierta.get(x);
						String clave = localhash.get("clave");

						JSONObject c = tiendas.getJSONObject(Integer
								.valueOf(clave));
						Double distancia;
						Double lati = Double.parseDouble(c
								.getString(TAG_LATITUD));
						Double longi = Double.parseDouble(c
								.getString(TAG_LONGITUD));

						distancia = 0.0;
						Double dif_lat = Controller.mi_latitud - lati;
						Double dif_lon = Controller.mi_longitud - longi;
						if (dif_lat < 0) {
							dif_lat = dif_lat * -1;
						}
						if (dif_lon < 0) {
							dif_lon = dif_lon * -1;
						}
						distancia = dif_lat + dif_lon;
						distancia = distancia / 0.01322;

						String pattern = "00000.000";
						DecimalFormat decimalFormat = new DecimalFormat(
								pattern);
						String distancia_str = decimalFormat
								.format(distancia);
						// this.distancia names the task's text field, which the local Double named
						// distancia hides inside the loop.
						this.distancia = distancia_str;

						nombre = c.getString(TAG_NOMBRE);
						// Also stored in the static field that leer_cupon sends as the store name.
						nombre_tienda = c.getString(TAG_NOMBRE);
						coditienda = c.getString(TAG_CODITIENDA);
						provincia = c.getString(TAG_PROVINCIA);
						poblacion = c.getString(TAG_POBLACION);
						telefono = c.getString(TAG_TELEFONO);
						direccion = c.getString(TAG_DIRECCION);
						web = c.getString(TAG_WEB);
						facebook = c.getString(TAG_FACEBOOK);
						email = c.getString(TAG_EMAIL);
						latitud = c.getString(TAG_LATITUD);
						longitud = c.getString(TAG_LONGITUD);
						parrafo = c.getString(TAG_PARRAFO);
						fototiendaa = c.getString(TAG_FOTOTIENDA);
						fototienda2 = c.getString(TAG_FOTOTIEND2);

						// These assignments write the activity's static fields, since this task
						// declares no fields with these names; leer_cupon reads them afterwards.
						valor_str = c.getString(TAG_VALOR);
						comenta = c.getString(TAG_COMENTA);
						dto = c.getString(TAG_DTO);
						cupon = c.getString(TAG_CUPON);
						ini_dto = c.getString(TAG_INI_DTO);
						fin_dto = c.getString(TAG_FIN_DTO);
						fotocupon = c.getString(TAG_FOTOCUPON);
						fondocupon = c.getString(TAG_FONDOCUPON);
						textocupon = c.getString(TAG_TEXTOCUPON);
						serie_cupon = c.getString(TAG_SERIE_CUPON);
						key = c.getString(TAG_KEY);
						resta_cupon = c.getString(TAG_RESTA_CUPON);
						evento = c.getString(TAG_EVENTO);

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs after the store data is read; its UI-thread step chooses between opening the coupon
		 * and opening the store screen.
		 */
		protected void onPostExecute(String file_url) {
			// Sin tienda leida no hay nada que abrir
			if (coditienda.equals("")) {
				// coditienda stays empty when the request failed, success was not 1, or the
				// response held no store, so nothing is opened.
				return;
			}
			runOnUiThread(new Runnable() {
				public void run() {

					// Convierte la valoracion en puntuacion
					Double valor = Double.parseDouble(valor_str);
					String puntua = "0";

					// Converts the static valor_str set in doInBackground into the 0 to 50 score
					// with the same thresholds as the store loaders; 3.8 gives "40".
					if (valor > 4.7) {
						puntua = "50";
					} else if (valor > 4.2) {
						puntua = "45";
					} else if (valor > 3.7) {
						puntua = "40";
					} else if (valor > 3.2) {
						puntua = "35";
					} else if (valor > 2.7) {
						puntua = "30";
					} else if (valor > 2.2) {
						puntua = "25";
					} else if (valor > 1.7) {
						puntua = "20";
					} else if (valor > 1.2) {
						puntua = "15";
					} else if (valor > 0.7) {
						puntua = "10";
					} else if (valor > 0.2) {
						puntua = "5";
					} else if (valor >= 0) {
						puntua = "0";
					}

					// Con el filtro de cupones activo, una promo cercana
					// abre directamente el cupon
					if (Controller.navega_tienda == "2" && Controller.activado_filtro_cupon) {
						// Only a nearby promotion tapped with the coupon filter on takes this
						// path; the access is recorded as "cupon" for the tapped store.
						funcion = "cupon";
						coditien_selec = tienda_abrir;
						new grabar_acceso().execute();
						// leer_cupon reads tienda_abrir and the static coupon fields this task
						// set, so it can only start after doInBackground has filled them, as it
						// does here.
						new leer_cupon().execute();

					} else {
						// The store screen gets the same param1 to param26 layout that
						// LeerseccionesTienda builds for store rows, here filled from the freshly
						// read store.
						Bundle b = new Bundle();

						b.putString("param1", tienda_abrir);
						b.putString("param2", nombre);
						b.putString("param3", distancia);
						b.putString("param4", poblacion);
						b.putString("param5", provincia);
						b.putString("param6", direccion);
						b.putString("param7", telefono);
						b.putString("param8", web);
						b.putString("param8b", facebook);
						b.putString("param9", email);
						b.putString("param10", latitud);
						b.putString("param11", longitud);
						b.putString("param12", fototienda2);
						// Carries the tapped promotion's reference, whereas a store opened from
						// the store list sends an empty param13.
						b.putString("param13", promosel);
						// The converted score, not the raw rating, goes to the store screen.
						b.putString("param14", puntua);
						b.putString("param15", comenta);
						b.putString("param16", dto);
						b.putString("param17", cupon);
						b.putString("param18", ini_dto);
						b.putString("param19", fin_dto);
						b.putString("param20", fotocupon);
						b.putString("param21", fondocupon);
						b.putString("param22", textocupon);
						b.putString("param23", serie_cupon);
						b.putString("param24", key);
						b.putString("param25", resta_cupon);
						b.putString("param26", evento);

						Intent tiendasIntent = new Intent().setClass(
								MainActivity.this, UnatiendaActivity.class);

						tiendasIntent.putExtras(b);
						startActivity(tiendasIntent);
					}

				}
			});
		}
	}

	// Loads the sections of the store in tienda_abrir into Controller.seccionesList2, then routes
	// by navega_tienda: a store row opens the store screen directly, a promotion row first runs
	// LoadTiendaPromo.
	class LeerseccionesTienda extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Uses the activity's shared pDialog field; it is dismissed when this task finishes.
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage(getString(R.string.cargando_empresa));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {

			String navega_tienda = Controller.navega_tienda;
			String navega_tienda1 = Controller.navega_tienda;
			String navega_tienda2 = Controller.navega_tienda;

			// A fresh list for this store's sections, replacing any from the store opened before.
			Controller.seccionesList2 = new ArrayList<HashMap<String, String>>();

			// Resets the section selection to the first section, "1", before the store screen
			// opens.
			Controller.pos_sel = 0;
			Controller.pos_sel_ant = 0;
			Controller.seccion = "1";
			Controller.seccion_ant = "1";

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Requests sections for the tapped store in the device language.
			params.add(new BasicNameValuePair("coditien", tienda_abrir));
			params.add(new BasicNameValuePair("idioma", idioma_telef));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(
					url_secciones_tienda, "GET", params);

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					// Sections are appended in response order; a response without success leaves
					// the new list empty.
					jsonsecciones = json.getJSONArray(TAG_SECCIONES);

					for (int i = 0; i < jsonsecciones.length(); i++) {
						JSONObject c = jsonsecciones.getJSONObject(i);

						String nomseccion = c.getString(TAG_NOMSECCION);
						String seccion = c.getString(TAG_SECCION);

						HashMap<String, String> map =
								new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_NOMSECCION, nomseccion);
						map.put(TAG_SECCION, seccion);

						// adding HashList to ArrayList
						Controller.seccionesList2.add(map);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			// The store data comes either from the tapped list row or from a further request,
			// depending on the page the tap came from.
			runOnUiThread(new Runnable() {
				public void run() {
					// navega_tienda "1" means the tap came from the store page, whose row already
					// holds every field the store screen needs.
					if (Controller.navega_tienda == "1") {
						// tiendasel must still point at the tapped row of Controller.tiendasList2;
						// it is set by the store page's click handler just before this task
						// starts.
						HashMap<String, String> prueba = Controller.tiendasList2.get(tiendasel);
						tienda_abrir = prueba.get(TAG_CODITIENDA);
						String str_nombre = prueba.get(TAG_NOMBRE);

						String distancia = prueba.get(TAG_DISTANCIA);
						String str_foto = prueba.get(TAG_FOTOTIEND2);
						String str_poblacion = prueba.get(TAG_POBLACION);
						String str_provincia = prueba.get(TAG_PROVINCIA);
						String str_direccion = prueba.get(TAG_DIRECCION);
						String str_telefono = prueba.get(TAG_TELEFONO);
						String str_web = prueba.get(TAG_WEB);
						String str_facebook = prueba.get(TAG_FACEBOOK);
						String str_email = prueba.get(TAG_EMAIL);
						String str_latitud = prueba.get(TAG_LATITUD);
						String str_longitud = prueba.get(TAG_LONGITUD);
						// Opening a store from the store list carries no promotion, so param13 is
						// empty.
						String str_promopota = "";
						// The row's valor already holds the 0 to 50 score set by the store
						// loaders, so no conversion is needed here.
						String str_valor = prueba.get(TAG_VALOR);
						String str_comenta = prueba.get(TAG_COMENTA);
						String str_dto = prueba.get(TAG_DTO);
						String str_cupon = prueba.get(TAG_CUPON);
						String str_ini_dto = prueba.get(TAG_INI_DTO);
						String str_fin_dto = prueba.get(TAG_FIN_DTO);
						String str_fotocupon = prueba.get(TAG_FOTOCUPON);
						String str_fondocupon = prueba.get(TAG_FONDOCUPON);
						String str_textocupon =
								prueba.get(TAG_TEXTOCUPON);
						String str_serie_cupon = prueba.get(TAG_SERIE_CUPON);
						String str_key = prueba.get(TAG_KEY);
						String str_resta_cupon =
								prueba.get(TAG_RESTA_CUPON);
						String str_evento = prueba.get(TAG_EVENTO);

						Bundle b = new Bundle();

						b.putString("param1", tienda_abrir);
						b.putString("param2", str_nombre);
						b.putString("param3", distancia);
						b.putString("param4", str_poblacion);
						b.putString("param5", str_provincia);
						b.putString("param6", str_direccion);
						b.putString("param7", str_telefono);
						b.putString("param8", str_web);
						b.putString("param8b", str_facebook);
						b.putString("param9", str_email);
						b.putString("param10", str_latitud);
						b.putString("param11", str_longitud);
						b.putString("param12", str_foto);
						b.putString("param13", str_promopota);
						b.putString("param14", str_valor);
						b.putString("param15", str_comenta);
						b.putString("param16", str_dto);
						b.putString("param17", str_cupon);
						b.putString("param18", str_ini_dto);
						b.putString("param19", str_fin_dto);
						b.putString("param20", str_fotocupon);
						b.putString("param21", str_fondocupon);
						b.putString("param22", str_textocupon);
						b.putString("param23", str_serie_cupon);
						b.putString("param24", str_key);
						b.putString("param25", str_resta_cupon);
						b.putString("param26", str_evento);

						Intent tiendasIntent = new Intent().setClass(
								MainActivity.this, UnatiendaActivity.class);

						tiendasIntent.putExtras(b);
						startActivity(tiendasIntent);
					}
					// Promotion rows only carry promotion fields, so the store is fetched by
					// LoadTiendaPromo before anything opens.
					if (Controller.navega_tienda == "2") {
						new LoadTiendaPromo().execute();
					}
					if (Controller.navega_tienda == "3") {
						new LoadTiendaPromo().execute();
					}
				}
			});
		}
	}

	// Records one access on the server for coditien_selec and funcion; it changes no screen state
	// except clearing funcion once it ends.
	class grabar_acceso extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected String doInBackground(String... args) {
			// The same moment is sent twice: as a day in yyyy-MM-dd and as a full timestamp in
			// yyyy-MM-dd HH:mm:ss, both in the device's time zone.
			Date fecha = new Date();
			SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdf =
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String fecha_f = "";
			fecha_f = sdfc.format(fecha);
			String fecha_ahora = sdf.format(fecha);

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Uses the first entry of Controller.mDomainAccounts as the user id, as the other
			// user-specific requests do.
			params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts
					.get(0)));
			params.add(new BasicNameValuePair("fecha", fecha_f));
			params.add(new BasicNameValuePair("momento", fecha_ahora));
			// coditien_selec must be set by the caller before this task starts; every caller sets
			// it together with funcion.
			params.add(new BasicNameValuePair("coditienda", coditien_selec));
			// The product reference is always sent empty, and the section comes from
			// Controller.seccion.
			params.add(new BasicNameValuePair("refpro", ""));
			params.add(new BasicNameValuePair("seccion", Controller.seccion));
			params.add(new BasicNameValuePair("funcion", funcion));
			params.add(new BasicNameValuePair("latitud", Controller.mi_latitud + ""));
			params.add(new BasicNameValuePair("longitud", Controller.mi_longitud + ""));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_graba_acceso, "GET",
					params);

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);
				// The result is only logged; a failed record does not affect navigation.
				Log.i("El success1 = ", " " + success);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Clears funcion on the UI thread so a later access is not recorded with a stale label.
		 */
		protected void onPostExecute(String file_url) {
			runOnUiThread(new Runnable() {
				public void run() {
					funcion = "";
				}
			});
		}
	}

	// Lee cupon
	class leer_cupon extends AsyncTask<String, String, String> {
		/**
		 * leer_cupon checks whether the user already holds the coupon of the store in tienda_abrir
		 * and then opens the coupon screen; it shows the shared progress dialog while it runs.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage(getString(R.string.leyendo_cupon));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected String doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Identifies the user, the store and the coupon series; the series comes from the
			// static serie_cupon that LoadTiendaPromo filled.
			params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts
					.get(0)));
			params.add(new BasicNameValuePair("coditienda", tienda_abrir));
			params.add(new BasicNameValuePair("cupon", serie_cupon));

			Log.i("claves leyendo cupones", "tienda: " + tienda_abrir
					+ " cupon: " + serie_cupon);

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_leer_cupon, "GET",
					params);

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);
				Log.i("El success_cupon = ", " " + success);

				if (success == 1) {
					// The coupon rows returned for this user, store and series.
					jsoncupones = json.getJSONArray("cupones");
					// Starts as "no" and becomes "si" as soon as the array has any element; an
					// empty array leaves "no".
					existe_cupon = "no";
					// El usuario ya tiene el cupon si hay algun registro
					for (int i = 0; i < jsoncupones.length(); i++) {
						// Each element is fetched only to confirm it exists; its content is not
						// used.
						jsoncupones.getJSONObject(i);
						existe_cupon = "si";
					}

				} else {
					// A response without success is treated as the user not holding the coupon.
					existe_cupon = "no";
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure is also treated as not holding the coupon, so the coupon screen
				// still opens.
				existe_cupon = "no";
			}

			return null;
		}

		/**
		 * Opens CuponActivity from the static store and coupon fields plus the result of the
		 * check.
		 */
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();

			// The coupon screen gets store code, name, discount, coupon value, end date, artwork,
			// text, series, key and whether the user already holds the coupon, as param1 to
			// param11.
			Intent mainIntent = new Intent().setClass(MainActivity.this,
					CuponActivity.class);
			Bundle b = new Bundle();
			b.putString("param1", tienda_abrir);
			b.putString("param2", nombre_tienda);
			b.putString("param3", dto);
			b.putString("param4", cupon);
			b.putString("param5", fin_dto);
			b.putString("param6", fotocupon);
			b.putString("param7", fondocupon);
			b.putString("param8", textocupon);
			b.putString("param9", serie_cupon);
			b.putString("param10", key);
			// "si" or "no", as set in doInBackground.
			b.putString("param11", existe_cupon);
			mainIntent.putExtras(b);
			startActivity(mainIntent);

			// Clears funcion as grabar_acceso does, since this flow was started with funcion
			// "cupon".
			runOnUiThread(new Runnable() {
				public void run() {
					funcion = "";
				}
			});
		}
	}

	// MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the search menu to the action bar.
		getMenuInflater().inflate(R.menu.vistabusqueda, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home button first; any other menu item opens the search
		// screen.
		if (toggle.onOptionsItemSelected(item)) {
			return true;
		} else {
			// Abre la busqueda guardando el estado actual
			Intent mainIntent1 = new Intent().setClass(MainActivity.this,
					BuscaActivity.class);

			// Saves the current filter choices, counters and lists into Controller's b-prefixed
			// fields before the search screen opens.
			Controller.buscando = false;
			Controller.bpos_act = Controller.pos_act;
			Controller.bpos_act_ant = Controller.pos_act;
			Controller.bpos_mun = Controller.pos_mun;
			Controller.bpos_mun_ant = Controller.pos_mun;
			Controller.bmunicipio = Controller.municipio;
			Controller.bactividad = Controller.actividad;
			Controller.btotal_tiendas = Controller.total_tiendas;
			Controller.bnum_tiend2 = Controller.num_tiend2;
			Controller.btotal_promos = Controller.total_promos;
			Controller.bnum_promos2 = Controller.num_promos2;
			Controller.btotal_promosdia = Controller.total_promosdia;
			Controller.bnum_promosdia2 = Controller.num_promosdia2;
			// These copy list references, not contents; because the reload paths assign new lists
			// instead of clearing them, the saved references keep the rows that were on screen.
			Controller.btiendasList2 = Controller.tiendasList2;
			Controller.btiendasList1 = Controller.tiendasList1;
			Controller.bpromosList3 = Controller.promosList3;
			Controller.bpromosList1 = Controller.promosList1;
			Controller.bpromosListdia2 = Controller.promosListdia2;
			Controller.bpromosListdia1 = Controller.promosListdia1;

			// Opened with startActivity, so this activity stays underneath the search screen.
			startActivity(mainIntent1);

			return super.onOptionsItemSelected(item);
		}

	}

	// The activity and municipality spinners, built in onCreate.
	private Spinner spinner1, spinner2;
	// Static so the paging tasks can refresh whichever list view page was built; each is set when
	// the pager instantiates its page.
	private static ListView listView = null;
	private static ListView listView2 = null;
	private static ListView listView3 = null;

	// Set to this activity in onCreate and used as the dialog context in onKeyDown.
	Context context;

	protected Button filtro_cupon;
	protected Button filtro_evento;

	GoogleCloudMessaging gcm;
	String regid;
	// Index of the last tapped row in the page it came from.
	private int tiendasel;

	// Receives no events, because onCreate replaces the spinner listener that pointed at this
	// activity.
	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int pos,
			long arg3) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key shows a confirmation dialog instead of leaving at once; only the positive
		// button finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Marks that the user chose to leave before finishing.
						sw_salir = true;
						finish();
						break;
					}
				}
			};

			// Built on the stored context; the same listener serves both buttons, and only
			// BUTTON_POSITIVE acts.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setMessage(getString(R.string.quieressalir))
					.setIcon(R.drawable.apagar)
					.setPositiveButton(getString(R.string.salirsi),
							dialogClickListener)
					.setNegativeButton(getString(R.string.salirno),
							dialogClickListener).show();
		}

		// Returns false for every key, including back after the dialog has been shown.
		return false;
	}

	private boolean sw_salir = false;

	// Set by onActivityResult and consumed once by onResume.
	boolean backFromChild = false;
	String astring = "";

	// When returning from a child that reported success, clears the flag so the message is taken
	// only once.
	@Override
	public void onResume() {
		super.onResume();
		if (backFromChild) {
			backFromChild = false;
			astring = "He vuelto";
		}

	}

	private boolean no_entro = false;// Si esta variable es true sale sin entrar
										// para nada en los pDialog
	public String existe_cupon = "no";

	// Handles request code 1 with RESULT_OK; the value is read from this activity's own launch
	// intent through getIntent(), not from data.
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		data.getStringExtra("someValue");
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// getExtras() returns null when the launch intent has no extras, and getString
				// would then throw.
				astring = getIntent().getExtras().getString("aString");
				backFromChild = true;
			}
		}
	}

	// Builds a non-cancelable progress dialog with a custom layout; a BadTokenException from
	// show(), thrown when the context's window can no longer host a dialog, is swallowed and the
	// dialog is still returned.
	public static ProgressDialog createProgressDialog(Context mContext) {
		ProgressDialog dialog = new ProgressDialog(mContext);
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {

		}
		dialog.setCancelable(false);
		// The custom layout is applied after show(), once the dialog has built its own default
		// content, so it replaces that content.
		dialog.setContentView(R.layout.progressdialog);
		return dialog;
	}
}
