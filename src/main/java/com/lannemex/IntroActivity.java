/*
 * Prepares the shared data the rest of the app reads from Controller's static lists and counters,
 * then opens MainActivity. onCreate resets that state, checks connectivity, location and push
 * registration, and starts a chain of AsyncTasks in which each onPostExecute launches the next:
 * LoadAllTiendas, LoadnextTienda, LoadAllPromos, LoadnextPromos, LoadAllPromosdia and
 * LoadnextPromosdia. The last one starts MainActivity and closes this screen. The "All" tasks
 * fetch a full list of codes, ordered or filtered by a distance computed from
 * Controller.mi_latitud and mi_longitud, and the "next" tasks ask the server for full details of
 * up to ten of those codes. Because each step waits for the previous one, the steps can reuse the
 * jParser instance and the tiendas and productos arrays one after another. A separate
 * grabar_acceso task, started inside LoadAllTiendas, sends an access record and is not part of
 * that chain.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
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
 * The TAG_ strings are used twice: as keys when reading server JSON and as keys of the HashMaps
 * stored in Controller's lists. Renaming one changes both what is read from the response and the
 * key under which its value is stored for later readers of those lists.
 */
public class IntroActivity extends Activity {

	JSONParser jParser = new JSONParser();
	
	/**
	 * Every response in this class is checked for this key holding 1 before any of its arrays are
	 * read. Any other value skips the parsing and leaves the target list as it was.
	 */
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
	private String TAG_NOMTIENDA = "nomtienda";
	private String TAG_WEBPROD = "webprod";
	private String TAG_REFPRO = "refpro";
	private String TAG_OFERTA = "oferta";
	private static final String TAG_EVENTOS = "eventos";
	private static final String TAG_EVENTO = "evento";
	private static final String TAG_LOGO_EVENTO = "logo_evento";
	private static final String TAG_FONDO_RECORTABLE = "fondo_recortable";
	private static final String TAG_FONDO_PANTA = "fondo_panta";
	private String TAG_PRODUCTOS = "productos";
	private String TAG_ACTIVIDAD = "actividad";
	private static final String TAG_ACTIVIDADES = "actividades";
	private static final String TAG_NOMACTIVIDAD = "nomactividad";
	private String TAG_PRECIONETO = "precioneto";
	private String TAG_FOTOCUPON = "fotocupon";
	private String TAG_FONDOCUPON = "fondocupon";
	private String TAG_FOTOOFER = "fotoofer";
	private String TAG_UNIVENTA = "univenta";
	private String TAG_TEXTOFERTA = "textoferta";
	private String TAG_INI_OFER = "ini_ofer";
	private String TAG_FIN_OFER = "fin_ofer";
	private String TAG_MUNICIPIOS = "municipios";
	private String TAG_MUNICIPIO = "municipio";
	private String TAG_NOMMUNICIPIO = "nommunicipio";
	/**
	 * These arrays are replaced by each task that reads stores, products or lookup tables, so they
	 * only hold the latest response. The tasks that share them run one after another in the chain.
	 */
	JSONArray tiendas = null;
	JSONArray productos = null;
    JSONArray jsonactividades = null;
    JSONArray jsonmunicipios = null;
    private static final String TAG_TIENDACADENA = "tiendacadena";
    private static final String TAG_COMENTA = "comenta";
	private static final String TAG_DTO = "dto";
	private static final String TAG_CUPON = "cupon";
	private static final String TAG_SERIE_CUPON = "serie_cupon";
	private static final String TAG_KEY = "key";
	private static final String TAG_RESTA_CUPON = "resta_cupon";
	private static final String TAG_INI_DTO = "ini_dto";
	private static final String TAG_FIN_DTO = "fin_dto";
	private static final String TAG_TEXTOCUPON = "textocupon";
	private static final String TAG_VALOR = "valor";
    JSONArray jsonusuarios = null;
    JSONArray jsoneventos = null;
    /**
     * Holds the refpro of the product currently being filtered in LoadAllPromos and
     * LoadAllPromosdia. It is static, so its last value stays after the activity is gone.
     */
    private static String leo_refpro = "";
    /**
     * cargandoa is the loading label and bar the progress bar. Both are hidden when there is no
     * connection, and the bar is also hidden once the last task of the chain ends.
     */
    private TextView cargandoa;
    private ProgressBar bar;
    private String url_all_tiendas = "https://www.shop-directory.example/bbdd_app/lee_all_tiendas_cata.php";
	private String url_all_municipios = "https://www.shop-directory.example/bbdd_app/lee_all_municipios_cata.php";
	/**
	 * url_dieztiendas and url_diezpromos take ten numbered code parameters per request, while the
	 * other endpoints return full lists or single records.
	 */
	private String url_dieztiendas = "https://www.shop-directory.example/bbdd_app/lee_diez_tiendas_new.php";
	private String url_all_promos = "https://www.shop-directory.example/bbdd_app/lee_all_promos_cata.php";
    private String url_promos_del_dia = "https://www.shop-directory.example/bbdd_app/lee_promos_del_dia_cata_new.php";
    private String url_diezpromos = "https://www.shop-directory.example/bbdd_app/lee_diez_promos_new.php";
    private static String url_all_actividades = "https://www.shop-directory.example/bbdd_app/lee_actividades_new.php";
    private static String url_lee_usuario = "https://www.shop-directory.example/bbdd_app/lee_usuarios.php";
    private static String url_eventos = "https://www.shop-directory.example/bbdd_app/lee_eventos.php";
    private String url_graba_acceso = "https://www.shop-directory.example/bbdd_app/reg_accesos_new.php";

    
	/**
	 * Created in onCreate when the device is online, or created lazily in registerInBackground if
	 * it is still null there.
	 */
	GoogleCloudMessaging gcm;
	public static final String EXTRA_MESSAGE = "message";
   	public static final String PROPERTY_REG_ID = "registration_id";
   	AsyncTask<Void, Void, Void> mRegisterTask;
   	/**
   	 * Static push registration id. It is empty until it is read from preferences in onCreate or
   	 * returned by gcm.register, and an empty value is what triggers a new registration.
   	 */
   	public static String regid = "";
   	Controller aController;
    public static Context context;
    /**
     * name and email are filled in sendRegistrationIdToBackend from the first entry of
     * Controller.mDomainAccounts, just before they are sent to ServerUtilities.register.
     */
    public static String name = "";
    public static String email = "";
   	/**
   	 * Defaults to "es" and is replaced in onCreate by the device locale's language code, for
   	 * example "en". It is sent as the idioma parameter to the event, activity, promo-of-the-day
   	 * and ten-item requests.
   	 */
   	public static String idioma_telef = "es";
   	/**
   	 * The app's versionName. It stays "" if the package lookup in onCreate fails, and it is sent
   	 * with the access record in grabar_acceso.
   	 */
   	public static String version = "";

	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

			// Applies the fade-in and fade-out resources as the transition for entering this
			// activity.
			overridePendingTransition(R.anim.fadein,R.anim.fadeout);
	        
	        setContentView(R.layout.activity_intro);
	        
	    	cargandoa = (TextView) findViewById(R.id.cargando);
	    	
	        // The font is read from the assets folder at every start. Typeface.createFromAsset
	        // throws a RuntimeException if the file cannot be turned into a typeface.
	        Typeface font1 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
			cargandoa.setTypeface(font1);
	        
	        // The application object must be of type Controller, which the manifest has to
	        // declare. Otherwise this cast throws ClassCastException before any loading starts.
	        aController = (Controller) getApplicationContext();
	        
