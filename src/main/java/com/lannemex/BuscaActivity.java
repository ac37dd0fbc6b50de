/*
 * Runs a search screen for shops and promotions: a three-page ViewPager shows promotions (page 0),
 * shops (page 1, the starting page) and daily promotions (page 2), filtered by a search text, an
 * activity spinner and a municipality spinner. A search or a new spinner choice clears the lists
 * in Controller and starts a chain of AsyncTasks (LoadAllTiendas, LoadnextTienda2, LoadAllPromos2,
 * LoadnextPromos2, LoadAllPromosdia2, LoadnextPromosdia2), each starting the next from
 * onPostExecute. The last one restarts the activity so the pages bind to the filled lists. The
 * first step for each kind fetches only codes; the details then come ten codes per request, and
 * ten more whenever a list is scrolled to its end. Tapping a row opens a shop screen, a video or a
 * web page, and grabar_acceso reports searches and link opens. State passes between tasks and
 * across the restart through static fields here and in Controller.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.DecimalFormat;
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

@SuppressLint({ "CutPasteId", "NewApi" })
public class BuscaActivity  extends Activity implements AdapterView.OnItemSelectedListener {

	Controller aController;
	protected TextView titulo_lista;
	GoogleCloudMessaging gcm; 
    String regid;
    public static String name;
    public static String email;
    Context context;
	// The single pager adapter. The loader tasks call its notifyDataSetChanged after appending
	// rows. Because getItemPosition answers POSITION_UNCHANGED, that call keeps the three existing
	// pages instead of rebuilding them.
	MyPagerAdapter adapter;
	// Progress dialog shared by two tasks. LoadAllTiendas shows it and leaves it up through the
	// whole load chain until LoadnextPromosdia2 dismisses it. LeerseccionesTienda shows and
	// dismisses its own. The three paging tasks declare their own pDialog field, which hides this
	// one inside them.
	private ProgressDialog pDialog;
	// One JSONParser serves every task here. Each doInBackground calls makeHttpRequest with a URL,
	// "GET" and a parameter list, then reads "success" from the object it gets back.
	JSONParser jParser = new JSONParser();
	// These names serve twice: as field names read from each JSON reply and as the keys of the
	// HashMap rows stored in Controller's lists. A row built by one task can therefore be read
	// with the same constant by another, e.g. TAG_CODITIENDA in the click handlers.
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
    // Keys for the shop rating, discount and coupon fields. LoadnextTienda2, LoadnextTienda and
    // LoadTiendaPromo copy each of them from the reply into a row or into the static fields, and
    // they end up as param15 to param26 of the shop screen.
    private static final String TAG_VALOR = "valor";
    private static final String TAG_COMENTA = "comenta";
    private static final String TAG_DTO = "dto";
    private static final String TAG_CUPON = "cupon";
    private static final String TAG_INI_DTO = "ini_dto";
    private static final String TAG_FIN_DTO = "fin_dto";
    private static final String TAG_FOTOCUPON = "fotocupon";
    private static final String TAG_FONDOCUPON = "fondocupon";
    private static final String TAG_TEXTOCUPON = "textocupon";
    private static final String TAG_SERIE_CUPON = "serie_cupon";
    private static final String TAG_KEY = "key";
    private static final String TAG_EVENTO = "evento";
    private static final String TAG_RESTA_CUPON = "resta_cupon";
    // Keys of promotion rows. The ten-at-a-time promotion loaders copy coditienda, refpro,
    // precioneto, univenta, fotoofer, oferta, textoferta, fin_ofer, nomtienda, tiendacadena and
    // webprod from the reply into each row.
    private static final String TAG_REFPRO = "refpro";
    private static final String TAG_NOMTIENDA = "nomtienda";
    private static final String TAG_TIENDACADENA = "tiendacadena";
    private static final String TAG_TIPOIVA = "tipoiva";
    private static final String TAG_PESO = "peso";
    private static final String TAG_VOLUMEN = "volumen";
    private static final String TAG_UNIVENTA = "univenta";
    private static final String TAG_DESCRIP = "descrip";
    private static final String TAG_FOTOPRODU = "fotoprodu";
    private static final String TAG_USU_PREMIO = "usu_premio";
    private static final String TAG_FOTOOFER = "fotoofer";
    private static final String TAG_OFERTA = "oferta";
    private static final String TAG_TEXTOFERTA = "textoferta";
    private static final String TAG_INI_OFER = "ini_ofer";
    private static final String TAG_FIN_OFER = "fin_ofer";
    // Keys of the Controller.municipiosList1 and Controller.actividadesList rows. The name keys
    // fill the spinner labels, and the code keys give the value stored in Controller.bmunicipio or
    // Controller.bactividad when an entry is picked.
    private static final String TAG_MUNICIPIO = "municipio";
    private static final String TAG_NOMMUNICIPIO = "nommunicipio";
    private static final String TAG_ACTIVIDAD = "actividad";
    private static final String TAG_NOMACTIVIDAD = "nomactividad";
    private static final String TAG_WEBPROD = "webprod";
    private static final String TAG_PRECIONETO = "precioneto";
    // Shop-code endpoints for the four filter combinations, each with a _busco form used when the
    // search text is not empty. LoadAllTiendas picks one: no filter uses url_all_tiendas,
    // municipality only uses url_lee_tiendas_mun, activity only uses url_lee_tiendas_sel, and both
    // filters use url_lee_tiendas_sel_mun.
    private String url_all_tiendas = "https://www.shopserver.example/bbdd_app/lee_all_tiendas_cata.php";
    private String url_all_tiendas_busco = "https://www.shopserver.example/bbdd_app/lee_all_tiendas_busco_cata_new.php";
    // Promotion-reference endpoints, chosen by LoadAllPromos2 with the same four-way table and the
    // same empty-text test as the shop endpoints.
    private String url_all_promos = "https://www.shopserver.example/bbdd_app/lee_all_promos_cata.php";
    private String url_all_promos_busco = "https://www.shopserver.example/bbdd_app/lee_all_promos_busco_cata_new.php";
    // Detail endpoints. url_dieztiendas takes up to ten shop codes as coditien1..coditien10, and
    // url_diezpromos takes up to ten references as refpro1..refpro10; empty strings fill the
    // unused slots. LoadTiendaPromo reuses url_dieztiendas with a single code to read one shop.
    private String url_dieztiendas = "https://www.shopserver.example/bbdd_app/lee_diez_tiendas_new.php";
    private String url_diezpromos = "https://www.shopserver.example/bbdd_app/lee_diez_promos_new.php";
    // Read by LeerseccionesTienda with the code in tienda_abrir; the reply fills
    // Controller.seccionesList2.
    private String url_secciones_tienda = "https://www.shopserver.example/bbdd_app/lee_secciones_tienda_new.php";
    private String url_lee_tiendas_sel = "https://www.shopserver.example/bbdd_app/lee_tiendas_sel_cata.php";
    private String url_lee_tiendas_mun = "https://www.shopserver.example/bbdd_app/lee_tiendas_mun.php";
    private String url_lee_tiendas_sel_mun = "https://www.shopserver.example/bbdd_app/lee_tiendas_sel_mun.php";
    private String url_lee_tiendas_sel_busco = "https://www.shopserver.example/bbdd_app/lee_tiendas_sel_busco_cata_new.php";
    private String url_lee_tiendas_mun_busco = "https://www.shopserver.example/bbdd_app/lee_tiendas_mun_busco_new.php";
    private String url_lee_tiendas_sel_mun_busco = "https://www.shopserver.example/bbdd_app/lee_tiendas_sel_mun_busco_new.php";
    private String url_lee_promos_sel = "https://www.shopserver.example/bbdd_app/lee_promos_sel_cata.php";
    private String url_lee_promos_mun = "https://www.shopserver.example/bbdd_app/lee_promos_mun.php";
    private String url_lee_promos_sel_mun = "https://www.shopserver.example/bbdd_app/lee_promos_sel_mun.php";
    private String url_lee_promos_sel_busco = "https://www.shopserver.example/bbdd_app/lee_promos_sel_busco_cata_new.php";
    private String url_lee_promos_mun_busco = "https://www.shopserver.example/bbdd_app/lee_promos_mun_busco_new.php";
    private String url_lee_promos_sel_mun_busco = "https://www.shopserver.example/bbdd_app/lee_promos_sel_mun_busco_new.php";
    // Daily-promotion endpoints have no _busco forms. LoadAllPromosdia2 picks one by the activity
    // and municipality filters alone and never sends the search text.
    private String url_promos_del_dia = "https://www.shopserver.example/bbdd_app/lee_promos_del_dia_cata_new.php";
    private String url_promos_del_dia_sel = "https://www.shopserver.example/bbdd_app/lee_promos_dia_sel_cata.php";
    private String url_promos_del_dia_mun = "https://www.shopserver.example/bbdd_app/lee_promos_dia_mun.php";
    private String url_promos_del_dia_sel_mun = "https://www.shopserver.example/bbdd_app/lee_promos_dia_sel_mun.php";
    // Receives the access records sent by grabar_acceso.
    private String url_graba_acceso = "https://www.shopserver.example/bbdd_app/reg_accesos_new.php";
    // Shop code to open, set by the item click handlers before LeerseccionesTienda runs. That task
    // sends it, and LoadTiendaPromo fetches the shop's details with it. For a promotion of a chain
    // it holds the code of the first matching shop found in btiendasList2.
    private String tienda_abrir = "";
    // refpro of the tapped promotion. LoadTiendaPromo passes it as param13 so the shop screen gets
    // the promotion; the direct shop path sends an empty param13 instead.
    private String promosel = "";
    private String TAG_SECCION = "seccion";
    private String TAG_SECCIONES = "secciones";
    private String TAG_NOMSECCION = "nomseccion";
    private EditText texto_buscar;
	private Spinner spinner1, spinner2;
	// Scratch holder for the refpro being read in LoadAllPromos2 and LoadAllPromosdia2. Each loop
	// iteration overwrites it before copying it into a new row.
	private static String leo_refpro="";
	// Rows built by LoadTiendaPromo from the single-shop reply: one map per reply row, holding its
	// distance and its index in the reply.
	private static ArrayList<HashMap<String, String>> tienda_abierta;
    private ImageView boton_retro;
    // Position of the last tapped row. The click handlers store it. On the shop path ("1"),
    // LeerseccionesTienda reads btiendasList2 at this position after its request finishes.
    private int tiendasel;
    // Paging hints. onPageSelected hides the left arrow on page 0 and the right one on page 2, and
    // shows both on page 1.
    protected ImageView flecha_derecha;
    protected ImageView flecha_izquierda;
	// Set anew in every instantiateItem call from the container's context.
	private static LayoutInflater inflater=null;
	JSONArray jsonactividades = null;
	JSONArray jsonsecciones = null;
	JSONArray tiendas = null;
	JSONArray productos = null;
	// Lists of the three pages: listView shows shops (page 1), listView2 promotions (page 0) and
	// listView3 daily promotions (page 2). instantiateItem reassigns each one when its page is
	// built, and the paging tasks call invalidateViews on them after appending rows.
	private static ListView listView = null;  
	private static ListView listView2 = null;  
	private static ListView listView3 = null;  
	private ViewPager pager = null;
	// Search text last submitted. Being static, it outlives the restart at the end of the load
	// chain, so the new instance's onCreate can put it back in the box when Controller.buscando is
	// true. The loaders read it to choose a _busco endpoint and send it as buscar_texto.
	private static String texto_buscar_in="";
	// Shop details for the promotion path. LoadTiendaPromo.doInBackground writes them, and its
	// onPostExecute reads them to fill the bundle for the shop screen.
	public static String valor_str;
    public static String comenta;
    public static String dto;
    public static String cupon;
    public static String ini_dto;
    public static String fin_dto;
    public static String fotocupon;
    public static String fondocupon;
    public static String textocupon;
    public static String serie_cupon;
    public static String key;
    public static String evento;
    public static String resta_cupon;
	// Two-letter language code of the device locale, set in onCreate and sent as "idioma" with the
	// detail and section requests.
	static public String idioma_telef = "es";
    private static final String KEY_POSITION = "position";
    // Inputs of grabar_acceso. funcion names the action, e.g. "buscar: shoes" for a search of
    // "shoes", or "youtube", or "web_prod"; coditien_selec is the shop involved, empty for a
    // search. grabar_acceso clears funcion after sending.
    private static String funcion = "";
    private static String coditien_selec = "";
    // Log tag of the pager callbacks and the page construction.
    static final String TAG = "Proximity_pager";
    private static final int NONE = -1;
    private ProgressBar bar;
    private ImageView boton_lupa;
	// Row holder used by LoadnextPromos. It is replaced with a fresh map for each promotion, so
	// every row added to filas is a distinct object.
	HashMap<String, String> map3 = new HashMap<String, String>();
	private boolean no_entro = false;

	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Fade animation for entering this screen; it also plays when the load chain restarts the
		// activity.
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);  
		setContentView(R.layout.page_busca);
		FragmentManager fm = getFragmentManager();

		// Language of the current configuration, e.g. "es" for a Spanish locale; later requests
		// send it.
		Locale idioma = this.getResources().getConfiguration().locale;
		idioma_telef = idioma.getLanguage();
		Log.i("Idioma del telefono:", idioma_telef +" "+idioma);

		Typeface font = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

		bar = (ProgressBar) findViewById(R.id.progressBarbus);

		texto_buscar = (EditText)findViewById(R.id.texto_buscarbus); 
		boton_lupa = (ImageView)findViewById(R.id.lupa_buscarbus);
		boton_retro = (ImageView) findViewById(R.id.logo_ini_mas_retrobus); 
		flecha_derecha = (ImageView) findViewById(R.id.flecha_derechabus);
		flecha_izquierda = (ImageView) findViewById(R.id.flecha_izquierdabus);

		context = this; 

		// The adapter must exist before setAdapter below. The pages it builds bind to Controller's
		// lists as those objects stand at that moment.
		adapter = new MyPagerAdapter(); 
		/*
		 * Pager definition stuff
		 */
		pager = (ViewPager) findViewById( R.id.myfivepanelpagerbus );
		// With one page kept on each side of the current one and the pager starting on page 1,
		// pages 0 and 2 are built at once too, so all three lists exist from the start. Moving to
		// page 2 drops page 0, which is built again, with a new adapter and a new scroll listener,
		// on return.
		pager.setOffscreenPageLimit(1);
		pager.setAdapter( adapter );
		// Opens on the shop list. Both arrows are shown to match the middle page, because the
		// page-change listener is attached only later and does not report this initial position.
		pager.setCurrentItem(1);
		flecha_derecha.setVisibility(View.VISIBLE);
		flecha_izquierda.setVisibility(View.VISIBLE);

		Log.i("Antes de esconder el teclado",""+Controller.buscando);

		// Controller.buscando tells a fresh entry apart from a restart after a search. On a fresh
		// entry the box is emptied and focused, and the keyboard is offered. On a restart the
		// previous search text is put back and the keyboard is kept hidden so the results stay in
		// view.
		if (Controller.buscando == false)
		{
			Log.i("Estoy probando a esconder el teclado A","");
			texto_buscar_in = "";
			texto_buscar.setText(texto_buscar_in);
			texto_buscar.requestFocus();
			InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(texto_buscar, InputMethodManager.SHOW_IMPLICIT);
		}
		else	{
			texto_buscar.setText(texto_buscar_in);
			texto_buscar.clearFocus();
			InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(texto_buscar.getWindowToken(), 0);
			// SOFT_INPUT_STATE_ALWAYS_HIDDEN hides the keyboard whenever this window receives
			// focus, not just this once.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		}
		// Search button. It sets every page counter to zero and replaces every b* list in
		// Controller with a new empty one, so the load chain starts from nothing. The pages on
		// screen keep the old list objects until the chain's restart builds new pages on the new
		// ones.
		boton_lupa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Controller.bnum_tienda = 0;
				Controller.bnum_tiend2 = 0;
				Controller.bnum_promos = 0;
				Controller.bnum_promos2 = 0;
				Controller.bnum_promosdia = 0;
				Controller.bnum_promosdia2 = 0;
				Controller.btiendasList1 = new ArrayList<HashMap<String, String>>();
				Controller.btiendasList2 = new ArrayList<HashMap<String, String>>();
				Controller.btiendasList2b = new ArrayList<HashMap<String, String>>();
				Controller.btiendasList3 = new ArrayList<HashMap<String, String>>();
				Controller.bpromosList1 = new ArrayList<HashMap<String, String>>();
				Controller.bpromosList2 = new ArrayList<HashMap<String, String>>();
				Controller.bpromosList3 = new ArrayList<HashMap<String, String>>();
				Controller.bpromosListdia1 = new ArrayList<HashMap<String, String>>();
				Controller.bpromosListdia2 = new ArrayList<HashMap<String, String>>();
				Controller.bpromosListdia3 = new ArrayList<HashMap<String, String>>();

				// Set before the chain starts so that the instance created by the restart keeps
				// the text and hides the keyboard.
				Controller.buscando = true;
				texto_buscar_in = texto_buscar.getText().toString();
				InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(texto_buscar.getWindowToken(), 0);	
				// funcion and coditien_selec are set before grabar_acceso starts, because that
				// task reads them in doInBackground. An empty coditien_selec marks a search with
				// no shop.
				funcion = "buscar: "+texto_buscar_in; 
				coditien_selec = "";

				// The access record and the load chain run as two separate tasks; the record
				// carries the text of this search.
				new grabar_acceso().execute();

				new LoadAllTiendas().execute();
			}
		});	 	

		// Back logo. It hides the keyboard and clears buscando so the next entry to this screen
		// starts with an empty box, then closes the screen.
		boton_retro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(texto_buscar.getWindowToken(), 0);	
				Controller.buscando = false;
				finish(); 
			}
		});			

		// The keyboard's search key does the same as the search button. Any other editor action
		// returns false, so the default handling goes on.
		texto_buscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					texto_buscar_in = texto_buscar.getText().toString();
					InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(texto_buscar.getWindowToken(), 0);	
					Log.i("El texto entrado es:",""+texto_buscar_in);
					// Same reset as the search button: counters to zero and fresh empty lists in
					// Controller before the load chain starts.
					Controller.bnum_tienda = 0;
					Controller.bnum_tiend2 = 0;
					Controller.bnum_promos = 0;
					Controller.bnum_promos2 = 0;
					Controller.bnum_promosdia = 0;
					Controller.bnum_promosdia2 = 0;
					Controller.btiendasList1 = new ArrayList<HashMap<String, String>>();
					Controller.btiendasList2 = new ArrayList<HashMap<String, String>>();
					Controller.btiendasList2b = new ArrayList<HashMap<String, String>>();
					Controller.btiendasList3 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosList1 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosList2 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosList3 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosListdia1 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosListdia2 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosListdia3 = new ArrayList<HashMap<String, String>>();
					Controller.buscando = true;
					funcion = "buscar: "+texto_buscar_in; 
					coditien_selec = "";

					new grabar_acceso().execute();

					new LoadAllTiendas().execute();
					handled = true;
				}
				return handled;
			}
		});
		texto_buscar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});			

		// Only logs scroll states. The arrow visibility is kept in step with the selected page.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				switch ( state) {
				case ViewPager.SCROLL_STATE_IDLE:
					Log.i( TAG, "Pagino en caso 0" );
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					Log.i( TAG, "Pagino en caso 1" );
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					Log.i( TAG, "Pagino en caso 2" );
					break;

				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// There are only three positions, so these cases cover every page.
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

		// Spinner Drop down elements
		// Spinner element tipobus
		spinner1 = (Spinner) findViewById(R.id.desplega_tipobus);
		// Spinner click listener
		spinner1.setOnItemSelectedListener(this);
		// Spinner labels come from Controller.actividadesList in order, so spinner position i
		// stands for row i of that list. The selection listener relies on this to look up the
		// activity code by position.
		ArrayList<String> items2 = new ArrayList<String>();
		HashMap<String, String> map;
		String nombre_act;

		int hasta = Controller.actividadesList.size();
		for (int i = 0; i < hasta; i++) {
			map = new HashMap<String, String>();
			nombre_act = Controller.actividadesList.get(i).get(TAG_NOMACTIVIDAD);
			Log.i("En productos las actividades: ",""+nombre_act);
			items2.add(nombre_act);
		}
		Log.i("Las actividades en items2: ",""+items2);
		// R.layout.spinner_activi is the closed-spinner view; the stock dropdown item is used for
		// the open list.
		ArrayAdapter<String> aa = new ArrayAdapter<String>(BuscaActivity.this, R.layout.spinner_activi, items2);
		aa.notifyDataSetChanged();
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(aa);
		// Restores the last chosen activity, which Controller.bpos_act keeps across restarts.
		spinner1.setSelection(Controller.bpos_act);

		// Spinner element munibus
		spinner2 = (Spinner) findViewById(R.id.desplega_munibus);

		// Spinner click listener
		spinner2.setOnItemSelectedListener(this);

		// Municipality labels follow the same rule: position i is row i of
		// Controller.municipiosList1.
		ArrayList<String> items3 = new ArrayList<String>();

		int hasta2 = Controller.municipiosList1.size();
		for (int i = 0; i < hasta2; i++) {
			map = new HashMap<String, String>();
			nombre_act = Controller.municipiosList1.get(i).get(TAG_NOMMUNICIPIO);
			Log.i("En productos los municipios: ",""+nombre_act);
			items3.add(nombre_act);
		}
		Log.i("Los municipios en items3: ",""+items3);

		ArrayAdapter<String> aa2 = new ArrayAdapter<String>(BuscaActivity.this, R.layout.spinner_munici, items3);
		aa2.notifyDataSetChanged();
		aa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(aa2);
		// Restores the last chosen municipality from Controller.bpos_mun.
		spinner2.setSelection(Controller.bpos_mun);


		// Replaces the activity itself, set as listener above. A spinner reports its selection
		// once laid out, so this fires after every restart too; a reload runs only when the
		// position differs from bpos_act_ant. Example: picking entry 3 while bpos_act_ant is 0
		// stores 3 in both, clears the lists and reloads. After the restart the spinner reports 3
		// again, which equals bpos_act_ant, so nothing reloads.
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> map = new HashMap<String, String>();
				String activi;
				// The code, not the label, goes to Controller.bactividad. The loaders treat "0" as
				// no activity filter.
				activi = Controller.actividadesList.get(position).get(TAG_ACTIVIDAD);	
				Controller.bactividad = activi;
				Controller.bpos_act = position;
				Log.i("La Actividad del desplegable: ",position+" "+Controller.bactividad);
				if (Controller.bpos_act_ant != Controller.bpos_act)
				{
					Controller.bactividad_ant = activi;
					Controller.bpos_act_ant = position;
					// A new filter does not touch buscando, texto_buscar_in or the access record,
					// unlike a search. The current search text stays part of the query.
					Controller.bnum_tienda = 0;
					Controller.bnum_tiend2 = 0;
					Controller.bnum_promos = 0;
					Controller.bnum_promos2 = 0;
					Controller.bnum_promosdia = 0;
					Controller.bnum_promosdia2 = 0;

					Controller.btiendasList1 = new ArrayList<HashMap<String, String>>();
					Controller.btiendasList2 = new ArrayList<HashMap<String, String>>();
					Controller.btiendasList2b = new ArrayList<HashMap<String, String>>();
					Controller.btiendasList3 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosList1 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosList2 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosList3 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosListdia1 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosListdia2 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosListdia3 = new ArrayList<HashMap<String, String>>();

					new LoadAllTiendas().execute();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Municipality spinner, with the same pattern as the activity spinner. bpos_mun_ant
		// decides whether the position is new, so the report after a restart triggers no reload.
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> map = new HashMap<String, String>();
				String municipi;
				// Controller.bmunicipio holds the municipality code, and the loaders treat "0" as
				// no filter. Any other code also makes the promotion loaders keep every row
				// without the distance test.
				municipi = Controller.municipiosList1.get(position).get(TAG_MUNICIPIO);	
				Controller.bmunicipio = municipi;
				Controller.bpos_mun = position;
				Log.i("El municipio del desplegable: ",position+" "+Controller.bmunicipio);
				if (Controller.bpos_mun_ant != Controller.bpos_mun)
				{
					Controller.bmunicipio_ant = municipi;
					Controller.bpos_mun_ant = position;
					Controller.bnum_tienda = 0;
					Controller.bnum_tiend2 = 0;
					Controller.bnum_promos = 0;
					Controller.bnum_promos2 = 0;
					Controller.bnum_promosdia = 0;
					Controller.bnum_promosdia2 = 0;

					Controller.btiendasList1 = new ArrayList<HashMap<String, String>>();
					Controller.btiendasList2 = new ArrayList<HashMap<String, String>>();
					Controller.btiendasList2b = new ArrayList<HashMap<String, String>>();
					Controller.btiendasList3 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosList1 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosList2 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosList3 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosListdia1 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosListdia2 = new ArrayList<HashMap<String, String>>();
					Controller.bpromosListdia3 = new ArrayList<HashMap<String, String>>();

					new LoadAllTiendas().execute();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	// Required by AdapterView.OnItemSelectedListener, which the activity implements. Both spinners
	// end up with their own listeners, so these stay empty.
	@Override 
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{

	}

	@Override 
	public void onNothingSelected(AdapterView<?> arg0) 
	{

	}

	// Back clears buscando so the next visit starts fresh, and returns RESULT_OK with the starting
	// intent before the default back handling closes the screen. Other keys return false without
	// calling super, so this method leaves them unhandled.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Controller.buscando = false;
			setResult(RESULT_OK, getIntent());
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	// Adds no items; the return value lets the menu be shown.
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return true;
	}

	// Asks for the next ten shops when the shop list is scrolled to its end. loading starts true
	// and drops only once totalItemCount grows past the last seen total, so one request goes out
	// per growth. Example with threshold 0: 10 rows with 6 visible; at first visible row 4, 10-6 =
	// 4 <= 4+0, so LoadnextTienda runs. If that adds no rows, the total stays 10, loading stays
	// true and no further request goes out. An empty list never fires, because 0 is not above
	// previousTotal 0.
	public class EndlessScrollListener0 implements AbsListView.OnScrollListener {

		/**
		 * Rows left before the end at which loading starts. The pages use the no-argument
		 * constructor, so it is 0 and only the last row coming into view counts.
		 */
		private int visibleThreshold = 0;
		/**
		 * Counted up each time the list grows.
		 */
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
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// near the end of the list: load the next page of shops
				new LoadnextTienda().execute();
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	// Same scheme as EndlessScrollListener0 for the promotions page, starting LoadnextPromos. A
	// list shorter than the screen fires at once: with 3 rows all visible, 3-3 = 0 <= first
	// visible row.
	public class EndlessScrollListener1 implements AbsListView.OnScrollListener {

		private int visibleThreshold = 0;
		private int currentPage = 0;
		private int previousTotal = 0;
		private boolean loading = true;

		public EndlessScrollListener1() {
		}
		public EndlessScrollListener1(int visibleThreshold) {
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
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// near the end of the list: load the next page of promotions
				new LoadnextPromos().execute();
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	// Same scheme for the daily-promotions page, starting LoadnextPromosdia.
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
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// near the end of the list: load the next page of daily promotions
				new LoadnextPromosdia().execute();
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	// Builds three fixed pages from the same activity_empresas layout; they differ in title,
	// backing list, list adapter, scroll listener and click handling. Each page wraps a Controller
	// list object directly, so rows appended later by the paging tasks appear after
	// invalidateViews without rebuilding the page.
	private class MyPagerAdapter extends PagerAdapter  {

		private DataSetObserver mObserver;

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged(); 
		}

		@Override
		public int getCount(){ 
			// Exactly three pages: promotions, shops and daily promotions.
			return 3;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View page = null;

			switch(position){
			// Promotions page. Its list shows Controller.bpromosList3, which LoadnextPromos2 and
			// then LoadnextPromos fill ten rows at a time.
			case 0:
				Log.i(TAG, "Entro en caso 0");
				RelativeLayout page1 = (RelativeLayout) inflater.inflate(R.layout.activity_empresas, null);

				titulo_lista = (TextView) page1.findViewById(R.id.titulo_lista);
				titulo_lista.setText(getString(R.string.lis1_completo));
				Typeface font2 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
				titulo_lista.setTypeface(font2);

				listView2 = (ListView) page1.findViewById(R.id.list_in_middle_layout);
				listView2.setAdapter(new CustomListAdapter2(BuscaActivity.this, Controller.bpromosList3));
				listView2.setOnScrollListener(new EndlessScrollListener1());

				// Returning false leaves every touch to the list, so scrolling and clicks work as
				// usual.
				listView2.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {

						}
						return false;
					}
				});

				listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The position maps straight to bpromosList3, since the list shows that
						// list's rows in order.
						tiendasel = position;
						// navega_tienda records which page the tap came from. LeerseccionesTienda
						// reads it to choose how the shop screen is opened.
						Controller.navega_tienda = "2";
						HashMap<String, String> prueba = new HashMap<String, String>();
						prueba = Controller.bpromosList3.get(tiendasel);
						String coditien = prueba.get(TAG_CODITIENDA);
						String tiendacadena = prueba.get(TAG_TIENDACADENA);
						String textoferta = prueba.get(TAG_TEXTOFERTA);
						String webprod = prueba.get(TAG_WEBPROD);

						// For a chain ("C"), coditienda holds the chain's code. It is swapped for
						// the code of the first shop in btiendasList2 whose codicadena matches.
						// Example: chain code 7 and loaded shops with codicadena 3, then 7 (shop
						// code 41), give 41. Only shops loaded so far are searched, and with no
						// match the chain code stays.
						if (tiendacadena.equals("C"))		{
							for (int i = 0; i < Controller.btiendasList2.size(); i++)	{
								HashMap<String, String> prueba2 = Controller.btiendasList2.get(i);
								String codicadena = prueba2.get("codicadena");
								if (codicadena.equals(coditien))	{
									coditien = prueba2.get(TAG_CODITIENDA);
									break;
								}
							}
						}
						tienda_abrir = coditien;
						promosel = prueba.get(TAG_REFPRO);
						Log.i("El webprod es:",""+webprod);
						// webprod picks the target. A link containing youtube in any letter case
						// opens the video screen; any other non-empty link opens the web screen;
						// an empty or missing link reads the shop's sections and opens the shop.
						if (webprod != null)		{
							if (webprod.toLowerCase().contains("youtube".toLowerCase())) 	{
								{
									// The video id is the link's "v" parameter. Example:
									// "…watch?v=abc&t=5" gives "abc". A link without it, e.g.
									// "…/embed/abc", gives its last path segment.
									Uri enlace = Uri.parse(webprod);
									String video = enlace.getQueryParameter("v") != null ? enlace.getQueryParameter("v") : enlace.getLastPathSegment();
									// Set before grabar_acceso starts because the task reads them
									// in the background; it clears funcion when done.
									funcion = "youtube";	
									coditien_selec = coditien;
									new grabar_acceso().execute();
									Log.i("El video es:",""+video);
									Bundle b= new Bundle();    
									// FullscreenVideoActivity receives only the video id, as
									// param1.
									b.putString("param1",video);
									Intent videosIntent = new Intent().setClass(BuscaActivity.this, FullscreenVideoActivity.class);
									videosIntent.putExtras(b);  	
									startActivity(videosIntent);
								}
							}
							else if(webprod.equals("") != true)			{
								funcion = "web_prod";
								coditien_selec = coditien;
								new grabar_acceso().execute();
								// The web screen gets the link as param1 and the promotion text as
								// param2.
								Intent webIntent = new Intent().setClass(BuscaActivity.this, WebtiendaActivity.class);
								Bundle b= new Bundle();    
								b.putString("param1",webprod);
								b.putString("param2",textoferta);
								webIntent.putExtras(b);  
								startActivity(webIntent);
							}
							else	{
								new LeerseccionesTienda().execute();
							}
						}
						else	{
							new LeerseccionesTienda().execute();
						}
					}
				});

				page = page1;
				break;

			case 1:
				Log.i(TAG, "Entro en caso 1");
				// Shops page, the starting page. Its list shows Controller.btiendasList2, which
				// LoadnextTienda2 and then LoadnextTienda fill.
				RelativeLayout page2 = (RelativeLayout) inflater.inflate(R.layout.activity_empresas, null);

				titulo_lista = (TextView) page2.findViewById(R.id.titulo_lista);
				titulo_lista.setText(getString(R.string.lis2_completo));
				Typeface font3 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
				titulo_lista.setTypeface(font3);

				listView = (ListView) page2.findViewById(R.id.list_in_middle_layout);
				listView.setAdapter(new CustomListAdapter(BuscaActivity.this, Controller.btiendasList2));
				listView.setOnScrollListener(new EndlessScrollListener0());

				// As on page 0, every touch is passed on to the list.
				listView.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {

						}
						return false;
					}
				});

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						tiendasel = position;
						// Shop taps always go through LeerseccionesTienda, which then builds the
						// shop screen from this same row.
						Controller.navega_tienda = "1";
						HashMap<String, String> prueba = new HashMap<String, String>();
						prueba = Controller.btiendasList2.get(tiendasel);						
						String coditien = prueba.get(TAG_CODITIENDA);
						tienda_abrir = coditien;
						new LeerseccionesTienda().execute();
					}
				});

				page = page2;
				break;
			case 2:
				Log.i(TAG, "Entro en caso 2");
				// Daily-promotions page over Controller.bpromosListdia2, which LoadnextPromosdia2
				// and then LoadnextPromosdia fill.
				RelativeLayout page3 = (RelativeLayout) inflater.inflate(R.layout.activity_empresas, null);

				titulo_lista = (TextView) page3.findViewById(R.id.titulo_lista);
				titulo_lista.setText(getString(R.string.lis3_completo));
				Typeface font4 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
				titulo_lista.setTypeface(font4);

				listView3 = (ListView) page3.findViewById(R.id.list_in_middle_layout);
				listView3.setAdapter(new CustomListAdapter3(BuscaActivity.this, Controller.bpromosListdia2));
				listView3.setOnScrollListener(new EndlessScrollListener2());

				// Touches are passed on to the list, as on the other pages.
				listView3.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {

						}
						return false;
					}
				});

				listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						tiendasel = position;
						// The handling below follows page 0, but works on bpromosListdia2 rows.
						Controller.navega_tienda = "3";
						HashMap<String, String> prueba = new HashMap<String, String>();
						prueba = Controller.bpromosListdia2.get(tiendasel);
						String coditien = prueba.get(TAG_CODITIENDA);
						String textoferta = prueba.get("textoferta");
						String tiendacadena = prueba.get(TAG_TIENDACADENA);
						String webprod = prueba.get(TAG_WEBPROD);

						// Chain codes are resolved against the loaded shops, as on page 0.
						if (tiendacadena.equals("C"))		{
							for (int i = 0; i < Controller.btiendasList2.size(); i++)	{
								HashMap<String, String> prueba2 = Controller.btiendasList2.get(i);
								String codicadena = prueba2.get("codicadena");
								if (codicadena.equals(coditien))	{
									coditien = prueba2.get(TAG_CODITIENDA);
									break;
								}
							}
						}
						tienda_abrir = coditien;
						promosel = prueba.get(TAG_REFPRO);
						if (webprod != null)		{
							if (webprod.toLowerCase().contains("youtube".toLowerCase())) 	{
								{
									// The video id is the v parameter or, without one, the last
									// path segment, as on page 0.
									Uri enlace = Uri.parse(webprod);
									String video = enlace.getQueryParameter("v") != null ? enlace.getQueryParameter("v") : enlace.getLastPathSegment();
									funcion = "youtube";	
									coditien_selec = coditien;
									new grabar_acceso().execute();
									Log.i("El video es:",""+video);
									Bundle b= new Bundle();    
									b.putString("param1",video);
									Intent videosIntent = new Intent().setClass(BuscaActivity.this, FullscreenVideoActivity.class);
									videosIntent.putExtras(b);  	
									startActivity(videosIntent);
								}
							}
							else if(webprod.equals("") != true)			{
								funcion = "web_prod";
								coditien_selec = coditien;
								new grabar_acceso().execute();
								Intent webIntent = new Intent().setClass(BuscaActivity.this, WebtiendaActivity.class);
								Bundle b= new Bundle();    
								b.putString("param1",webprod);
								b.putString("param2",textoferta);
								webIntent.putExtras(b);  
								startActivity(webIntent);
							}
							else	{
								new LeerseccionesTienda().execute();
							}
						}
						else	{
							new LeerseccionesTienda().execute();
						}
					}
				});


				page = page3;
				break;
			}
			((ViewPager) container).addView(page, 0);
			return page;
		}

		@Override
		public int getItemPosition(Object object) {
			// With POSITION_UNCHANGED, notifyDataSetChanged never rebuilds pages. New rows reach
			// the screen through the shared lists and invalidateViews.
			return POSITION_UNCHANGED;
		}

		/**
		 * Called for a page outside the one-page margin, e.g. page 0 when page 2 is selected. The
		 * page, its adapter and its scroll listener are dropped, and instantiateItem makes them
		 * anew.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			View vv = (View)object;
			((ViewPager) container).removeView(vv);
		}

		@Override
		public void finishUpdate(View container) {

		}

		public Fragment getItem(int position) {
			return null;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Nothing is saved or restored; after a restart the pages come back from Controller's
		 * lists.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}


		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable bundle, ClassLoader classLoader) {

		}

		void setDataSetObserver(DataSetObserver observer) {
			mObserver = observer;
		}

		public void getItem() {

		}

	}

	// First task of the load chain. It fetches every matching shop's code, chain code and distance
	// into Controller.btiendasList1, sorts the list, and hands on to LoadnextTienda2 for the first
	// ten shops' details.
	class LoadAllTiendas extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the user waits through the whole chain; LoadnextPromosdia2
			// dismisses this dialog at the end.
			pDialog = new ProgressDialog(BuscaActivity.this);
			pDialog.setMessage(getString(R.string.cargando_empresa_prom));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}
		@Override
		protected String doInBackground(String... args) {

			String url;

			// "0" in Controller.bactividad or Controller.bmunicipio means no filter. Each of the
			// four combinations picks one endpoint, and a non-empty search text picks its _busco
			// form. Example: activity "0", municipality "12" and text "pan" give
			// url_lee_tiendas_mun_busco.
			if ("0".equals(Controller.bactividad) && "0".equals(Controller.bmunicipio))	{	
				if (texto_buscar_in.equals(""))	{
					url = url_all_tiendas;
				}
				else	{
					url = url_all_tiendas_busco;
				}
			}
			else if ("0".equals(Controller.bactividad) && !"0".equals(Controller.bmunicipio))   {		
				if (texto_buscar_in.equals(""))	{
					url = url_lee_tiendas_mun;
				}
				else	{
					url = url_lee_tiendas_mun_busco;
				}
			}
			else if (!"0".equals(Controller.bactividad) && "0".equals(Controller.bmunicipio))   {		
				if (texto_buscar_in.equals(""))	{
					url = url_lee_tiendas_sel;
				}
				else	{
					url = url_lee_tiendas_sel_busco;
				}
			}
			else   {		
				if (texto_buscar_in.equals(""))	{
					url = url_lee_tiendas_sel_mun;
				}
				else	{
					url = url_lee_tiendas_sel_mun_busco;
				}
			}

			// All three values are sent whichever endpoint was picked.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("buscar_texto", texto_buscar_in));
			params.add(new BasicNameValuePair("actividad", Controller.bactividad));
			params.add(new BasicNameValuePair("municipio", Controller.bmunicipio));
			JSONObject json = jParser.makeHttpRequest(url, "GET", params);
			try {
				int success = json.getInt(TAG_SUCCESS);
				if (success == 1) {
					// tiendas is an activity field, and every later shop request overwrites it.
					tiendas = json.getJSONArray(TAG_TIENDAS); 
					for (int i = 0; i < tiendas.length(); i++) {
						JSONObject c = tiendas.getJSONObject(i);
						// Distance is the sum of the absolute latitude and longitude differences
						// from Controller.mi_latitud and mi_longitud, divided by 0.01322. Example:
						// differences of 0.01322 and 0.02644 give 0.03966 / 0.01322 = 3, formatted
						// "00003.000". The pattern pads to five integer digits and three decimals,
						// so for values under 100000 the strings compare in the same order as the
						// numbers.
						Double lati = Double.parseDouble(c.getString(TAG_LATITUD));
						Double longi = Double.parseDouble(c.getString(TAG_LONGITUD));
						Double dif_lat = Controller.mi_latitud -lati;	
						Double dif_lon = Controller.mi_longitud -longi;
						if (dif_lat < 0)	{dif_lat = dif_lat*-1;}
						if (dif_lon < 0)	{dif_lon = dif_lon*-1;}
						Double distancia1 = dif_lat + dif_lon;
						Double distancia2 = distancia1 / 0.01322;
						String pattern = "00000.000";
						DecimalFormat formatter = new DecimalFormat(pattern);	
						String distancia_str = formatter.format(distancia2);
						String distancia = distancia_str;   	
						String coditienda = c.getString(TAG_CODITIENDA);	
						// Only the code, chain code and distance are kept here; the other shop
						// fields come later, ten shops per request.
						String cadena = c.getString("cadena");	
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_DISTANCIA, distancia);	
						map.put(TAG_CODITIENDA, coditienda);
						map.put("codicadena", cadena);
						Controller.btiendasList1.add(map);
					}
					// Sorted before counting so the ten-at-a-time loaders take shops in
					// MyownerComparator order, starting from index 0.
					sort_arraylist();
					// btotal_tiendas bounds every later page: a page is requested only while
					// bnum_tiend2 is below it.
					Controller.btotal_tiendas = Controller.btiendasList1.size();
				}
				else	{
					// With no shops the total is 0. LoadnextTienda2 then sends ten empty codes,
					// and LoadnextTienda never sends a request.
					Controller.btotal_tiendas = 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			runOnUiThread(new Runnable() {
				public void run() {
					// The page counters start from 0 for the first page of details.
					Controller.bnum_tienda = 0;
					Controller.bnum_tiend2 = 0;
					Log.i("Total de tiendas:"," "+Controller.btotal_tiendas);
					new LoadnextTienda2().execute();
				}
			});
		}

		/**
		 * Orders btiendasList1 in place with MyownerComparator.
		 */
		protected void sort_arraylist() {
			Collections.sort(Controller.btiendasList1, new MyownerComparator());
		}


		/**
		 * Second chain step, nested inside LoadAllTiendas, which starts it. It requests the
		 * details of shops bnum_tiend2 to bnum_tiend2+9 of btiendasList1, orders the reply, and
		 * appends the rows to btiendasList2 and btiendasList2b.
		 */
		class LoadnextTienda2 extends AsyncTask<String, String, String> {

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
				HashMap<String, String> prueba = new HashMap<String, String>();

				// Each slot gets a code only while its index is below btotal_tiendas, so slots
				// past the end stay empty. Example: with 13 shops and bnum_tiend2 at 10, slots 1
				// to 3 get indexes 10, 11 and 12, and slots 4 to 10 stay empty.
				if (Controller.btotal_tiendas > Controller.bnum_tiend2)	{
					prueba = Controller.btiendasList1.get(Controller.bnum_tiend2);
					tiendanext1 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.btotal_tiendas > Controller.bnum_tiend2+1)	{
					prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+1);
					tiendanext2 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.btotal_tiendas > Controller.bnum_tiend2+2)	{
					prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+2);
					tiendanext3 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.btotal_tiendas > Controller.bnum_tiend2+3)	{
					prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+3);
					tiendanext4 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.btotal_tiendas > Controller.bnum_tiend2+4)	{
					prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+4);
					tiendanext5 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.btotal_tiendas > Controller.bnum_tiend2+5)	{
					prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+5);
					tiendanext6 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.btotal_tiendas > Controller.bnum_tiend2+6)	{
					prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+6);
					tiendanext7 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.btotal_tiendas > Controller.bnum_tiend2+7)	{
					prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+7);
					tiendanext8 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.btotal_tiendas > Controller.bnum_tiend2+8)	{
					prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+8);
					tiendanext9 = prueba.get(TAG_CODITIENDA);
				}
				if (Controller.btotal_tiendas > Controller.bnum_tiend2+9)	{
					prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+9);
					tiendanext10 = prueba.get(TAG_CODITIENDA);
				}
				// The counter moves by a full ten, to 20 in that example, however many codes were
				// found; the next page starts there.
				Controller.bnum_tiend2 = Controller.bnum_tiend2 + 10;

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
				// The device language goes along with the codes.
				params.add(new BasicNameValuePair("idioma", idioma_telef));

				JSONObject json = jParser.makeHttpRequest(url_dieztiendas, "GET", params);

				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						// The reply is put back in order in two passes. The first pass builds
						// btiendasList3 as an index: one map per reply row, holding its distance
						// and its position as "clave". After sorting that index with
						// MyownerComparator, the second pass walks it and reads each reply row by
						// its clave. Example: rows A, B and C get claves 0, 1 and 2; if the sort
						// puts them as C, A, B, the rows are added to btiendasList2 in that order.
						tiendas = json.getJSONArray(TAG_TIENDAS);
						// Replaced for each page, so it only ever indexes the current reply.
						Controller.btiendasList3 = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < tiendas.length(); i++) {
							JSONObject c = tiendas.getJSONObject(i);
							Double lati = Double.parseDouble(c.getString(TAG_LATITUD));
							Double longi = Double.parseDouble(c.getString(TAG_LONGITUD));
							Double dif_lat = Controller.mi_latitud -lati;	
							Double dif_lon = Controller.mi_longitud -longi;
							if (dif_lat < 0)	{dif_lat = dif_lat*-1;}
							if (dif_lon < 0)	{dif_lon = dif_lon*-1;}
							Double distancia1 = dif_lat + dif_lon;
							Double distancia2 = distancia1 / 0.01322;
							String pattern = "00000.000";
							DecimalFormat formatter = new DecimalFormat(pattern);	
							String distancia_str = formatter.format(distancia2);
							String distancia = distancia_str;	
							HashMap<String, String> map = new HashMap<String, String>();
							map.put(TAG_DISTANCIA, distancia);
							map.put("clave", Integer.toString(i));
							Controller.btiendasList3.add(map);
						}

						Collections.sort(Controller.btiendasList3, new MyownerComparator());

						for (int x = 0; x < tiendas.length(); x++) {
							HashMap<String, String> localhash = new HashMap<String, String>();
							localhash = Controller.btiendasList3.get(x);	
							String clave = localhash.get("clave");
							JSONObject c = tiendas.getJSONObject(Integer.valueOf(clave));
							// The distance is worked out again, the same way as in the first pass,
							// for the row that is stored.
							Double lati = Double.parseDouble(c.getString(TAG_LATITUD));
							Double longi = Double.parseDouble(c.getString(TAG_LONGITUD));
							Double dif_lat = Controller.mi_latitud -lati;	
							Double dif_lon = Controller.mi_longitud -longi;
							if (dif_lat < 0)	{dif_lat = dif_lat*-1;}
							if (dif_lon < 0)	{dif_lon = dif_lon*-1;}
							Double distancia1 = dif_lat + dif_lon;
							Double distancia2 = distancia1 / 0.01322;
							String pattern = "00000.000";
							DecimalFormat formatter = new DecimalFormat(pattern);	
							String distancia_str = formatter.format(distancia2);
							String distancia = distancia_str;   	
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
							String valor_str = c.getString(TAG_VALOR); 
							String comenta = c.getString(TAG_COMENTA);
							String str_cadena = c.getString("cadena");
							String str_dto = c.getString(TAG_DTO);
							String str_cupon = c.getString(TAG_CUPON);
							String str_ini_dto = c.getString(TAG_INI_DTO);
							String str_fin_dto = c.getString(TAG_FIN_DTO);
							String str_fotocupon = c.getString(TAG_FOTOCUPON);
							String str_fondocupon = c.getString(TAG_FONDOCUPON);
							String str_textocupon = c.getString(TAG_TEXTOCUPON);
							String str_serie_cupon = c.getString(TAG_SERIE_CUPON);
							String str_key = c.getString(TAG_KEY);
							String str_resta_cupon = c.getString(TAG_RESTA_CUPON);
							String str_evento = c.getString(TAG_EVENTO);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put(TAG_DISTANCIA, distancia);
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
							// The chain code goes in as codicadena; the promotion click handlers
							// search btiendasList2 by it.
							map.put("codicadena", str_cadena);
							map.put(TAG_DTO, str_dto);
							map.put(TAG_CUPON, str_cupon);
							map.put(TAG_INI_DTO, str_ini_dto);
							map.put(TAG_FIN_DTO, str_fin_dto);
							map.put(TAG_FOTOCUPON, str_fotocupon);
							map.put(TAG_FONDOCUPON, str_fondocupon);
							map.put(TAG_TEXTOCUPON, str_textocupon);
							map.put(TAG_SERIE_CUPON, str_serie_cupon);             		                      	          	 
							map.put(TAG_KEY, str_key);
							map.put(TAG_RESTA_CUPON, str_resta_cupon);
							map.put(TAG_EVENTO, str_evento);
							// The rating is mapped to a string from "0" to "50" in steps of 5,
							// with each threshold half a point below its step. Examples: 3.9 gives
							// "40"; exactly 4.7 is not above 4.7 and gives "45"; 0.2 gives "0". A
							// negative value matches no branch and keeps the initial "0".
							Double valor_double = Double.parseDouble(valor_str);
							String puntua = "0";

							if (valor_double > 4.7)	{
								puntua = "50";
							}
							else if (valor_double > 4.2)	{
								puntua = "45";
							}
							else if (valor_double > 3.7)	{
								puntua = "40";
							}
							else if (valor_double > 3.2)	{
								puntua = "35";
							}
							else if (valor_double > 2.7)	{
								puntua = "30";
							}
							else if (valor_double > 2.2)	{
								puntua = "25";
							}
							else if (valor_double > 1.7)	{
								puntua = "20";
							}
							else if (valor_double > 1.2)	{
								puntua = "15";
							}
							else if (valor_double > 0.7)	{
								puntua = "10";
							}
							else if (valor_double > 0.2)	{
								puntua = "5";
							}
							else if (valor_double >= 0.0)	{
								puntua = "0";
							}
							map.put(TAG_VALOR, puntua);  		                      	 

							// The same map object goes into both lists. btiendasList2 is what page
							// 1 shows and what LeerseccionesTienda reads by position.
							Controller.btiendasList2.add(map);
							Controller.btiendasList2b.add(map);
						}	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}
			/**
			 * After completing background task
			 * **/
			@Override
			protected void onPostExecute(String file_url) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Next step of the chain: the promotion references.
						new LoadAllPromos2().execute();
					}
				});
			}
		}

		/**
		 * Third chain step. It fetches the promotion references that match the filters and search
		 * text, keeps those that pass the distance test in Controller.bpromosList1, and sets
		 * btotal_promos.
		 */
		class LoadAllPromos2 extends AsyncTask<String, String, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@SuppressLint("SimpleDateFormat") 
			@Override
			protected String doInBackground(String... args) {

				String url;

				// Same four-way endpoint table as for shops, with the promotion endpoints.
				if ("0".equals(Controller.bactividad) && "0".equals(Controller.bmunicipio))	{	
					if (texto_buscar_in.equals(""))	{
						url = url_all_promos;
					}
					else	{
						url = url_all_promos_busco;
					}
				}
				else if ("0".equals(Controller.bactividad) && !"0".equals(Controller.bmunicipio))   {		
					if (texto_buscar_in.equals(""))	{
						url = url_lee_promos_mun;
					}
					else	{
						url = url_lee_promos_mun_busco;
					}
				}
				else if (!"0".equals(Controller.bactividad) && "0".equals(Controller.bmunicipio))   {		
					if (texto_buscar_in.equals(""))	{
						url = url_lee_promos_sel;
					}
					else	{
						url = url_lee_promos_sel_busco;
					}
				}
				else   {		
					if (texto_buscar_in.equals(""))	{
						url = url_lee_promos_sel_mun;
					}
					else	{
						url = url_lee_promos_sel_mun_busco;
					}
				}

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("buscar_texto", texto_buscar_in));
				params.add(new BasicNameValuePair("actividad", Controller.bactividad));
				params.add(new BasicNameValuePair("municipio", Controller.bmunicipio));
				// The account sent is the first entry of Controller.mDomainAccounts.
				params.add(new BasicNameValuePair("usuario", Controller.mDomainAccounts.get(0)));

				JSONObject json = jParser.makeHttpRequest(url, "GET", params);

				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						productos = json.getJSONArray("productos");									

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);

							// leo_refpro is a static field; each iteration overwrites it before it
							// is copied into the row.
							leo_refpro = c.getString(TAG_REFPRO);
							// Each reply row carries its own limit, distancia, and its own
							// position. The distance from the stored position is computed as for
							// the shops.
							String distancia_str = c.getString(TAG_DISTANCIA);
							Double distancia = Double.parseDouble(distancia_str);
							Double lati = Double.parseDouble(c.getString(TAG_LATITUD));
							Double longi = Double.parseDouble(c.getString(TAG_LONGITUD));
							Double dif_lat = Controller.mi_latitud -lati;	
							Double dif_lon = Controller.mi_longitud -longi;
							if (dif_lat < 0)	{dif_lat = dif_lat*-1;}
							if (dif_lon < 0)	{dif_lon = dif_lon*-1;}
							Double distancia1 = dif_lat + dif_lon;
							Double distancia2 = distancia1 / 0.01322;

							// Without a municipality filter, a promotion is kept only when the
							// computed distance is below its own distancia; with a municipality
							// filter, every promotion is kept. Example: with municipality "0" and
							// distancia "5", a computed 3.2 is kept and 6.0 is dropped; with
							// municipality "12", both are kept.
							if ((distancia2 < distancia && "0".equals(Controller.bmunicipio)) || !"0".equals(Controller.bmunicipio))
							{
								HashMap<String, String> map = new HashMap<String, String>();
								map.put(TAG_REFPRO, leo_refpro); 	 			
								Controller.bpromosList1.add(map);
							}

						}

						// The kept count, not the reply length, bounds the promotion pages.
						Controller.btotal_promos = Controller.bpromosList1.size();
					}
					else	{
						Controller.btotal_promos = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String file_url) {
				runOnUiThread(new Runnable() {
					public void run() {

						// The promotion page counters start at 0 before the first page.
						Controller.bnum_promos = 0;
						Controller.bnum_promos2 = 0;

						new LoadnextPromos2().execute();

					}
				});
			}
		}

		/**
		 * Fourth chain step. It requests the details of references bnum_promos2 to bnum_promos2+9
		 * of bpromosList1 and appends them, in reply order, to bpromosList3, the list of page 0.
		 * Unlike the shops, promotions are not re-sorted.
		 */
		class LoadnextPromos2 extends AsyncTask<String, String, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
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

				// Slots fill only while the index is below btotal_promos, as for shops. For
				// example, 4 kept references fill slots 1 to 4 and leave 5 to 10 empty.
				if (Controller.btotal_promos > Controller.bnum_promos2)	{
					prueba = Controller.bpromosList1.get(Controller.bnum_promos2);
					productonext1 = prueba.get("refpro");
				}
				if (Controller.btotal_promos > Controller.bnum_promos2+1)	{
					prueba = Controller.bpromosList1.get(Controller.bnum_promos2+1);
					productonext2 = prueba.get("refpro");
				}
				if (Controller.btotal_promos > Controller.bnum_promos2+2)	{
					prueba = Controller.bpromosList1.get(Controller.bnum_promos2+2);
					productonext3 = prueba.get("refpro");
				}
				if (Controller.btotal_promos > Controller.bnum_promos2+3)	{
					prueba = Controller.bpromosList1.get(Controller.bnum_promos2+3);
					productonext4 = prueba.get("refpro");
				}
				if (Controller.btotal_promos > Controller.bnum_promos2+4)	{
					prueba = Controller.bpromosList1.get(Controller.bnum_promos2+4);
					productonext5 = prueba.get("refpro");
				}
				if (Controller.btotal_promos > Controller.bnum_promos2+5)	{
					prueba = Controller.bpromosList1.get(Controller.bnum_promos2+5);
					productonext6 = prueba.get("refpro");
				}
				if (Controller.btotal_promos > Controller.bnum_promos2+6)	{
					prueba = Controller.bpromosList1.get(Controller.bnum_promos2+6);
					productonext7 = prueba.get("refpro");
				}
				if (Controller.btotal_promos > Controller.bnum_promos2+7)	{
					prueba = Controller.bpromosList1.get(Controller.bnum_promos2+7);
					productonext8 = prueba.get("refpro");
				}
				if (Controller.btotal_promos > Controller.bnum_promos2+8)	{
					prueba = Controller.bpromosList1.get(Controller.bnum_promos2+8);
					productonext9 = prueba.get("refpro");
				}
				if (Controller.btotal_promos > Controller.bnum_promos2+9)	{
					prueba = Controller.bpromosList1.get(Controller.bnum_promos2+9);
					productonext10 = prueba.get("refpro");
				}
				// Moves the window by ten; LoadnextPromos continues from here.
				Controller.bnum_promos2 = Controller.bnum_promos2 + 10;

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

				JSONObject json = jParser.makeHttpRequest(url_diezpromos, "GET", params);
				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						productos = json.getJSONArray("productos");

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);
							String coditienda = c.getString(TAG_CODITIENDA);
							String refpro = c.getString(TAG_REFPRO);
							String precioneto= c.getString(TAG_PRECIONETO);
							String univenta = c.getString(TAG_UNIVENTA);
							String fotoofer = c.getString(TAG_FOTOOFER);
							String oferta = c.getString(TAG_OFERTA);
							String textoferta = c.getString(TAG_TEXTOFERTA);
							String fec_fin_oferta = c.getString(TAG_FIN_OFER);
							String nomtienda = c.getString(TAG_NOMTIENDA);
							String tiendacadena = c.getString(TAG_TIENDACADENA);
							String webprod = c.getString(TAG_WEBPROD);

							HashMap<String, String> map = new HashMap<String, String>();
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

							// Appended to the list object that page 0's adapter wraps; the restart
							// at the end of the chain builds the page again over it.
							Controller.bpromosList3.add(map);
						}	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			/**
			 * After completing background task
			 * **/
			@Override
			protected void onPostExecute(String file_url) {

				runOnUiThread(new Runnable() {
					public void run() {
						// Next step: the daily promotions.
						new LoadAllPromosdia2().execute();

					}
				});
			}
		}



		/**
		 * Fifth chain step. It collects the references of the daily promotions into
		 * bpromosListdia1, with the same distance test as LoadAllPromos2, and sets
		 * btotal_promosdia.
		 */
		class LoadAllPromosdia2 extends AsyncTask<String, String, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@SuppressLint("SimpleDateFormat") 
			@Override
			protected String doInBackground(String... args) {

				String url;

				// Chosen by the filters alone; the search text plays no part.
				if ("0".equals(Controller.bactividad) && "0".equals(Controller.bmunicipio))	{	
					url = url_promos_del_dia;
				}
				else if ("0".equals(Controller.bactividad) && !"0".equals(Controller.bmunicipio)) {		
					url = url_promos_del_dia_mun;
				}
				else if (!"0".equals(Controller.bactividad) && "0".equals(Controller.bmunicipio)) {		
					url = url_promos_del_dia_sel;
				}
				else   {		
					url = url_promos_del_dia_sel_mun;
				}

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("actividad", Controller.bactividad));
				params.add(new BasicNameValuePair("municipio", Controller.bmunicipio));
				// buscarprod is always sent empty.
				params.add(new BasicNameValuePair("buscarprod", ""));	
				params.add(new BasicNameValuePair("usuario", Controller.mDomainAccounts.get(0)));
				params.add(new BasicNameValuePair("idioma", idioma_telef));
				Log.i("Actividad a buscar: "," "+Controller.bactividad);

				JSONObject json = jParser.makeHttpRequest(url, "GET", params);

				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						productos = json.getJSONArray("productos");									

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);

							leo_refpro = c.getString(TAG_REFPRO);
							String distancia_str = c.getString(TAG_DISTANCIA);
							Double distancia = Double.parseDouble(distancia_str);
							Double lati = Double.parseDouble(c.getString(TAG_LATITUD));
							Double longi = Double.parseDouble(c.getString(TAG_LONGITUD));
							Double dif_lat = Controller.mi_latitud -lati;	
							Double dif_lon = Controller.mi_longitud -longi;
							if (dif_lat < 0)	{dif_lat = dif_lat*-1;}
							if (dif_lon < 0)	{dif_lon = dif_lon*-1;}
							Double distancia1 = dif_lat + dif_lon;
							Double distancia2 = distancia1 / 0.01322;

							// Same rule as for promotions: with no municipality filter only rows
							// nearer than their own distancia are kept, and with one all of them
							// are.
							if ((distancia2 < distancia && "0".equals(Controller.bmunicipio)) || !"0".equals(Controller.bmunicipio))
							{
								HashMap<String, String> map = new HashMap<String, String>();
								map.put(TAG_REFPRO, leo_refpro); 	 			
								Controller.bpromosListdia1.add(map);
							}

						}

						// Count of kept daily references; LoadnextPromosdia2 and LoadnextPromosdia
						// page through it.
						Controller.btotal_promosdia = Controller.bpromosListdia1.size();
					}
					else	{
						Controller.btotal_promosdia = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}
			/**
			 * After completing background task
			 * **/
			@Override
			protected void onPostExecute(String file_url) {

				runOnUiThread(new Runnable() {
					public void run() {

						// The daily-promotion counters start at 0 before the first page.
						Controller.bnum_promosdia = 0;
						Controller.bnum_promosdia2 = 0;

						Log.i("Total de promos dia:"," "+Controller.btotal_promosdia);
						new LoadnextPromosdia2().execute();

					}
				});
			}
		}

		/**
		 * Last chain step. It loads the details of the first ten daily promotions into
		 * bpromosListdia2, then ends the chain: the dialog is dismissed and the activity restarts.
		 */
		class LoadnextPromosdia2 extends AsyncTask<String, String, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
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

				// Same ten-slot window over bpromosListdia1, bounded by btotal_promosdia.
				if (Controller.btotal_promosdia > Controller.bnum_promosdia2)	{
					prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2);
					productonext1 = prueba.get("refpro");
				}
				if (Controller.btotal_promosdia > Controller.bnum_promosdia2+1)	{
					prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+1);
					productonext2 = prueba.get("refpro");
				}
				if (Controller.btotal_promosdia > Controller.bnum_promosdia2+2)	{
					prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+2);
					productonext3 = prueba.get("refpro");
				}
				if (Controller.btotal_promosdia > Controller.bnum_promosdia2+3)	{
					prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+3);
					productonext4 = prueba.get("refpro");
				}
				if (Controller.btotal_promosdia > Controller.bnum_promosdia2+4)	{
					prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+4);
					productonext5 = prueba.get("refpro");
				}
				if (Controller.btotal_promosdia > Controller.bnum_promosdia2+5)	{
					prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+5);
					productonext6 = prueba.get("refpro");
				}
				if (Controller.btotal_promosdia > Controller.bnum_promosdia2+6)	{
					prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+6);
					productonext7 = prueba.get("refpro");
				}
				if (Controller.btotal_promosdia > Controller.bnum_promosdia2+7)	{
					prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+7);
					productonext8 = prueba.get("refpro");
				}
				if (Controller.btotal_promosdia > Controller.bnum_promosdia2+8)	{
					prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+8);
					productonext9 = prueba.get("refpro");
				}
				if (Controller.btotal_promosdia > Controller.bnum_promosdia2+9)	{
					prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+9);
					productonext10 = prueba.get("refpro");
				}
				// The window moves by ten; LoadnextPromosdia continues from the new start.
				Controller.bnum_promosdia2 = Controller.bnum_promosdia2 + 10;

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
				Log.i("Antes de leer 10 primeras ofertas: ",""+productonext1+" "+productonext2);

				JSONObject json = jParser.makeHttpRequest(url_diezpromos, "GET", params);
				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						productos = json.getJSONArray("productos");

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);
							String coditienda = c.getString(TAG_CODITIENDA);
							String refpro = c.getString(TAG_REFPRO);
							String precioneto= c.getString(TAG_PRECIONETO);
							String univenta = c.getString(TAG_UNIVENTA);
							String fotoofer = c.getString(TAG_FOTOOFER);
							String oferta = c.getString(TAG_OFERTA);
							String textoferta = c.getString(TAG_TEXTOFERTA);
							String fec_fin_oferta = c.getString(TAG_FIN_OFER);
							String nomtienda = c.getString(TAG_NOMTIENDA);
							String tiendacadena = c.getString(TAG_TIENDACADENA);
							String webprod = c.getString(TAG_WEBPROD);

							HashMap<String, String> map = new HashMap<String, String>();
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

							// Appended to the list shown by page 2.
							Controller.bpromosListdia2.add(map);
						}	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String file_url) {
				// Dismisses the dialog LoadAllTiendas showed. Any exception from the dismissal is
				// caught so the restart below still happens, and pDialog is cleared in every case.
				try {
					if (pDialog != null) {
						if (pDialog.isShowing())	{
							pDialog.dismiss();}
					}
				} catch (final IllegalArgumentException e) {
				} catch (final Exception e) {
				} finally {
					pDialog = null;
				}
				Log.i("miarndo total_promosdia: ",""+Controller.btotal_promosdia);
				Log.i("mirando numproductodia2:",""+Controller.bnum_promosdia2);

				// restart the activity so the pager shows the new results
				runOnUiThread(new Runnable() {
					public void run() {
						// The same intent, with its extras, starts the new instance. Controller's
						// filled lists, counters and positions, and the static search text, carry
						// over to it, and its pages read those lists.
						Intent intent = getIntent();
						finish();
						startActivity(intent);
						adapter.notifyDataSetChanged();
					}
				});

			}
		}
	}

	// Loads the next ten shops when EndlessScrollListener0 reaches the end of page 1. Rows go into
	// the task's own filas in the background and reach Controller.btiendasList2 only in
	// onPostExecute, so the list shown by the page changes on the UI thread alone.
	class LoadnextTienda extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;
		private boolean no_entro = false;
		private ArrayList<HashMap<String, String>> filas = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// no_entro and pDialog are this task's own, as in LoadnextPromos and LoadnextPromosdia.
			// onPreExecute decides it, and doInBackground and onPostExecute read it. Without it,
			// the request and the dismiss of a dialog never shown would run.
			no_entro = false;
			// Shops are left while bnum_tiend2 is below btotal_tiendas. Example: 23 shops are
			// paged at 0, 10 and 20; after that bnum_tiend2 is 30, so no dialog is shown and no
			// request goes out.
			if (Controller.btotal_tiendas > Controller.bnum_tiend2)	{
				pDialog = new ProgressDialog(BuscaActivity.this);
				pDialog.setMessage(getString(R.string.cargando));
				// The dialog sits at the bottom of the screen, leaving the list above it in view.
				pDialog.getWindow().setGravity(Gravity.BOTTOM);
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();

			}
			else	{
				no_entro = true;
			}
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
			HashMap<String, String> prueba = new HashMap<String, String>();

			// Same ten-slot window over btiendasList1 as LoadnextTienda2.
			if (Controller.btotal_tiendas > Controller.bnum_tiend2)	{
				prueba = Controller.btiendasList1.get(Controller.bnum_tiend2);
				tiendanext1 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.btotal_tiendas > Controller.bnum_tiend2+1)	{
				prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+1);
				tiendanext2 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.btotal_tiendas > Controller.bnum_tiend2+2)	{
				prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+2);
				tiendanext3 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.btotal_tiendas > Controller.bnum_tiend2+3)	{
				prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+3);
				tiendanext4 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.btotal_tiendas > Controller.bnum_tiend2+4)	{
				prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+4);
				tiendanext5 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.btotal_tiendas > Controller.bnum_tiend2+5)	{
				prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+5);
				tiendanext6 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.btotal_tiendas > Controller.bnum_tiend2+6)	{
				prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+6);
				tiendanext7 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.btotal_tiendas > Controller.bnum_tiend2+7)	{
				prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+7);
				tiendanext8 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.btotal_tiendas > Controller.bnum_tiend2+8)	{
				prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+8);
				tiendanext9 = prueba.get(TAG_CODITIENDA);
			}
			if (Controller.btotal_tiendas > Controller.bnum_tiend2+9)	{
				prueba = Controller.btiendasList1.get(Controller.bnum_tiend2+9);
				tiendanext10 = prueba.get(TAG_CODITIENDA);
			}
			Controller.bnum_tiend2 = Controller.bnum_tiend2 + 10;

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

			// The request and parsing run only when onPreExecute found shops left.
			if (no_entro == false)	{
				JSONObject json = jParser.makeHttpRequest(url_dieztiendas, "GET", params);

				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						tiendas = json.getJSONArray(TAG_TIENDAS);
						// Same two-pass reordering as LoadnextTienda2: index the rows by clave,
						// sort the index, then read the reply in sorted order.
						Controller.btiendasList3 = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < tiendas.length(); i++) {
							JSONObject c = tiendas.getJSONObject(i);
							Double lati = Double.parseDouble(c.getString(TAG_LATITUD));
							Double longi = Double.parseDouble(c.getString(TAG_LONGITUD));
							Double dif_lat = Controller.mi_latitud -lati;	
							Double dif_lon = Controller.mi_longitud -longi;
							if (dif_lat < 0)	{dif_lat = dif_lat*-1;}
							if (dif_lon < 0)	{dif_lon = dif_lon*-1;}
							Double distancia1 = dif_lat + dif_lon;
							Double distancia2 = distancia1 / 0.01322;
							String pattern = "00000.000";
							DecimalFormat formatter = new DecimalFormat(pattern);	
							String distancia_str = formatter.format(distancia2);
							String distancia = distancia_str;	
							HashMap<String, String> map = new HashMap<String, String>();
							map.put(TAG_DISTANCIA, distancia);
							map.put("clave", Integer.toString(i));
							Controller.btiendasList3.add(map);
						}

						Collections.sort(Controller.btiendasList3, new MyownerComparator());

						for (int x = 0; x < tiendas.length(); x++) {
							HashMap<String, String> localhash = new HashMap<String, String>();
							localhash = Controller.btiendasList3.get(x);	
							String clave = localhash.get("clave");
							JSONObject c = tiendas.getJSONObject(Integer.valueOf(clave));
							Double lati = Double.parseDouble(c.getString(TAG_LATITUD));
							Double longi = Double.parseDouble(c.getString(TAG_LONGITUD));
							Double dif_lat = Controller.mi_latitud -lati;	
							Double dif_lon = Controller.mi_longitud -longi;
							if (dif_lat < 0)	{dif_lat = dif_lat*-1;}
							if (dif_lon < 0)	{dif_lon = dif_lon*-1;}
							Double distancia1 = dif_lat + dif_lon;
							Double distancia2 = distancia1 / 0.01322;
							String pattern = "00000.000";
							DecimalFormat formatter = new DecimalFormat(pattern);	
							String distancia_str = formatter.format(distancia2);
							String distancia = distancia_str;   	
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
							String valor_str = c.getString(TAG_VALOR); 
							String comenta = c.getString(TAG_COMENTA);
							String str_cadena = c.getString("cadena");
							String str_dto = c.getString(TAG_DTO);
							String str_cupon = c.getString(TAG_CUPON);
							String str_ini_dto = c.getString(TAG_INI_DTO);
							String str_fin_dto = c.getString(TAG_FIN_DTO);
							String str_fotocupon = c.getString(TAG_FOTOCUPON);
							String str_fondocupon = c.getString(TAG_FONDOCUPON);
							String str_textocupon = c.getString(TAG_TEXTOCUPON);
							String str_serie_cupon = c.getString(TAG_SERIE_CUPON);
							String str_key = c.getString(TAG_KEY);
							String str_resta_cupon = c.getString(TAG_RESTA_CUPON);
							String str_evento = c.getString(TAG_EVENTO);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put(TAG_DISTANCIA, distancia);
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
							map.put("codicadena", str_cadena);
							map.put(TAG_DTO, str_dto);
							map.put(TAG_CUPON, str_cupon);
							map.put(TAG_INI_DTO, str_ini_dto);
							map.put(TAG_FIN_DTO, str_fin_dto);
							map.put(TAG_FOTOCUPON, str_fotocupon);
							map.put(TAG_FONDOCUPON, str_fondocupon);
							map.put(TAG_TEXTOCUPON, str_textocupon);
							map.put(TAG_SERIE_CUPON, str_serie_cupon);             		                      	          	 
							map.put(TAG_KEY, str_key);
							map.put(TAG_RESTA_CUPON, str_resta_cupon);
							map.put(TAG_EVENTO, str_evento);
							// Same rating buckets as LoadnextTienda2; for example, 2.5 gives "25".
							Double valor_double = Double.parseDouble(valor_str);
							String puntua = "0";

							if (valor_double > 4.7)	{
								puntua = "50";
							}
							else if (valor_double > 4.2)	{
								puntua = "45";
							}
							else if (valor_double > 3.7)	{
								puntua = "40";
							}
							else if (valor_double > 3.2)	{
								puntua = "35";
							}
							else if (valor_double > 2.7)	{
								puntua = "30";
							}
							else if (valor_double > 2.2)	{
								puntua = "25";
							}
							else if (valor_double > 1.7)	{
								puntua = "20";
							}
							else if (valor_double > 1.2)	{
								puntua = "15";
							}
							else if (valor_double > 0.7)	{
								puntua = "10";
							}
							else if (valor_double > 0.2)	{
								puntua = "5";
							}
							else if (valor_double >= 0.0)	{
								puntua = "0";
							}
							map.put(TAG_VALOR, puntua);  		                      	 

							// Collected in filas instead of the shared list.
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
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog
			if (no_entro == false)	{
				// Dismissed only when onPreExecute showed it.
				pDialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// btiendasList2 is the same object the page 1 adapter wraps, so
					// invalidateViews redraws the rows with the new ones at the end.
					Controller.btiendasList2.addAll(filas);
					listView.invalidateViews();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	// Loads the next ten promotions for page 0 when EndlessScrollListener1 fires. It uses the same
	// guard, window and filas scheme as LoadnextTienda, but over bpromosList1 and without
	// re-sorting.
	class LoadnextPromos extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;
		private boolean no_entro = false;
		private ArrayList<HashMap<String, String>> filas = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			no_entro = false;
			// Promotions are left while bnum_promos2 is below btotal_promos; otherwise nothing is
			// requested or shown.
			if (Controller.btotal_promos > Controller.bnum_promos2)	{
				pDialog = new ProgressDialog(BuscaActivity.this);
				pDialog.setMessage(getString(R.string.cargando));
				pDialog.getWindow().setGravity(Gravity.BOTTOM);
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();

			}
			else	{
				no_entro = true;
			}
		}
		@Override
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


			if (Controller.btotal_promos > Controller.bnum_promos2)	{
				prueba = Controller.bpromosList1.get(Controller.bnum_promos2);
				productonext1 = prueba.get("refpro");
			}
			if (Controller.btotal_promos > Controller.bnum_promos2+1)	{
				prueba = Controller.bpromosList1.get(Controller.bnum_promos2+1);
				productonext2 = prueba.get("refpro");
			}
			if (Controller.btotal_promos > Controller.bnum_promos2+2)	{
				prueba = Controller.bpromosList1.get(Controller.bnum_promos2+2);
				productonext3 = prueba.get("refpro");
			}
			if (Controller.btotal_promos > Controller.bnum_promos2+3)	{
				prueba = Controller.bpromosList1.get(Controller.bnum_promos2+3);
				productonext4 = prueba.get("refpro");
			}
			if (Controller.btotal_promos > Controller.bnum_promos2+4)	{
				prueba = Controller.bpromosList1.get(Controller.bnum_promos2+4);
				productonext5 = prueba.get("refpro");
			}
			if (Controller.btotal_promos > Controller.bnum_promos2+5)	{
				prueba = Controller.bpromosList1.get(Controller.bnum_promos2+5);
				productonext6 = prueba.get("refpro");
			}
			if (Controller.btotal_promos > Controller.bnum_promos2+6)	{
				prueba = Controller.bpromosList1.get(Controller.bnum_promos2+6);
				productonext7 = prueba.get("refpro");
			}
			if (Controller.btotal_promos > Controller.bnum_promos2+7)	{
				prueba = Controller.bpromosList1.get(Controller.bnum_promos2+7);
				productonext8 = prueba.get("refpro");
			}
			if (Controller.btotal_promos > Controller.bnum_promos2+8)	{
				prueba = Controller.bpromosList1.get(Controller.bnum_promos2+8);
				productonext9 = prueba.get("refpro");
			}
			if (Controller.btotal_promos > Controller.bnum_promos2+9)	{
				prueba = Controller.bpromosList1.get(Controller.bnum_promos2+9);
				productonext10 = prueba.get("refpro");
			}
			Controller.bnum_promos2 = Controller.bnum_promos2 + 10;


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

			// No request is made when onPreExecute found no promotions left.
			if (no_entro == false)	{
				JSONObject json = jParser.makeHttpRequest(url_diezpromos, "GET", params);
				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						productos = json.getJSONArray("productos");

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);
							String coditienda = c.getString(TAG_CODITIENDA);
							String refpro = c.getString(TAG_REFPRO);
							String precioneto= c.getString(TAG_PRECIONETO);
							String univenta = c.getString(TAG_UNIVENTA);
							String fotoofer = c.getString(TAG_FOTOOFER);
							String oferta = c.getString(TAG_OFERTA);
							String textoferta = c.getString(TAG_TEXTOFERTA);
							String fec_fin_oferta = c.getString(TAG_FIN_OFER);
							String nomtienda = c.getString(TAG_NOMTIENDA);
							String tiendacadena = c.getString(TAG_TIENDACADENA);
							String webprod = c.getString(TAG_WEBPROD);

							map3 = new HashMap<String, String>();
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

							filas.add(map3);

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
			// dismiss the dialog
			if (no_entro == false)	{
				pDialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// Appended on the UI thread to page 0's list.
					Controller.bpromosList3.addAll(filas);

					// bnum_promos is brought level with the window start for the next page.
					Controller.bnum_promos = Controller.bnum_promos2;
					listView2.invalidateViews();
					adapter.notifyDataSetChanged();

				}
			});
		}
	}

	// Loads the next ten daily promotions for page 2 when EndlessScrollListener2 fires. It uses
	// the same scheme over bpromosListdia1 and appends to bpromosListdia2.
	class LoadnextPromosdia extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;
		private boolean no_entro = false;
		private ArrayList<HashMap<String, String>> filas = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			no_entro = false;
			// Daily promotions are left while bnum_promosdia2 is below btotal_promosdia.
			if (Controller.btotal_promosdia > Controller.bnum_promosdia2)	{
				pDialog = new ProgressDialog(BuscaActivity.this);
				pDialog.setMessage(getString(R.string.cargando));
				pDialog.getWindow().setGravity(Gravity.BOTTOM);
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();

			}
			else	{
				no_entro = true;
			}
		}
		@Override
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

			if (Controller.btotal_promosdia > Controller.bnum_promosdia2)	{
				prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2);
				productonext1 = prueba.get("refpro");
			}
			if (Controller.btotal_promosdia > Controller.bnum_promosdia2+1)	{
				prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+1);
				productonext2 = prueba.get("refpro");
			}
			if (Controller.btotal_promosdia > Controller.bnum_promosdia2+2)	{
				prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+2);
				productonext3 = prueba.get("refpro");
			}
			if (Controller.btotal_promosdia > Controller.bnum_promosdia2+3)	{
				prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+3);
				productonext4 = prueba.get("refpro");
			}
			if (Controller.btotal_promosdia > Controller.bnum_promosdia2+4)	{
				prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+4);
				productonext5 = prueba.get("refpro");
			}
			if (Controller.btotal_promosdia > Controller.bnum_promosdia2+5)	{
				prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+5);
				productonext6 = prueba.get("refpro");
			}
			if (Controller.btotal_promosdia > Controller.bnum_promosdia2+6)	{
				prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+6);
				productonext7 = prueba.get("refpro");
			}
			if (Controller.btotal_promosdia > Controller.bnum_promosdia2+7)	{
				prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+7);
				productonext8 = prueba.get("refpro");
			}
			if (Controller.btotal_promosdia > Controller.bnum_promosdia2+8)	{
				prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+8);
				productonext9 = prueba.get("refpro");
			}
			if (Controller.btotal_promosdia > Controller.bnum_promosdia2+9)	{
				prueba = Controller.bpromosListdia1.get(Controller.bnum_promosdia2+9);
				productonext10 = prueba.get("refpro");
			}
			Controller.bnum_promosdia2 = Controller.bnum_promosdia2 + 10;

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

			// With no_entro true, the task only appends an empty filas and redraws.
			if (no_entro == false)	{
				JSONObject json = jParser.makeHttpRequest(url_diezpromos, "GET", params);
				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						productos = json.getJSONArray("productos");

						for (int i = 0; i < productos.length(); i++) {
							JSONObject c = productos.getJSONObject(i);
							String coditienda = c.getString(TAG_CODITIENDA);
							String refpro = c.getString(TAG_REFPRO);
							String precioneto= c.getString(TAG_PRECIONETO);
							String univenta = c.getString(TAG_UNIVENTA);
							String fotoofer = c.getString(TAG_FOTOOFER);
							String oferta = c.getString(TAG_OFERTA);
							String textoferta = c.getString(TAG_TEXTOFERTA);
							String fec_fin_oferta = c.getString(TAG_FIN_OFER);
							String nomtienda = c.getString(TAG_NOMTIENDA);
							String tiendacadena = c.getString(TAG_TIENDACADENA);
							String webprod = c.getString(TAG_WEBPROD);

							HashMap<String, String> map = new HashMap<String, String>();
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
			// dismiss the dialog
			if (no_entro == false)	{
				pDialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// Appended on the UI thread to page 2's list.
					Controller.bpromosListdia2.addAll(filas);
					listView3.invalidateViews();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	// Reads the sections of the shop in tienda_abrir into Controller.seccionesList2, then opens
	// the shop. A tap from the shop page opens it from the tapped row of btiendasList2; a tap from
	// a promotions page opens it through LoadTiendaPromo.
	class LeerseccionesTienda extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shares the activity's pDialog field; it is shown here and dismissed in
			// onPostExecute.
			pDialog = new ProgressDialog(BuscaActivity.this);
			pDialog.setMessage(getString(R.string.cargando_empresa));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

		}

		/**
		 * reads the sections of the selected shop
		 * */
		protected String doInBackground(String... args) {

			// Controller's section state starts over before the request: empty list, first
			// position, section "1". A reply without success 1 leaves the list empty.
			Controller.seccionesList2 = new ArrayList<HashMap<String, String>>();
			Controller.pos_sel = 0;
			Controller.pos_sel_ant = 0;
			Controller.seccion = "1";
			Controller.seccion_ant = "1";

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("coditien", tienda_abrir));
			params.add(new BasicNameValuePair("idioma", idioma_telef));
			JSONObject json = jParser.makeHttpRequest(url_secciones_tienda, "GET", params);
			try {
				int success = json.getInt(TAG_SUCCESS);
				if (success == 1) {
					jsonsecciones = json.getJSONArray(TAG_SECCIONES);

					for (int i = 0; i < jsonsecciones.length(); i++) {
						JSONObject c = jsonsecciones.getJSONObject(i);
						String nomseccion = c.getString(TAG_NOMSECCION);
						String seccion = c.getString(TAG_SECCION);  

						HashMap<String, String> map = new HashMap<String, String>();

						map.put(TAG_NOMSECCION, nomseccion);
						map.put(TAG_SECCION, seccion);

						// Each section is stored as a nomseccion and seccion pair.
						Controller.seccionesList2.add(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// The dialog is dismissed before the next screen or task starts.
			pDialog.dismiss();	
			runOnUiThread(new Runnable() {
				public void run() {

					// "1" means the tap came from the shops page: the row at tiendasel in
					// btiendasList2 already holds every field, so the shop screen opens at once.
					// "2" and "3" mean the promotion pages, whose rows lack the shop fields, so
					// LoadTiendaPromo fetches them first.
					if (Controller.navega_tienda == "1")	{
						HashMap<String, String> prueba = new HashMap<String, String>();
						prueba = Controller.btiendasList2.get(tiendasel);

						tienda_abrir = prueba.get(TAG_CODITIENDA);
						String str_nombre = prueba.get(TAG_NOMBRE);
						String str_distancia = prueba.get(TAG_DISTANCIA);
						String str_foto = prueba.get(TAG_FOTOTIEND2);
						String str_poblacion = prueba.get(TAG_POBLACION);
						String str_provincia = prueba.get(TAG_PROVINCIA);
						String str_direccion = prueba.get(TAG_DIRECCION);
						String str_telefono = prueba.get(TAG_TELEFONO);
						String str_web = prueba.get(TAG_WEB);
						String str_facebook = prueba.get(TAG_FACEBOOK);
						String str_mail = prueba.get(TAG_EMAIL);
						String str_latitud = prueba.get(TAG_LATITUD);
						String str_longitud = prueba.get(TAG_LONGITUD);
						String valor_str = prueba.get(TAG_VALOR);
						String str_comenta = prueba.get(TAG_COMENTA);
						String str_dto = prueba.get(TAG_DTO);
						String str_cupon = prueba.get(TAG_CUPON);
						String str_ini_dto = prueba.get(TAG_INI_DTO);
						String str_fin_dto= prueba.get(TAG_FIN_DTO);
						String str_fotocupon= prueba.get(TAG_FOTOCUPON);
						String str_fondocupon= prueba.get(TAG_FONDOCUPON);
						String str_textocupon= prueba.get(TAG_TEXTOCUPON);
						String str_serie_cupon= prueba.get(TAG_SERIE_CUPON);
						String str_key= prueba.get(TAG_KEY);
						String str_resta_cupon= prueba.get(TAG_RESTA_CUPON);
						String str_evento= prueba.get(TAG_EVENTO);
						// The bundle keys are param1 to param26 plus param8b, and LoadTiendaPromo
						// fills the same keys for UnatiendaActivity. param13 is empty here because
						// no promotion was tapped, and param14 gets the rating bucket already
						// stored in the row.
						Bundle b = new Bundle();
						b.putString("param1", tienda_abrir);
						b.putString("param2",str_nombre);   
						b.putString("param3",str_distancia);   
						b.putString("param4",str_poblacion);   
						b.putString("param5",str_provincia);   
						b.putString("param6",str_direccion);   
						b.putString("param7",str_telefono);   
						b.putString("param8",str_web);   
						b.putString("param8b",str_facebook);   
						b.putString("param9",str_mail);   
						b.putString("param10",str_latitud);   
						b.putString("param11",str_longitud);   
						b.putString("param12",str_foto);    
						b.putString("param13","");    
						b.putString("param14",valor_str);    
						b.putString("param15",str_comenta);
						b.putString("param16",str_dto);
						b.putString("param17",str_cupon);
						b.putString("param18",str_ini_dto);
						b.putString("param19",str_fin_dto);
						b.putString("param20",str_fotocupon);
						b.putString("param21",str_fondocupon);
						b.putString("param22",str_textocupon);
						b.putString("param23",str_serie_cupon);
						b.putString("param24",str_key);
						b.putString("param25",str_resta_cupon);
						b.putString("param26",str_evento);

						Intent tiendasIntent2 = new Intent().setClass(BuscaActivity.this, UnatiendaActivity.class);
						tiendasIntent2.putExtras(b); 
						startActivity(tiendasIntent2); 
					}
					if (Controller.navega_tienda ==  "2") {
						new LoadTiendaPromo().execute();
					}
					if (Controller.navega_tienda ==  "3") {
						new LoadTiendaPromo().execute();
					}
				}
			});
		}
	}


	// Fetches the single shop in tienda_abrir through url_dieztiendas and opens UnatiendaActivity
	// with its details and the tapped promotion's refpro.
	class LoadTiendaPromo extends AsyncTask<String, String, String> {

		/**
		 * The fields start empty; onPostExecute uses an empty coditienda to tell that no shop was
		 * read.
		 */
		private String distancia ="";
		private String nombre ="";
		private String coditienda ="";
		private String provincia ="";
		private String poblacion ="";
		private String telefono ="";
		private String direccion ="";
		private String web ="";
		private String facebook ="";
		private String email ="";
		private String latitud ="";
		private String longitud ="";
		private String parrafo ="";
		private String fototiendaa ="";
		private String fototienda2 ="";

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
			// Only the first of the ten slots carries a code; the rest are sent empty.
			tiendanext1 = tienda_abrir;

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

			JSONObject json = jParser.makeHttpRequest(url_dieztiendas, "GET", params);


			try {
				int success = json.getInt(TAG_SUCCESS);
				if (success == 1) {
					tiendas = json.getJSONArray(TAG_TIENDAS);
					// tienda_abierta indexes the reply rows like btiendasList3 in the paging
					// tasks, but it is not sorted, so the second pass reads the rows in reply
					// order.
					tienda_abierta = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < tiendas.length(); i++) {
						JSONObject c = tiendas.getJSONObject(i);
						Double lati = Double.parseDouble(c.getString(TAG_LATITUD));
						Double longi = Double.parseDouble(c.getString(TAG_LONGITUD));
						Double dif_lat = Controller.mi_latitud -lati;	
						Double dif_lon = Controller.mi_longitud -longi;
						if (dif_lat < 0)	{dif_lat = dif_lat*-1;}
						if (dif_lon < 0)	{dif_lon = dif_lon*-1;}
						Double distancia1 = dif_lat + dif_lon;
						Double distancia2 = distancia1 / 0.01322;
						String pattern = "00000.000";
						DecimalFormat formatter = new DecimalFormat(pattern);	
						String distancia_str = formatter.format(distancia2);
						String distancia = distancia_str;	
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_DISTANCIA, distancia);
						map.put("clave", Integer.toString(i));
						tienda_abierta.add(map);
					}

					for (int x = 0; x < tiendas.length(); x++) {
						HashMap<String, String> localhash = new HashMap<String, String>();
						localhash = tienda_abierta.get(x);	
						String clave = localhash.get("clave");
						JSONObject c = tiendas.getJSONObject(Integer.valueOf(clave));
						Double lati = Double.parseDouble(c.getString(TAG_LATITUD));
						Double longi = Double.parseDouble(c.getString(TAG_LONGITUD));
						Double dif_lat = Controller.mi_latitud -lati;	
						Double dif_lon = Controller.mi_longitud -longi;
						if (dif_lat < 0)	{dif_lat = dif_lat*-1;}
						if (dif_lon < 0)	{dif_lon = dif_lon*-1;}
						Double distancia1 = dif_lat + dif_lon;
						Double distancia2 = distancia1 / 0.01322;
						String pattern = "00000.000";
						DecimalFormat formatter = new DecimalFormat(pattern);	
						String distancia_str = formatter.format(distancia2);
						// Each row overwrites the fields, so if the reply holds several rows, the
						// values of the last one remain.
						distancia = distancia_str;   	
						nombre = c.getString(TAG_NOMBRE);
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
						// valor_str through evento are the activity's static fields, not fields of
						// this task; onPostExecute reads them.
						valor_str = c.getString(TAG_VALOR); 
						comenta = c.getString(TAG_COMENTA);
						dto = c.getString(TAG_DTO);
						cupon = c.getString(TAG_CUPON);
						ini_dto = c.getString(TAG_INI_DTO);
						fin_dto = c.getString(TAG_FIN_DTO);
						fotocupon= c.getString(TAG_FOTOCUPON);
						fondocupon= c.getString(TAG_FONDOCUPON);
						textocupon= c.getString(TAG_TEXTOCUPON);
						serie_cupon= c.getString(TAG_SERIE_CUPON);    
						key= c.getString(TAG_KEY);
						resta_cupon= c.getString(TAG_RESTA_CUPON);
						evento= c.getString(TAG_EVENTO);

					}	
				}


			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// With no shop read (a failed request or no row) there is nothing to open.
			if (coditienda.equals(""))	{
				return;
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// Buckets the rating the same way as the list loaders. Example: 3.9 gives
					// "40".
					Double valor_double = Double.parseDouble(valor_str);
					String puntua = "0";	
					if (valor_double > 4.7)	{
						puntua = "50";
					}
					else if (valor_double > 4.2)	{
						puntua = "45";
					}
					else if (valor_double > 3.7)	{
						puntua = "40";
					}
					else if (valor_double > 3.2)	{
						puntua = "35";
					}
					else if (valor_double > 2.7)	{
						puntua = "30";
					}
					else if (valor_double > 2.2)	{
						puntua = "25";
					}
					else if (valor_double > 1.7)	{
						puntua = "20";
					}
					else if (valor_double > 1.2)	{
						puntua = "15";
					}
					else if (valor_double > 0.7)	{
						puntua = "10";
					}
					else if (valor_double > 0.2)	{
						puntua = "5";
					}
					else if (valor_double >= 0.0)	{
						puntua = "0";
					}
					// The bundle uses the same keys as the direct shop path; here param13 carries
					// promosel and param14 the bucket just worked out.
					Bundle b = new Bundle();
					b.putString("param1", tienda_abrir);
					b.putString("param2",nombre);   
					b.putString("param3",distancia);   
					b.putString("param4",poblacion);   
					b.putString("param5",provincia);   
					b.putString("param6",direccion);   
					b.putString("param7",telefono);   
					b.putString("param8",web);   
					b.putString("param8b",facebook);   
					b.putString("param9",email);   
					b.putString("param10",latitud);   
					b.putString("param11",longitud);   
					b.putString("param12",fototienda2);    
					b.putString("param13",promosel);    
					b.putString("param14",puntua);    
					b.putString("param15",comenta); 	
					b.putString("param16",dto);   
					b.putString("param17",cupon);   
					b.putString("param18",ini_dto);   
					b.putString("param19",fin_dto); 
					b.putString("param20",fotocupon); 
					b.putString("param21",fondocupon);
					b.putString("param22",textocupon); 
					b.putString("param23",serie_cupon); 
					b.putString("param24",key);
					b.putString("param25",resta_cupon); 
					b.putString("param26",evento); 
					Intent tiendasIntent2 = new Intent().setClass(BuscaActivity.this, UnatiendaActivity.class);
					tiendasIntent2.putExtras(b); 
					startActivity(tiendasIntent2); 	
				}
			});
		} 

	}



	// Sends one access record to url_graba_acceso with the account, date, time, shop, section,
	// action and position, then clears funcion.
	class grabar_acceso extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("SimpleDateFormat") 
		@Override
		protected String doInBackground(String... args) {

			// fecha gets the yyyy-MM-dd form, and momento adds HH:mm:ss, both from the same Date,
			// so the two always agree; both use the default time zone.
			java.util.Date fecha = new Date(); 
			final SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			String fecha_f = sdfc.format(fecha); 
			String fecha_ahora = sdf.format(fecha); 

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// usuarioid is the first entry of Controller.mDomainAccounts, the same account the
			// promotion loaders send as usuario.
			params.add(new BasicNameValuePair("usuarioid",Controller.mDomainAccounts.get(0)));
			params.add(new BasicNameValuePair("fecha",fecha_f));
			params.add(new BasicNameValuePair("momento",fecha_ahora));
			params.add(new BasicNameValuePair("coditienda",coditien_selec));
			// refpro is always sent empty. seccion is whatever Controller.seccion holds, which is
			// "1" after LeerseccionesTienda.
			params.add(new BasicNameValuePair("refpro",""));
			params.add(new BasicNameValuePair("seccion",Controller.seccion));
			params.add(new BasicNameValuePair("funcion",funcion));
			// The position is sent as Double.toString text.
			params.add(new BasicNameValuePair("latitud",Double.toString(Controller.mi_latitud)));
			params.add(new BasicNameValuePair("longitud",Double.toString(Controller.mi_longitud)));

			JSONObject json = jParser.makeHttpRequest(url_graba_acceso, "GET", params);

			try {
				// The success value is only logged; nothing depends on it.
				int success = json.getInt(TAG_SUCCESS);
				Log.i("El success1 = "," "+success);
			} catch (JSONException e) {
				e.printStackTrace();
			}		

			return null;
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			runOnUiThread(new Runnable() {
				public void run() {

					// Cleared after sending so a later record does not reuse this action name.
					funcion = "";
				}
			});
		}
	}


}