	        Locale idioma=getResources().getConfiguration().locale;
	        // Only the language part of the locale is kept. For a Spanish-in-Spain locale,
	        // getLanguage gives "es", while the full locale logged next would print "es_ES".
	        idioma_telef = idioma.getLanguage();
	        Log.i("Idioma del telefono:", idioma_telef+ " "+idioma);
	        
	        try {
                // Passing flag 0 asks only for basic package data, which is enough for
                // versionName. A failure is logged and leaves version as "".
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = info.versionName;
            } catch (Exception e) {
                Log.e("YourActivity", "Error getting version");
            }
	        
	        

	        // Controller's lists are static and outlive this activity. They are replaced with
	        // empty lists here so that running the intro again fills fresh lists instead of
	        // appending to data from an earlier run.
	        Controller.tiendasList1 = new ArrayList<HashMap<String, String>>();
	        Controller.tiendasList2 = new ArrayList<HashMap<String, String>>();
	        Controller.tiendasList2b = new ArrayList<HashMap<String, String>>();
	        Controller.tiendasList3 = new ArrayList<HashMap<String, String>>();
	        Controller.promosList1 = new ArrayList<HashMap<String, String>>();
	        Controller.promosList2 = new ArrayList<HashMap<String, String>>();
	        Controller.promosList3 = new ArrayList<HashMap<String, String>>();
	        Controller.promosListdia1 = new ArrayList<HashMap<String, String>>();
	        Controller.promosListdia2 = new ArrayList<HashMap<String, String>>();
	        Controller.promosListdia3 = new ArrayList<HashMap<String, String>>();
	        Controller.actividadesList = new ArrayList<HashMap<String, String>>();
	        Controller.municipiosList1 = new ArrayList<HashMap<String, String>>();

	        // The tasks use these counters as positions and sizes when taking slices of ten from
	        // the lists. Stale values from an earlier run would make the first slice start past
	        // the beginning or past the end.
	        Controller.total_promos = 0;
	        Controller.total_promos2 = 0;
	        Controller.num_promos = 0;
	        Controller.num_promos2 = 0;
	        Controller.total_promosdia = 0;
	        Controller.total_promosdia2 = 0;
	        Controller.num_promosdia = 0;
	        Controller.num_promosdia2 = 0;
	        Controller.pos_act = 0;
	        Controller.pos_act_ant = 0;
	        Controller.pos_mun = 0;
	        Controller.pos_mun_ant = 0;
	        
	        
	        bar = (ProgressBar) findViewById(R.id.progressBar);

			// When Controller reports no position, a dialog the user cannot dismiss by tapping
			// outside offers the system location settings. show() does not block, so the code
			// below, including the loading chain, keeps running behind the dialog.
			if(Controller.sin_posicion==true){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				 builder.setTitle(getString(R.string.alerta));
				 builder.setMessage(getString(R.string.poner_ubicacion));
				 builder.setCancelable(false);

				 builder.setNeutralButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
					 // The dialog is closed before the settings screen is launched, so it is not
					 // left showing when the user returns.
					 dialog.cancel();
					 Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					 startActivity(intent);
					 }
				 });

				 AlertDialog alert = builder.create();
				 alert.show();
			}

		       // Without a connection, an alert is shown and the loading indicators are hidden. No
		       // task is started, so the app stays on this screen.
		       if(!aController.isConnectingToInternet()){
		    	  aController.showAlertDialog(IntroActivity.this, getString(R.string.error_cone_internet), getString(R.string.porfa_cone_internet), false);
					cargandoa.setVisibility(View.INVISIBLE);
					bar.setVisibility(View.GONE);
				  }else{

					  Log.i("Entro en GCM ", "");



					  // Obtains the messaging client before the stored registration id is checked,
					  // so that registerInBackground normally finds gcm already set.
					  gcm = GoogleCloudMessaging.getInstance(this);

					  Log.i("Esto es GCM ", ":" + gcm);

		        // Reads the id persisted by storeRegistrationId. It returns "" when nothing is
		        // stored yet.
		        regid = getRegistrationId(context);						  
		        Log.i("Esto es regid ", ":"+ regid);		      

		        // Registration runs only when there is no stored id. Once an id has been saved,
		        // later launches skip both gcm.register and the server upload.
		        if (regid.isEmpty()) {            
		        	
		            registerInBackground();       
		        
		        }
		      	        
				      
			  	// The data chain starts whether or not a registration is in progress, because
			  	// registration runs on its own task.
			  	new LoadAllTiendas().execute();	
		        
			}
	        	  
	    }
	  
	  
	  /**
	   * Reads key "regid" from the private preferences file "catalunyagcm", which
	   * storeRegistrationId writes. It returns "" when the key is missing or empty, which is the
	   * signal onCreate uses to register.
	   */
	  private String getRegistrationId(Context context) {
		  	
			final SharedPreferences prefs = getSharedPreferences(
						"catalunyagcm", Context.MODE_PRIVATE);
			String registrationId = prefs.getString("regid", "");
			
			if (registrationId.isEmpty()) {
				Log.i("Catalunya", "Registration not found.");
				return "";
			}
			return registrationId;
		}
	  
	    private SharedPreferences getGcmPreferences(Context context) {
	    return getSharedPreferences(IntroActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
		}

	    /**
	     * Persists the registration id under the same file and key that getRegistrationId reads.
	     * commit writes synchronously and is called here from the registration task's background
	     * thread.
	     */
	    private void storeRegistrationId(Context context, String regId) {
	    
	    	final SharedPreferences prefs = getSharedPreferences(
				"catalunyagcm", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("regid", regId);
				editor.commit();
	  }
	    
	    
		private int getAppVersion(Context context) {
	    try {
	    PackageInfo packageInfo = context.getPackageManager()
	            .getPackageInfo(context.getPackageName(), 0);
	    return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	       
	    	throw new RuntimeException("Could not get package name: " + e);
	        
	    }
	}

		
		/**
		 * Runs the blocking gcm.register call off the UI thread, then reports the id to the
		 * server, and only then stores it locally. The returned message is only built, not shown.
		 */
		private void registerInBackground() {
			new AsyncTask<Void, Void, String>() {

	            @Override
	            protected String doInBackground(Void... params) {
	                String msg = "";
	                try {
	                   
	                	// Guards against this task running before onCreate has assigned gcm.
	                	if (gcm == null) {
	                        gcm = GoogleCloudMessaging.getInstance(context);
	                    }
	                	
	                	Log.i("Voy a register con SENDER_ID :", "YOUR_GCM_SENDER_ID");
	                	
	                    // gcm.register blocks until the id is issued or an IOException is thrown.
	                    // The result replaces the static regid, which later steps read.
	                    regid = gcm.register("YOUR_GCM_SENDER_ID");
	                    Log.i("Vuelvo de register :", regid+"");

	                    msg = "Device registered, registration ID=" + regid;                    
	                    
	                    Log.i("Voy a sendRegistrationIdToBackend", "");
	                    
	                    // This call only starts another task that uploads regid; it returns before
	                    // that upload finishes.
	                    sendRegistrationIdToBackend();

	                    Log.i("vuelvo de sendRegistrationIdToBackend", "");

	                    // The id is stored only after register and the upload call returned
	                    // without an IOException. A failure therefore leaves preferences empty, so
	                    // the next launch tries again.
	                    storeRegistrationId(context, regid);

	                    Log.i("vuelvo de storeRegistrationId", "");

	                } catch (IOException ex) {
	                    // On failure the message carries the exception text, and regid keeps
	                    // whatever value it had before register was called.
	                    msg = "Error :" + ex.getMessage();
	                }
	                return msg;
	            }

	            @Override
	            protected void onPostExecute(String msg) {
	            	
	            	
	            	
	            }
	        }.execute(null, null, null);
			
			
		}
      
	    
	    
	    
	    
		
		/**
		 * Uploads the current regid together with a name and email derived from the first domain
		 * account. This runs in its own AsyncTask, and mRegisterTask refers to that task until it
		 * completes.
		 */
		private void sendRegistrationIdToBackend(){

	    Log.i("Voy a registrar en el server = ", " "+regid);
	    
	    aController = (Controller) getApplicationContext();
	    // The activity is captured here because, inside the anonymous task, this refers to the
	    // task and not to the activity that ServerUtilities.register needs.
	    final Context activity = this;
	    mRegisterTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
            	
            	
					
				
				// Controller.mDomainAccounts must hold at least one entry, because get(0) on an
				// empty list throws IndexOutOfBoundsException. The name is that account with a
				// "catalunya-" prefix.
				IntroActivity.name = "catalunya-" + Controller.mDomainAccounts.get(0);
            	IntroActivity.email = Controller.mDomainAccounts.get(0);
                        
                // The static name and email fields set just above are what is passed, together
                // with the current regid.
                ServerUtilities.register(activity, name, email, regid);

                 Log.i("Registrando en el server = ", " "+regid);
                    
                    
                return null;
                
            }

            @Override
            protected void onPostExecute(Void result) {
                
	           // Clearing the reference in onPostExecute means mRegisterTask is non-null only
	           // while an upload is still pending.
	           mRegisterTask = null;
	                
            }
	
		};
		
		mRegisterTask.execute(null, null, null);
		
		}

	    
	    
	    /**
	     * Background Async Task to load all stores by making HTTP Request
	     * */
		
		class LoadAllTiendas extends AsyncTask<String, String, String> {
		    
	     /**
	      * Before starting background thread show the progress bar
	      * */
	     @Override
	     protected void onPreExecute() {
	            // Shows the progress bar on the UI thread before the long background run starts.
	            // The bar stays visible through every later task until LoadnextPromosdia hides it.
	            super.onPreExecute();
	            
	            bar.setVisibility(View.VISIBLE);
	           
	     }

	     /**
	      * getting all stores from url
	      * */
	     protected String doInBackground(String... args) {	    	 
	    	   	 
	    	 							
			
			
			 // A latitude of exactly 0.0 is treated as "no fix". In that case the last saved
			 // position in "catalunyaloc" is restored, and if there is none, both coordinates are
			 // reset to 0.0 so distances are measured from 0,0.
			 if(Controller.mi_latitud.equals(0.0)){ //si la latitud general es 0.0
				 SharedPreferences prefs = getSharedPreferences("catalunyaloc", Context.MODE_PRIVATE);
				 String latitud= prefs.getString("latitud", "");
				 if (!latitud.isEmpty()){ //si ya tengo latitud grabada...
					 // Only latitude is checked for emptiness. Longitude is assumed to have been
					 // saved together with it.
					 Controller.mi_latitud = Double.parseDouble(prefs.getString("latitud", ""));
					 Controller.mi_longitud = Double.parseDouble(prefs.getString("longitud", ""));
				 }else{ //si no tengo latitud grabada...
					 Controller.mi_latitud = 0.0;
					 Controller.mi_longitud = 0.0;
				 }
			 }

			 // The four lookups run one after another on this same background thread before the
			 // store list is requested. They fill the user, activity, municipality and event data
			 // in Controller.
			 leer_usuario();

			 leer_actividades();

			 leer_municipios();

			 leer_eventos();

			 // The access record is sent by its own task, so its result does not hold up the store
			 // loading that follows.
			 new grabar_acceso().execute();


	        // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        // getting JSON string from URL
	        JSONObject json = jParser.makeHttpRequest(url_all_tiendas, "GET", params);	        
	        
	        // Any missing key or wrong type in the response ends the whole loop at that point.
	        // Stores added before the failure stay in tiendasList1.
	        try {
	            // Checking for SUCCESS TAG
	            int success = json.getInt(TAG_SUCCESS);
	            
	             if (success == 1) {
	                
	                tiendas = json.getJSONArray(TAG_TIENDAS);
	             	                
	            	String coditienda = "", cadena="", distancia = "";
	            	
	                // looping through all stores
	                for (int i = 0; i < tiendas.length(); i++) {
	                    JSONObject c = tiendas.getJSONObject(i);
	                    
	                    // Distance is the sum of the absolute latitude and longitude differences,
	                    // divided by 0.01322. For example, my position 1.00,2.00 and a store at
	                    // 1.02,1.98 give 0.02 + 0.02 = 0.04, and 0.04 / 0.01322 is about 3.0257.
	                    Double lati = Double.parseDouble(c.getString("latitud"));
	                    Double longi = Double.parseDouble(c.getString("longitud"));
	                    Double distancia1;
	                    Double dif_lat = Controller.mi_latitud - lati;
	                    Double dif_lon = Controller.mi_longitud - longi;
	                    // The sign flips make both differences positive, so a store north and a
	                    // store south of the user at the same offset get the same distance.
	                    if (dif_lat<0.0){
	                    	dif_lat=dif_lat*-1.0;
	                    }
	                    if (dif_lon<0.0){
	                    	dif_lon=dif_lon*-1.0;
	                    }
	                    distancia1 = dif_lat + dif_lon;
	                    Double distancia2 = distancia1/0.01322;
	                    // The pattern pads to five integer digits and three decimals, so 3.0257
	                    // becomes "00003.026". Values below 100000 then all have the same width,
	                    // and compared as strings they order the same way as the numbers do.
	                    String pattern = "00000.000";
	                    DecimalFormat formatter = new DecimalFormat(pattern);
	                    String distancia_str = formatter.format(distancia2);
	                    distancia = distancia_str;
	                    
	                    // Only the code, the chain code and the distance are kept per store here.
	                    // The full details are fetched ten at a time by LoadnextTienda.
	                    coditienda = c.getString(TAG_CODITIENDA);
	                    cadena = c.getString("cadena");
	                    
	                    // creating new HashMap
	                    HashMap<String, String> map = new HashMap<String, String>();

	                    // adding each child node to HashMap key => value
	                    map.put(TAG_DISTANCIA, distancia);
	                    map.put(TAG_CODITIENDA, coditienda);
	                    map.put("codicadena", cadena);
	                    
	                    // adding HashList to ArrayList
	                    Controller.tiendasList1.add(map);
	                    	                    
	                    
	                }
	              
	                // tiendasList1 is sorted with MyownerComparator before its size is published.
	                // LoadnextTienda takes its slices of ten in this sorted order.
	                sort_arraylist();
	                // total_tiendas is the upper bound LoadnextTienda checks before reading any
	                // index of tiendasList1.
	                Controller.total_tiendas = Controller.tiendasList1.size();
	                
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }

	        return null;
	    }

	    
	    /**
	     * After completing background task start loading the first ten stores
	     * **/
	    protected void onPostExecute(String file_url) {
	    	    	 	       
	        // onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
	        // once instead of queuing it.
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	
	            								

					// Both counters are reset so that LoadnextTienda starts its first slice of ten
					// at index 0.
					Controller.num_tienda = 0;
					Controller.num_tiend2 = 0;
					Log.i("Total de tiendas:", " "+Controller.total_tiendas);

					new LoadnextTienda().execute();

	            }
	        });
	         

	    }
	    
	 
	     /**
	      * Sorts the shared list in place. Any other code holding a reference to
	      * Controller.tiendasList1 sees the new order.
	      */
	     protected void sort_arraylist(){
	        	
	        	Collections.sort(Controller.tiendasList1, new MyownerComparator());
	        	 
	     
	     }
	    
	    
	    /**
	     * Asks the server whether the first domain account is known. Success sets
	     * usuario_registrado to true and copies the alias, and any other result sets it to false.
	     * A JSON error leaves usuario_registrado unchanged.
	     */
	    private void leer_usuario(){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The user id is the first entry of Controller.mDomainAccounts, which therefore must
			// not be empty.
			params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
			Log.i("Usuario: parametros lectura: = ", " " +params);
			JSONObject json = jParser.makeHttpRequest(url_lee_usuario, "GET", params);
			try {
				int success = json.getInt(TAG_SUCCESS);
				Log.i("El success1 = ", " " + success);
				if (success == 1) {
					Controller.usuario_registrado=true;
					jsonusuarios = json.getJSONArray("usuarios");
					// Each record overwrites Controller.alias, so when several users are returned,
					// the alias of the last one is kept.
					for(int i=0;i<jsonusuarios.length();i++){
						JSONObject cus = jsonusuarios.getJSONObject(i);
						Controller.alias = cus.getString("alias");
					}
				}else{
					Controller.usuario_registrado=false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


	/**
	 * Loads event data in the phone's language into Controller's single set of event fields. When
	 * the request fails or returns no events, Controller.evento stays "".
	 */
	private void leer_eventos(){
		Log.i("Entro a leer eventos", "");
		// evento is cleared before the request so that a value from an earlier run is not kept
		// when the server now returns nothing.
		Controller.evento = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("idioma", idioma_telef));


		JSONObject json = jParser.makeHttpRequest(url_eventos, "GET", params);
		try {
			int success = json.getInt(TAG_SUCCESS);
			Log.i("Acceso eventos:", success+"");
			if (success == 1) {
				jsoneventos = json.getJSONArray("eventos");
				// Each event overwrites the same five Controller fields, so only the last event in
				// the array is kept.
				for(int i=0;i<jsoneventos.length();i++){
					JSONObject cus = jsoneventos.getJSONObject(i);
					Controller.nom_evento=cus.getString(TAG_NOMBRE);
					Controller.logo_evento=cus.getString("logo_evento");
					Controller.evento=cus.getString("evento");
					Controller.fondo_recortable=cus.getString("fondo_recortable");
					Controller.fondo_panta=cus.getString("fondo_panta");

					Log.i("Eventso en map : ", " "+Controller.evento);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	    
	    /**
	     * Rebuilds Controller.actividadesList so that its first entry is always the "all sectors"
	     * choice with code "0", followed by the activities the server returns in the phone's
	     * language.
	     */
	    private void leer_actividades(){
	    	Log.i("Entro a leer actividades", "");
			Controller.actividadesList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map2 = new HashMap<String, String>();
		// The sentinel entry is added before the request, so the list holds at least this one item
		// even when the request fails.
		map2.put(TAG_NOMACTIVIDAD, getString(R.string.todoslossectores));
		map2.put(TAG_ACTIVIDAD, "0");
		Controller.actividadesList.add(map2);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("idioma", idioma_telef));



		JSONObject json = jParser.makeHttpRequest(url_all_actividades, "GET", params);
		try {
			int success = json.getInt(TAG_SUCCESS);
			Log.i("Acceso actividades:", success+"");
			if (success == 1) {
				jsonactividades = json.getJSONArray(TAG_ACTIVIDADES);
				for(int i=0;i<jsonactividades.length();i++){
					JSONObject cus = jsonactividades.getJSONObject(i);
					String nomactividad=cus.getString(TAG_NOMACTIVIDAD);
					String actividad=cus.getString(TAG_ACTIVIDAD);

					// adding each child node to HashMap key => value
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TAG_NOMACTIVIDAD, nomactividad);
					map.put(TAG_ACTIVIDAD, actividad);

					// adding HashList to ArrayList
					Controller.actividadesList.add(map);
					Log.i("Actividades en map : ", " "+nomactividad+ " "+ actividad);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    }
	    
	    
	    /**
	     * Rebuilds Controller.municipiosList1 in the same way as the activity list: first an "all
	     * municipalities" entry with code "0", then every municipality returned. No language
	     * parameter is sent.
	     */
	    private void leer_municipios(){
	    	Log.i("Entro a leer municipios", "");
	    	Controller.municipiosList1 = new ArrayList<HashMap<String, String>>();
	    	HashMap<String, String> map2 = new HashMap<String, String>();
			// The sentinel comes first, so index 0 of this list always means "no municipality
			// filter" with code "0".
			map2.put(TAG_NOMMUNICIPIO, getString(R.string.todoslosmuni));
			map2.put(TAG_MUNICIPIO, "0");
			Controller.municipiosList1.add(map2);	    	
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	        
	        
	        JSONObject json = jParser.makeHttpRequest(url_all_municipios, "GET", params);	        
	        try {
	            // Checking for SUCCESS TAG
	            int success = json.getInt(TAG_SUCCESS);
	            
	            if (success == 1) {
	            	Log.i("Este es el TAG_MUNICIPIOS:", ""+TAG_MUNICIPIOS);
	            	// The response array is read under "municipios", the same key name this class
	            	// uses elsewhere through TAG_MUNICIPIOS.
	            	jsonmunicipios = json.getJSONArray(TAG_MUNICIPIOS);
	                for(int i=0;i<jsonmunicipios.length();i++){
	                     JSONObject cus = jsonmunicipios.getJSONObject(i);
	                    String nommunicipio=cus.getString(TAG_NOMMUNICIPIO);
	                    String municipio=cus.getString(TAG_MUNICIPIO);
	                    
	                    // adding each child node to HashMap key => value
	                    HashMap<String, String> map = new HashMap<String, String>();
	                    map.put(TAG_NOMMUNICIPIO, nommunicipio);
	                    map.put(TAG_MUNICIPIO, municipio);	                    
	                    
	                    // adding HashList to ArrayList
	                    Controller.municipiosList1.add(map);
	                }
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	    	
	    	
	    }
	    
	   
	    
	} //final de clase
	    
	    
	    
	    
	    /**
	     * En el background Leeo todos los productos de las promos
	     * */
	    class LoadAllPromos extends AsyncTask<String, String, String> {
		
	     @Override
	     protected void onPreExecute() {
	            super.onPreExecute();
	     }

	     /**
	      * getting all promos from url, keeping those within their distance
	      */
	     @SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {
	    	 	    	 
	    	 
	    	// Sets Controller.actividad to "1" before fetching all promotions. LoadAllPromosdia
	    	// later sets it to "0".
	    	Controller.actividad = "1";
				
	        // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        // The promotions are requested for the first domain account. No language or activity
	        // parameter is sent here.
	        params.add(new BasicNameValuePair("usuario", Controller.mDomainAccounts.get(0)));
	        // getting JSON string from URL
	        JSONObject json = jParser.makeHttpRequest(url_all_promos, "GET", params);	          
	        
	        try {
	            // Checking for SUCCESS TAG
	            int success = json.getInt(TAG_SUCCESS);
	            
	            if (success == 1) {
	                // products found
	                // Getting Array of Products	               
	  
	                productos = json.getJSONArray(TAG_PRODUCTOS);
	                
	                String distancia = "";
	                	                
	                // looping through All Products
	                for (int i = 0; i < productos.length(); i++) {
	                    JSONObject c = productos.getJSONObject(i);
	                    	                   
	                    
	                    Double distancia1;
	                    
	                    leo_refpro = c.getString(TAG_REFPRO);
	    				
	    			    // Each product carries its own maximum distance from the server. It is
	    			    // compared with the distance computed from the user's position using the
	    			    // same formula as the stores.
	    			    distancia = c.getString("distancia");
	    				Double distancia_d =  Double.parseDouble(distancia);
	    				
	    				Double lati = Double.parseDouble(c.getString("latitud"));
		    			Double longi = Double.parseDouble(c.getString("longitud"));
		    			Double dif_lat = Controller.mi_latitud - lati;
	                    Double dif_lon = Controller.mi_longitud - longi;
	                    if (dif_lat<0.0){
                        	dif_lat=dif_lat*-1.0;
                        }
	                    if (dif_lon<0.0){
                        	dif_lon=dif_lon*-1.0;
                        }
	                    distancia1 = dif_lat + dif_lon;
	                    Double distancia2 = distancia1/0.01322;
	                    
	                   // A product is kept only when it is strictly closer than its own limit. For
	                   // example, a limit of "5" with a computed 3.03 keeps it, while a computed
	                   // exactly 5.0 drops it.
	                   if (distancia2<distancia_d){
	                    
	                    HashMap<String, String> map = new HashMap<String, String>();
	  					// adding each child node to HashMap key => value
	  					map.put(TAG_REFPRO, leo_refpro);
	  					// adding HashList to ArrayList
	  					Controller.promosList1.add(map);	    			
	  				
	                	}
	     
	                }
	              	              
	                // total_promos counts only the products that passed the distance filter, and
	                // it bounds the slices LoadnextPromos takes.
	                Controller.total_promos = Controller.promosList1.size();
	            
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }

	        return null;
	    }

	    
	    /**
	     * After completing background task start loading the first ten promos
	     * **/
	    protected void onPostExecute(String file_url) {
	    	
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	
	            	// Both promo counters restart at 0 so that LoadnextPromos takes the first ten
	            	// filtered products.
	            	Controller.num_promos = 0;
	            	Controller.num_promos2 = 0;
	            	
	            	Log.i("Total promos: ", ""+Controller.total_promos); 
	            	   
	            	new LoadnextPromos().execute();
				
	            }
	        });
	         

	    }
	    
	    
	    
	}
	    
	    
	    
	    /**
	     * En el background Leeo todas las promos del dia
	     * */
	    class LoadAllPromosdia extends AsyncTask<String, String, String> {
		
	     @Override
	     protected void onPreExecute() {
	            super.onPreExecute();
	     }

	     /**
	      * getting the promos of the day from url, keeping those within their distance
	      */
	     @SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {
		 
		    // "0" is the same code that leer_actividades gives to its "all sectors" entry.
		    Controller.actividad = "0";   //a buscar todas las actividades
	    	 			
	        // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        // The promo-of-the-day request sends activity, an empty product search, the user and
	        // the language. The distance rule below is the same as in LoadAllPromos.
	        params.add(new BasicNameValuePair("actividad", Controller.actividad));
	        params.add(new BasicNameValuePair("buscarprod", ""));
	        params.add(new BasicNameValuePair("usuario", Controller.mDomainAccounts.get(0)));
	        params.add(new BasicNameValuePair("idioma", idioma_telef));
	        Log.i("Actividad a buscar: ", " "+Controller.actividad);

	        // getting JSON string from URL
	        JSONObject json = jParser.makeHttpRequest(url_promos_del_dia, "GET", params);	          
	        
	        try {
	            // Checking for SUCCESS TAG
	            int success = json.getInt(TAG_SUCCESS);
	            
	            if (success == 1) {
	                // products found
	                // Getting Array of Products	               
	  
	                productos = json.getJSONArray(TAG_PRODUCTOS);
	                
	                String distancia = "", fec_ini_obtenida="", fec_fin_obtenida="";
	                	                
	                // looping through All Products
	                for (int i = 0; i < productos.length(); i++) {
	                    JSONObject c = productos.getJSONObject(i);
	                    
	                    
	                    
	                    Double distancia1;
	                    
	                    leo_refpro = c.getString(TAG_REFPRO);
	    				
	                    //mirar fechas de ofertas
	                    fec_ini_obtenida = c.getString(TAG_INI_OFER);
    					fec_fin_obtenida = c.getString(TAG_FIN_OFER);
    					
    					
    				    distancia = c.getString("distancia");
    				    Double distancia_d =  Double.parseDouble(distancia);
    				    
    				    Double lati = Double.parseDouble(c.getString("latitud"));
		    			Double longi = Double.parseDouble(c.getString("longitud"));
		    			Double dif_lat = Controller.mi_latitud - lati;
	                    Double dif_lon = Controller.mi_longitud - longi;
	                    if (dif_lat<0.0){
                        	dif_lat=dif_lat*-1.0;
                        }
	                    if (dif_lon<0.0){
                        	dif_lon=dif_lon*-1.0;
                        }
	                    distancia1 = dif_lat + dif_lon;
	                    Double distancia2 = distancia1/0.01322;
	                    
	                    
	                    Date fecha = new Date();		  
    	 				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    				String fecha_ahora = sdf.format(fecha);
	    				String pattern2 = "yyyy-MM-dd";
	    				new SimpleDateFormat(pattern2).parse(fecha_ahora);
	    				
	                  // Same strict rule as in LoadAllPromos: the reference is added to
	                  // promosListdia1 only when the computed distance is below the product's own
	                  // limit.
	                  if (distancia2 < distancia_d) {
	                      
	                    HashMap<String, String> map = new HashMap<String, String>();
	  					// adding each child node to HashMap key => value
	  					map.put(TAG_REFPRO, leo_refpro);
	  					// adding HashList to ArrayList
	  					Controller.promosListdia1.add(map);
	  	
	                	}

	      }
	              	              
	                // total_promosdia bounds the slices that LoadnextPromosdia takes from
	                // promosListdia1.
	                Controller.total_promosdia = Controller.promosListdia1.size();
	            
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        } catch (ParseException e) {
			  e.printStackTrace();
		  }

	        return null;
	    }

	    
	    /**
	     * After completing background task start loading the first ten promos of the day
	     * **/
	    protected void onPostExecute(String file_url) {
	    	
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	   
	            	 
	            	// Counters reset so that LoadnextPromosdia starts at the first promo of the
	            	// day.
	            	Controller.num_promosdia = 0;
	            	Controller.num_promosdia2 = 0;

	            	Log.i("Total de promos dia:", " "+Controller.total_promosdia);

	            	   
	            	new LoadnextPromosdia().execute();
				
	            }
	        });
	         

	    }
	    
	}// fin de leer promos del dia
	    


		//inner class to do in background the loadnextset

	    class LoadnextPromos extends AsyncTask<String, String, String> {
		
	     @Override
	     protected void onPreExecute() {
	            super.onPreExecute();
	           
	            
	     }

	     /**
	      * getting the details of the next ten promos from url
	      * */
	     protected String doInBackground(String... args) {
	 					
	    	 // The ten slots default to "", so positions past the end of the list are still sent,
	    	 // but as empty references.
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
			 
		     // Each slot is filled only when its index is below total_promos. With 13 products and
		     // num_promos2 at 10, only slots 1 to 3 get references from indices 10 to 12.
		     if(Controller.total_promos>Controller.num_promos2){    
	    	     prueba = Controller.promosList1.get(Controller.num_promos2); 
		         productonext1 = prueba.get(TAG_REFPRO);
		     }
		     if(Controller.total_promos>Controller.num_promos2+1){   
			     prueba = Controller.promosList1.get(Controller.num_promos2+1);
			     productonext2 = prueba.get(TAG_REFPRO);
		     }
		     if(Controller.total_promos>Controller.num_promos2+2){   
			     prueba = Controller.promosList1.get(Controller.num_promos2+2);
			     productonext3 = prueba.get(TAG_REFPRO);
		     }
		     if(Controller.total_promos>Controller.num_promos2+3){   
			     prueba = Controller.promosList1.get(Controller.num_promos2+3);
			     productonext4 = prueba.get(TAG_REFPRO);
		     }
		     if(Controller.total_promos>Controller.num_promos2+4){   
			     prueba = Controller.promosList1.get(Controller.num_promos2+4);
			     productonext5 = prueba.get(TAG_REFPRO);
		     }
		     if(Controller.total_promos>Controller.num_promos2+5){   
			     prueba = Controller.promosList1.get(Controller.num_promos2+5);
			     productonext6 = prueba.get(TAG_REFPRO);
		     }
		     if(Controller.total_promos>Controller.num_promos2+6){   
			     prueba = Controller.promosList1.get(Controller.num_promos2+6);
			     productonext7 = prueba.get(TAG_REFPRO);
		     }
		     if(Controller.total_promos>Controller.num_promos2+7){   
			     prueba = Controller.promosList1.get(Controller.num_promos2+7);
			     productonext8 = prueba.get(TAG_REFPRO);
		     }
		     if(Controller.total_promos>Controller.num_promos2+8){   
			     prueba = Controller.promosList1.get(Controller.num_promos2+8);
			     productonext9 = prueba.get(TAG_REFPRO);
		     }
		     if(Controller.total_promos>Controller.num_promos2+9){   
			     prueba = Controller.promosList1.get(Controller.num_promos2+9);
			     productonext10 = prueba.get(TAG_REFPRO);
		     }
		     
	     
		        // The position always moves on by 10, even when fewer slots were filled, so a
		        // following call would start after the end of the list.
		        Controller.num_promos2 = Controller.num_promos2+10; //aqui sumar 10
		        		        	        		       			
		        //load the details of these 10 promos into promosList3
		        
		       List<NameValuePair> params = new ArrayList<NameValuePair>();
		       	    
		       // All ten numbered parameters and the language are always sent, in slot order,
		       // whether the slot is empty or not.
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

					    
				// getting JSON string from URL
				JSONObject json = jParser.makeHttpRequest(url_diezpromos, "GET", params);	          

				// Details of every product returned are appended to promosList3 in the order of
				// the response. Nothing from that response is added to promosList1.
				try {
					// Checking for SUCCESS TAG
							int success = json.getInt(TAG_SUCCESS);
				
							if (success == 1) {
								// products found
								// Getting Array of Products	               
								
								productos = json.getJSONArray(TAG_PRODUCTOS);
								// Each field is read with getString, so a product missing any one
								// of these keys raises JSONException and stops the loop at that
								// product.
								String coditienda = "", refpro="", precioneto = "", univenta = "", fotoofer = "", oferta = "", textoferta = "", fec_fin_oferta="", nomtienda = "", 
										 tiendacadena = "", webprod = "";
			                
								
				// looping through All Products
								for (int i = 0; i < productos.length(); i++) {
									JSONObject c = productos.getJSONObject(i);
				                    	                   
									
									
				coditienda = c.getString(TAG_CODITIENDA);
				refpro = c.getString(TAG_REFPRO);
				precioneto = c.getString(TAG_PRECIONETO);
				univenta = c.getString(TAG_UNIVENTA);
				fotoofer = c.getString(TAG_FOTOOFER);
				oferta = c.getString(TAG_OFERTA);
				textoferta = c.getString(TAG_TEXTOFERTA);
				fec_fin_oferta = c.getString(TAG_FIN_OFER);
				nomtienda = c.getString(TAG_NOMTIENDA);
				tiendacadena = c.getString(TAG_TIENDACADENA);
				webprod = c.getString(TAG_WEBPROD);
		                     
				// creating new HashMap
				HashMap<String, String> map = new HashMap<String, String>();
				 
				// adding each child node to HashMap key => value
				map.put(TAG_CODITIENDA, coditienda);
				// The map keeps the product's store code, reference, price, unit, image, offer
				// flag, offer text, end date, store name, chain and web link under the TAG_ keys.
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
	        		}	catch (JSONException e) {
	            				e.printStackTrace();
	        				}
					
					return null;
		    
			}

	    
			/**
				* After completing background task start loading the promos of the day
				* **/
		    protected void onPostExecute(String file_url) {
		    	
		        // After the first ten promotions, the chain moves on to the promos of the day
		        // instead of loading more promotions.
		        runOnUiThread(new Runnable() {
		            public void run() {
		            				            
		            	// These logs show the filtered total against the already advanced
		            	// position.
		            	Log.i("miarndo total_promos: ", ""+Controller.total_promos);
		            	Log.i("mirando numproductos:", ""+Controller.num_promos2);
						new LoadAllPromosdia().execute();
					
		            }
		        });		         
	
		    }
		    
	}// fin de load 10 promos
	    
	    
		//inner class to do in background the loadnextset
	class LoadnextPromosdia extends AsyncTask<String, String, String> {
	
     @Override
     protected void onPreExecute() {
            super.onPreExecute();
           
            
     }

     /**
      * getting the details of the next ten promos of the day from url
      * */
     protected String doInBackground(String... args) {
 					
    	 	// Same slicing as in LoadnextPromos, but over promosListdia1 with num_promosdia2 and
    	 	// total_promosdia. The details go to promosListdia2.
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
			 
		    // Each slot is taken only if its index is below total_promosdia, so an empty
		    // promos-of-the-day list sends ten empty references.
		    if(Controller.total_promosdia>Controller.num_promosdia2){    
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2); 
				productonext1 = prueba.get(TAG_REFPRO);
			}
			if(Controller.total_promosdia>Controller.num_promosdia2+1){   
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2+1);
				productonext2 = prueba.get(TAG_REFPRO);
			}
			if(Controller.total_promosdia>Controller.num_promosdia2+2){   
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2+2);
				productonext3 = prueba.get(TAG_REFPRO);
			}
			if(Controller.total_promosdia>Controller.num_promosdia2+3){   
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2+3);
				productonext4 = prueba.get(TAG_REFPRO);
			}
			if(Controller.total_promosdia>Controller.num_promosdia2+4){   
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2+4);
				productonext5 = prueba.get(TAG_REFPRO);
			}
			if(Controller.total_promosdia>Controller.num_promosdia2+5){   
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2+5);
				productonext6 = prueba.get(TAG_REFPRO);
			}
			if(Controller.total_promosdia>Controller.num_promosdia2+6){   
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2+6);
				productonext7 = prueba.get(TAG_REFPRO);
			}
			if(Controller.total_promosdia>Controller.num_promosdia2+7){   
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2+7);
				productonext8 = prueba.get(TAG_REFPRO);
			}
			if(Controller.total_promosdia>Controller.num_promosdia2+8){   
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2+8);
				productonext9 = prueba.get(TAG_REFPRO);
			}
			if(Controller.total_promosdia>Controller.num_promosdia2+9){   
				prueba = Controller.promosListdia1.get(Controller.num_promosdia2+9);
				productonext10 = prueba.get(TAG_REFPRO);
			}
		     
	     
		        // The position moves on by 10 regardless of how many slots were filled.
		        Controller.num_promosdia2 = Controller.num_promosdia2+10; //aqui sumar 10
        		        	        		       			
        //load the details of these 10 promos into promosListdia2
        
       List<NameValuePair> params = new ArrayList<NameValuePair>();
       	    
       // The request goes to the same url_diezpromos endpoint as LoadnextPromos; only the source
       // list and the target list differ.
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
		    
       Log.i("Antes de leer 10 primeras ofertas: ", productonext1+" "+productonext2);
       
		// getting JSON string from URL
				JSONObject json = jParser.makeHttpRequest(url_diezpromos, "GET", params);	          
				
				try {
					// Checking for SUCCESS TAG
			int success = json.getInt(TAG_SUCCESS);
			        
			// Only a success value of 1 adds rows. Otherwise promosListdia2 stays as onCreate left
			// it, and the chain still goes on to MainActivity.
			if (success == 1) {
				// products found
				// Getting Array of Products	               
							
				productos = json.getJSONArray(TAG_PRODUCTOS);
				String coditienda = "", refpro="", precioneto = "", univenta = "", fotoofer = "", oferta = "", textoferta = "", fec_fin_oferta="", nomtienda = "", 
					tiendacadena = "", webprod = "";
			
				// looping through All Products
				for (int i = 0; i < productos.length(); i++) {
					JSONObject c = productos.getJSONObject(i);
					// The fields and map keys are the same as in LoadnextPromos, so both promo
					// lists hold maps of the same shape.
					coditienda = c.getString(TAG_CODITIENDA);
					refpro = c.getString(TAG_REFPRO);
					precioneto = c.getString(TAG_PRECIONETO);
					univenta = c.getString(TAG_UNIVENTA);
					fotoofer = c.getString(TAG_FOTOOFER);
					oferta = c.getString(TAG_OFERTA);
					textoferta = c.getString(TAG_TEXTOFERTA);
					fec_fin_oferta = c.getString(TAG_FIN_OFER);
					nomtienda = c.getString(TAG_NOMTIENDA);
					tiendacadena = c.getString(TAG_TIENDACADENA);
					webprod = c.getString(TAG_WEBPROD);
						                     
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					 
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
	        		}	catch (JSONException e) {
	            				e.printStackTrace();
	        				}
					
					return null;
		    
			}

	    
			/**
				* After completing background task hide the progress bar and open the main screen
				* **/
		    protected void onPostExecute(String file_url) {
					
		    	// The bar is hidden directly because onPostExecute already runs on the UI thread.
		    	// It is the last UI change before the main screen opens.
		    	bar.setVisibility(View.GONE);
		        runOnUiThread(new Runnable() {
		            public void run() {
		            	
		       			// This is the end of the loading chain. finish() removes this screen from
		       			// the back stack, so pressing back in MainActivity does not return to the
		       			// intro.
		       			Intent mainIntent = new Intent().setClass(IntroActivity.this, MainActivity.class);
						startActivity(mainIntent);
						finish();
					
		            }
		        });		         
	
		    }
		    
	}// fin load 10 dias
	    
	   
	/**
	 * Takes the next ten store codes from the sorted tiendasList1, asks the server for their full
	 * records, and appends those records, sorted again locally, to tiendasList2 and tiendasList2b.
	 * When it finishes, it starts LoadAllPromos.
	 */
	class LoadnextTienda extends AsyncTask<String, String, String> {
		
	     @Override
	     protected void onPreExecute() {
	            super.onPreExecute();
	           
	            
	     }

	     /**
	      * getting the details of the next ten stores from url
	      * */
	     protected String doInBackground(String... args) {
	 					
	    	 // Slots default to "", so with fewer than ten stores left, the remaining coditien
	    	 // parameters are sent empty.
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
			 
		     // A slot is filled only when its index is below total_tiendas. With 7 stores and
		     // num_tiend2 at 0, slots 1 to 7 hold codes and 8 to 10 stay "".
		     if(Controller.total_tiendas>Controller.num_tiend2){    
	    	     prueba = Controller.tiendasList1.get(Controller.num_tiend2); 
		         tiendanext1 = prueba.get(TAG_CODITIENDA);
		     }
		     if(Controller.total_tiendas>Controller.num_tiend2+1){   
			     prueba = Controller.tiendasList1.get(Controller.num_tiend2+1);
			     tiendanext2 = prueba.get(TAG_CODITIENDA);
		     }
		     if(Controller.total_tiendas>Controller.num_tiend2+2){   
			     prueba = Controller.tiendasList1.get(Controller.num_tiend2+2);
			     tiendanext3 = prueba.get(TAG_CODITIENDA);
		     }
		     if(Controller.total_tiendas>Controller.num_tiend2+3){   
			     prueba = Controller.tiendasList1.get(Controller.num_tiend2+3);
			     tiendanext4 = prueba.get(TAG_CODITIENDA);
		     }
		     if(Controller.total_tiendas>Controller.num_tiend2+4){   
			     prueba = Controller.tiendasList1.get(Controller.num_tiend2+4);
			     tiendanext5 = prueba.get(TAG_CODITIENDA);
		     }
		     if(Controller.total_tiendas>Controller.num_tiend2+5){   
			     prueba = Controller.tiendasList1.get(Controller.num_tiend2+5);
			     tiendanext6 = prueba.get(TAG_CODITIENDA);
		     }
		     if(Controller.total_tiendas>Controller.num_tiend2+6){   
			     prueba = Controller.tiendasList1.get(Controller.num_tiend2+6);
			     tiendanext7 = prueba.get(TAG_CODITIENDA);
		     }
		     if(Controller.total_tiendas>Controller.num_tiend2+7){   
			     prueba = Controller.tiendasList1.get(Controller.num_tiend2+7);
			     tiendanext8 = prueba.get(TAG_CODITIENDA);
		     }
		     if(Controller.total_tiendas>Controller.num_tiend2+8){   
			     prueba = Controller.tiendasList1.get(Controller.num_tiend2+8);
			     tiendanext9 = prueba.get(TAG_CODITIENDA);
		     }
		     if(Controller.total_tiendas>Controller.num_tiend2+9){   
			     prueba = Controller.tiendasList1.get(Controller.num_tiend2+9);
			     tiendanext10 = prueba.get(TAG_CODITIENDA);
		     }
		     
	     
		        // num_tiend2 moves on by 10 regardless of how many codes were taken, while
		        // num_tienda is left at 0.
		        Controller.num_tiend2 = Controller.num_tiend2+10; //aqui sumar 10
		        		        	        		       			
		        //load the details of these 10 stores into tiendasList2
		        
		       List<NameValuePair> params = new ArrayList<NameValuePair>();
		       	    
		       // The coditien1 to coditien10 parameters follow the order of tiendasList1, plus the
		       // phone's language.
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
				JSONObject json = jParser.makeHttpRequest(url_dieztiendas, "GET", params);	          
				// Logs the parameters after the request has returned, so the entry appears even
				// when the response fails to parse.
				Log.i("Los parametros pa la lectura son:", " "+params);

				try {
					// Checking for SUCCESS TAG
							int success = json.getInt(TAG_SUCCESS);
				
							if (success == 1) {
								// stores found
								
								tiendas = json.getJSONArray(TAG_TIENDAS);
								String coditienda = "", nombre = "", provincia="", poblacion = "", telefono = "", 
										 direccion = "", web = "", facebook = "",  email = "", parrafo ="",
										 latitud = "",  longitud = "",  fototiendaa = "", fototienda2 = "" ;
			                
								
				// looping through all stores
								Controller.tiendasList3 = new ArrayList<HashMap<String, String>>();
								// Controller.tiendasList3 is replaced just before this loop, so it
								// only ever describes the current ten-store response.
								String distancia = "";
								// In the first pass, each store's distance is formatted with the
								// same zero-padded pattern as in LoadAllTiendas and paired with
								// its index in the response.
								for (int i = 0; i < tiendas.length(); i++) {
									JSONObject c = tiendas.getJSONObject(i);
									Double lati = Double.parseDouble(c.getString("latitud"));
									Double longi = Double.parseDouble(c.getString("longitud"));

									Double distancia1;
									Double dif_lat = Controller.mi_latitud - lati;

									Double dif_lon = Controller.mi_longitud - longi;
									if (dif_lat<0.0){
										dif_lat=dif_lat*-1.0;
									}
									if (dif_lon<0.0){
										dif_lon=dif_lon*-1.0;
									}
									distancia1 = dif_lat + dif_lon;
									Double distancia2 = distancia1/0.01322;
									String pattern = "00000.000";
									DecimalFormat formatter = new DecimalFormat(pattern);
									String distancia_str = formatter.format(distancia2);
									distancia = distancia_str;

									HashMap<String, String> map = new HashMap<String, String>();

									// adding each child node to HashMap key => value
									map.put(TAG_DISTANCIA, distancia);
									// clave keeps the store's index in the tiendas array, so that
									// after sorting, each entry still points back to its full JSON
									// record.
									map.put("clave", Integer.toString(i));

									Controller.tiendasList3.add(map);
								}
								// Sorted with MyownerComparator. The maps hold only distancia and
								// clave, so the order comes from what that comparator reads from
								// them.
								Collections.sort(Controller.tiendasList3, new MyownerComparator());

								//tiendasList3 guarda en clave la posicion real en tiendas

								for (int x = 0; x < tiendas.length(); x++) {
									// The second pass walks tiendasList3 in its sorted order and
									// uses clave to fetch the matching record, so full records are
									// appended in that order and not in response order.
									HashMap<String, String> localhash = new HashMap<String, String>();
									localhash = Controller.tiendasList3.get(x);
									String clave = localhash.get("clave");

									JSONObject c = tiendas.getJSONObject(Integer.valueOf(clave));

									Double lati = Double.parseDouble(c.getString("latitud"));
									Double longi = Double.parseDouble(c.getString("longitud"));
									Double dif_lat = Controller.mi_latitud - lati;
									Double dif_lon = Controller.mi_longitud - longi;
									if (dif_lat<0.0){
										dif_lat=dif_lat*-1.0;
									}
									if (dif_lon<0.0){
										dif_lon=dif_lon*-1.0;
									}
									// The distance is recomputed from the record fetched through
									// clave. It gives the same value as the first pass for that
									// store.
									Double distancia2 = (dif_lat + dif_lon)/0.01322;
									DecimalFormat formatter = new DecimalFormat("00000.000");
									distancia = formatter.format(distancia2);

				                     
									// Every key must be present in the record, because getString
									// throws JSONException for a missing key and ends the loop.
									coditienda = c.getString(TAG_CODITIENDA);
									nombre = c.getString(TAG_NOMBRE);
									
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
									
									// valor is read as a string here and turned into a score
									// further down. The raw value is not stored.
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
									// creating new HashMap
									HashMap<String, String> map = new HashMap<String, String>();

									// adding each child node to HashMap key => value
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
									// valor is converted to a score in steps of 5 over half-point
									// bands. 4.8 gives "50", 3.9 gives "40", 0.5 gives "5", and
									// 0.2 is not above 0.2, so it gives "0". Negative values also
									// keep the default "0".
									Double valor = Double.parseDouble(valor_str);
									String puntua = "0";
									if (valor>4.7){
										puntua = "50";
									}else if(valor>4.2){
										puntua = "45";
									}else if(valor>3.7){
										puntua = "40";
									}else if(valor>3.2){
										puntua = "35";
									}else if(valor>2.7){
										puntua = "30";
									}else if(valor>2.2){
										puntua = "25";
									}else if(valor>1.7){
										puntua = "20";
									}else if(valor>1.2){
										puntua = "15";
									}else if(valor>0.7){
										puntua = "10";
									}else if(valor>0.2){
										puntua = "5";
									}else if(valor>=0.0){
										puntua = "0";
									}
									// The map stores the score and not the original valor under
									// TAG_VALOR.
									map.put(TAG_VALOR, puntua);

					         

									// adding HashList to ArrayList
									Controller.tiendasList2.add(map);
									// Both lists receive the same map object, so a change made to
									// an entry through one list is also seen through the other.
									Controller.tiendasList2b.add(map);

								}
				                
							}
		        		}	catch (JSONException e) {
		            				e.printStackTrace();
		        				}
						
						return null;
			    
				}


	    
			/**
				* After completing background task start loading the promos
				* **/
		    protected void onPostExecute(String file_url) {
		    	    	 	       
		        // Runs at once, since onPostExecute is already on the UI thread. It logs both
		        // counters and then moves the chain on to the promotions.
		        runOnUiThread(new Runnable() {
		            public void run() {
		            	Log.i("en fin lectura voy por la tienda1: ", " "+Controller.num_tienda);
		            	Log.i("en fin lectura voy por la tienda2: ", " "+Controller.num_tiend2);
					
		            	new LoadAllPromos().execute();

					
		            }
		        });		         
	
		    }
		    
		}
//registra el acceso del usuario en el servidor
class grabar_acceso extends AsyncTask<String, String, String> {
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * sends the access record to url
	 */
	@SuppressLint("SimpleDateFormat")
	protected String doInBackground(String... args) {

		// Both formats use Locale.US so the digits and separators sent to the server do not depend
		// on the phone's locale. Both strings come from the same Date, so the day and the
		// timestamp always match.
		Date fecha = new Date();
		SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String fecha_f, fecha_ahora;
		fecha_f = sdfc.format(fecha);
		fecha_ahora = sdf.format(fecha);

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The access record sends empty store and product codes and the function "entrada", along
		// with the current section, the position and the app version.
		params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
		params.add(new BasicNameValuePair("fecha", fecha_f));
		params.add(new BasicNameValuePair("momento", fecha_ahora));
		params.add(new BasicNameValuePair("coditienda", ""));
		params.add(new BasicNameValuePair("refpro", ""));
		params.add(new BasicNameValuePair("seccion", Controller.seccion));
		params.add(new BasicNameValuePair("funcion", "entrada"));
		// These are the coordinates after LoadAllTiendas may have restored them from preferences,
		// or reset them to 0.0 when nothing was saved.
		params.add(new BasicNameValuePair("latitud", Double.toString(Controller.mi_latitud)));
		params.add(new BasicNameValuePair("longitud", Double.toString(Controller.mi_longitud)));
		params.add(new BasicNameValuePair("version", version));

		// The response is only checked for the success key and logged. No result is passed back to
		// the activity.
		JSONObject json = jParser.makeHttpRequest(url_graba_acceso, "GET", params);
		try {
			int success = json.getInt(TAG_SUCCESS);

			Log.i("El success1 = ", " " + success);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;

	}


	protected void onPostExecute(String file_url) {


		runOnUiThread(new Runnable() {
			public void run() {


			}
		});
	}

}











}
