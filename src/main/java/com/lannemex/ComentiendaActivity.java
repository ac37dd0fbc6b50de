/*
 * Shows one store's detail screen. onCreate copies the store's data from the launching Intent's
 * extras into static fields, fills the header, address, distance, average-rating image and Base64
 * store photo, and hides each contact button whose value is empty. Each contact button first
 * starts a grabar_acceso task, which sends the chosen action to the server through jParser, and
 * then opens a dialer, a web screen, a mail chooser or a map screen. When the comment count is not
 * "0", LoadAllComentarios fetches the store's comments as JSON and turns each one into a map whose
 * rating is rounded to a half-step code. Those maps fill the list, and tapping a row opens
 * ComenusuActivity for that comment's usuarioid.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both OnItemSelectedListener callbacks are empty. Row taps are handled by the OnItemClickListener
 * set at the end of onCreate.
 */
public class ComentiendaActivity extends ListActivity implements AdapterView.OnItemSelectedListener {
	
	private static final int NONE = -1;
	private static final int OK_RESULT_CODE = 1; 
	/**
	 * Holds the running instance, set in onCreate, so it can be reached statically. Each new
	 * instance overwrites it.
	 */
	public static Activity actividad_act;
	
	private static String titulo_in="";
	private static String comentario_in="";
	
	protected TextView cabecera, distanciaa, uni_distancia, poblaciona, provinciaa, direcciona, emaila, telefonoa, weba ;
	protected TextView num_comentarios, parentesis, comentarios, tex_opinar, tex_valoracion, tex_titulo, tex_comentario;
	/**
	 * Holds one map per comment, filled on the background thread by LoadAllComentarios. The
	 * row-click handler reads it by list position, so the map order must match the row order the
	 * adapter receives.
	 */
	ArrayList<HashMap<String, String>> comentariosList;
	
	JSONArray productos = null;
	
	JSONParser jParser = new JSONParser();
	/**
	 * Set true as soon as one comment is added. If the server reports success with an empty array,
	 * it keeps its previous value.
	 */
	private boolean hay_productos=false;
	/**
	 * Becomes true when any fetched comment's usuarioid equals the first entry of
	 * Controller.mDomainAccounts. onPostExecute then hides the opinion text, its icon and the
	 * rating button.
	 */
	private boolean ya_comentado=false;

	private ProgressDialog pDialog;
	
	//url del php para leer comentarios tienda
	private static String url_all_comentarios_tien = "https://www.tiendas-demo.example/bbdd_app/lee_comentarios_tien.php";
	
	//url del php para grabar acceso
	private static String url_graba_acceso = "https://www.tiendas-demo.example/bbdd_app/reg_accesos_new.php";
	
	// JSON Node names productos
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_TITULO = "titulo";
	private static final String TAG_OPINION = "opinion";
	private static final String TAG_VALORACION = "valor";
	private static final String TAG_FECHA = "fecha";
    private static final String TAG_USUARIOID = "usuarioid";
    private static final String TAG_ALIAS = "alias";
    
	private static final String TAG_FOTOPRODU = "fotoprodu";
	private static final String TAG_REFPRO = "refpro";
	private static final String TAG_NOMBRE = "nombre";
	private static final String TAG_DESCRIPCION = "descripcion";
	private static final String TAG_CODITIENDA = "coditienda";
	private static final String TAG_NOMSECCION = "nomseccion";
	private static final String TAG_UNIVENTA = "univenta";
	private static final String TAG_PRODUCTOS = "productos";
	private static final String TAG_OFERTA = "oferta";
	private static final String TAG_WEBPROD = "webprod";
	private static final String TAG_PRECIONETO = "precioneto";
	private static final String TAG_ACTIVIDAD = "actividad";
	private static final String TAG_SECCION = "seccion";
	private static final String TAG_INI_OFER = "ini_ofer";
	private static final String TAG_FIN_OFER = "fin_ofer";
	private static final String TAG_PARRAFO = "parrafo";
	private static final String TAG_DESCRIP = "descrip";

	private static final String TAG_TEXTOFERTA = "textoferta";
	private static final String TAG_PORCEN = "porcen";
	private static final String TAG_LATITUD = "latitud";
	private static final String TAG_LONGITUD = "longitud";
	private static final String TAG_USU_PREMIO = "usu_premio";
	private static final String TAG_CLAVE = "distancia";
	private static final String TAG_FOTOOFER = "fotoofer";
	
	// variables y variables estaticas
	private static String comenta = "";
	/**
	 * Holds the action name ("llamada", "web", "facebook", "email" or "mapa"). Each click handler
	 * sets it just before creating a grabar_acceso task, which copies it when constructed. Every
	 * finished grabar_acceso resets it to empty.
	 */
	private static String funcion = "";
	private static String promosel = "";
	private static String tienda_usuarioid = "";
	private static String distan_str = "";	
	private static String clave="";
	private static String valor_str="";
	/**
	 * The store fields are static, so they keep the previous store's values across instances and
	 * are overwritten only when the Intent carries extras.
	 */
	private static String coditien_selec="";
	private static String nomtien_selec="";
	private static String distancia="";
	private static String poblacion="";
	private static String provincia="";
	private static String direccion="";
	private static String telefono="";
	private static String web="";
	private static String facebook="";
	private static String email="";
	private static String latitud="";
	private static String longitud="";
	private static String fototienda="";

	private ImageView boton_retro,boton_valorar, media_0, foto_fondo,ico_opinar;
	private Button boton_llamar, boton_web, boton_facebook, boton_email, boton_ruta;
	private EditText edit_comentario, edit_titulo;
	private RelativeLayout grupoedicoment, relative_lista;
	
	@SuppressLint({ "ResourceAsColor", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.activity_comentienda);
		
		actividad_act = this;
		Log.i("entrando en comentienda","");

		cabecera = (TextView) findViewById(R.id.cabecera_apli4);
		Typeface font2 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

		cabecera.setTypeface(font2);
		
		tex_opinar = (TextView) findViewById(R.id.tex_opinar);
		num_comentarios = (TextView) findViewById(R.id.num_comentarios);
		parentesis = (TextView) findViewById(R.id.parentesis);
		comentarios = (TextView) findViewById(R.id.comentarios);
		distanciaa = (TextView) findViewById(R.id.distan2);
		uni_distancia = (TextView) findViewById(R.id.uni_distan2);

		poblaciona = (TextView) findViewById(R.id.poblaci_dato2);
		provinciaa = (TextView) findViewById(R.id.provi_dato2);
		direcciona = (TextView) findViewById(R.id.direc_dato2);
		tex_valoracion = (TextView) findViewById(R.id.tex_valoracion);
		tex_titulo = (TextView) findViewById(R.id.tex_titulo);
		tex_comentario = (TextView) findViewById(R.id.tex_comentario);
		boton_llamar = (Button) findViewById(R.id.telefo_dato2);
		boton_web = (Button) findViewById(R.id.web_dato2);
		boton_facebook = (Button) findViewById(R.id.boton_facebook);
		boton_email = (Button) findViewById(R.id.email_dato2);
		boton_ruta = (Button) findViewById(R.id.ruta);
		boton_retro = (ImageView) findViewById(R.id.boton_retro);
		boton_valorar = (ImageView) findViewById(R.id.boton_valorar);
		media_0 = (ImageView) findViewById(R.id.media_0);
		ico_opinar = (ImageView) findViewById(R.id.ico_opinar);
		
		relative_lista = (RelativeLayout)  findViewById(R.id.relative_lista);
		
		tex_opinar.setTypeface(font2);
		num_comentarios.setTypeface(font2);
		parentesis.setTypeface(font2);
		comentarios.setTypeface(font2);
		poblaciona.setTypeface(font2);
		provinciaa.setTypeface(font2);
		direcciona.setTypeface(font2);
		distanciaa.setTypeface(font2);
		uni_distancia.setTypeface(font2);

		//foto ancho completo
		foto_fondo = (ImageView) findViewById(R.id.foto_fondo);

		// getting Intent information
		Intent intent = getIntent();
		// Get the extras (if there are any)
		Bundle extras = intent.getExtras();
		// Extras use the keys param1 to param15 plus param8b. boton_valorar sends the same keys
		// back out, so both sides must stay in step.
		if (extras != null) {
			coditien_selec = extras.getString("param1");
			nomtien_selec = extras.getString("param2");
			Controller.nombre_tien =  extras.getString("param2");
			distancia = extras.getString("param3");
			poblacion = extras.getString("param4");
			provincia = extras.getString("param5");
			direccion = extras.getString("param6");
			telefono = extras.getString("param7");
			web = extras.getString("param8");
			facebook = extras.getString("param8b");
			email = extras.getString("param9");
			latitud = extras.getString("param10");
			longitud = extras.getString("param11");
			fototienda = extras.getString("param12");
			promosel = extras.getString("param13");
			valor_str = extras.getString("param14");
			comenta = extras.getString("param15");
			
			// Strips leading zeros from the distance text, e.g. "0012,5" becomes "12,5" and "0,75"
			// becomes ",75". This stripped form is the one later passed to the map screen.
			distan_str = distancia.replaceFirst("^0*", "");
			cabecera.setText(nomtien_selec);

			
			// A value left starting with the comma gets its zero back for display only, e.g. ",75"
			// is shown as "0,75".
			String distan_str2 = distan_str;
			if (distan_str2.charAt(0) == ',')
				distan_str2 = "0" + distan_str2;
			distanciaa.setText(distan_str2);
			poblaciona.setText(poblacion);
			provinciaa.setText(provincia);
			direcciona.setText(direccion);
			
			//media_0 es el objeto cuyo contenido hay que modificar
			if (!comenta.equals("0")) {
				// comenta is the comment count as text. Any value but "0" shows the count with the
				// opinion prompt and the average image. "0" hides the parentheses and the word for
				// comments, shows the invite text and hides the average image.
				num_comentarios.setText(comenta);
				tex_opinar.setVisibility(View.VISIBLE);
				ico_opinar.setVisibility(View.VISIBLE);
				media_0.setVisibility(View.VISIBLE);
			} else {
				parentesis.setVisibility(View.GONE);
				comentarios.setVisibility(View.GONE);
				num_comentarios.setText(getString(R.string.se_el_primero));
				media_0.setVisibility(View.GONE);
			}
				
			// valor_str must be an integer on the 0–50 scale in steps of 5, e.g. 35 selects
			// poi_valor3_5. Any other number matches no case and leaves media_0's image as it was.
			int valor = Integer.parseInt(valor_str);
			
			switch (valor) {
				case 0:
					media_0.setImageResource(R.drawable.poi_valor0);
					break;
				case 5:
					media_0.setImageResource(R.drawable.poi_valor0_5);
					break;
				case 10:
					media_0.setImageResource(R.drawable.poi_valor1);
					break;
				case 15:
					media_0.setImageResource(R.drawable.poi_valor1_5);
					break;
				case 20:
					media_0.setImageResource(R.drawable.poi_valor2);
					break;
				case 25:
					media_0.setImageResource(R.drawable.poi_valor2_5);
					break;
				case 30:
					media_0.setImageResource(R.drawable.poi_valor3);
					break;
				case 35:
					media_0.setImageResource(R.drawable.poi_valor3_5);
					break;
				case 40:
					media_0.setImageResource(R.drawable.poi_valor4);
					break;
				case 45:
					media_0.setImageResource(R.drawable.poi_valor4_5);
					break;
				case 50:
					media_0.setImageResource(R.drawable.poi_valor5);
					break;
				default:
					break;
			}
			
		}
		
		// ***************** Traspasamos la foto de la tienda*******
		
		//decodifico imagen
		byte[] gzipBuff=Base64.decode(fototienda, Base64.DEFAULT); 
		// fototienda carries the store photo as Base64 text. The decoded bytes are read straight
		// by BitmapFactory as an encoded image.
		ByteArrayInputStream memstream=new ByteArrayInputStream(gzipBuff,0, gzipBuff.length);
		ByteArrayOutputStream out2=new ByteArrayOutputStream(gzipBuff.length);
		
		Bitmap imagebitmap=BitmapFactory.decodeStream(memstream);
		
		foto_fondo.setImageBitmap(imagebitmap);
		
		//****Fin trasnpaso foto*********

		if (web.equals("")) {
			// Each contact button is hidden when its field is an empty string, so only the
			// available channels are shown.
			boton_web.setVisibility(View.GONE);
		}
		if (facebook.equals("")) {
			boton_facebook.setVisibility(View.GONE);
		}
		
		if (email.equals("")) {
			boton_email.setVisibility(View.GONE);
		}

		if (telefono.equals("")) {
			boton_llamar.setVisibility(View.GONE);
		} else {
			PackageManager pm = this.getPackageManager();
			// sin telefonia se muestra el numero con el boton desactivado
			boolean tieneTelefono = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			// Without telephony the call button is kept, but it is given explicit 80×35 layout
			// params placing it right of and below the route button with its baseline aligned to
			// the distance. It shows the number as text and is disabled, so it can't be tapped.
			if (!tieneTelefono) {
				int width = 80;
				int height = 35;
				RelativeLayout.LayoutParams fourthLayoutParams = new RelativeLayout.LayoutParams(width, height);
				fourthLayoutParams.addRule(RelativeLayout.RIGHT_OF,R.id.ruta);
				fourthLayoutParams.addRule(RelativeLayout.BELOW,R.id.ruta);
				fourthLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE,R.id.distan2);
				fourthLayoutParams.setMargins(0, 10, 0, 0);
				boton_llamar.setLayoutParams(fourthLayoutParams);
				boton_llamar.setBackgroundResource(R.drawable.boton_blanco);
				boton_llamar.setText(telefono);
				boton_llamar.setEnabled(false);
			}
		}
		
		// An empty address shows a single space and removes the route button, since there is
		// nothing to route to.
		if (direccion.equals("")) {
			direcciona.setText(" ");
			boton_ruta.setVisibility(View.GONE);
		}

		// Marks the shared navigation state as being inside one store. The back arrow below resets
		// it to the store list with section "1" and position 0.
		Controller.camino="unatienda";
		// *********** on click listener del boton retroceder *****************
		boton_retro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns RESULT_OK with the original Intent, resets Controller's navigation
				// fields, then closes the screen.
				setResult(Activity.RESULT_OK, getIntent());
				Controller.camino = "tiendas";
				Controller.seccion = "1";
				Controller.seccion_ant = "1";
				Controller.pos_sel = 0;
				Controller.pos_sel_ant = 0;
				
				finish();
			}
		});

		// **************** Codigo para boton llamada**************
		boton_llamar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// funcion must be set before the task is created, because grabar_acceso copies it
				// in its field initializer.
				funcion="llamada";
				//llamo a grabar_acceso
				new grabar_acceso().execute();
				
				try {
					// ACTION_DIAL only opens the dialer with the number filled in and places no
					// call. Any failure to start it is printed rather than thrown.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefono)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// *********** on click listener del boton web *****************
		boton_web.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				funcion="web";
				//llamo a grabar_acceso
				new grabar_acceso().execute();

				// Opens WebtiendaActivity with the store's web address as param1 and its name as
				// param2.
				Intent mainIntent = new Intent().setClass(
						ComentiendaActivity.this, WebtiendaActivity.class);
				Bundle b = new Bundle();

				b.putString("param1", web);
				b.putString("param2", nomtien_selec);
				mainIntent.putExtras(b);
				startActivity(mainIntent);
			}
		});
		
		
		// *********** on click listener del boton facebook *****************
		boton_facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				//llamo a grabar_acceso
				funcion="facebook";
				new grabar_acceso().execute();
				
				Intent mainIntent = new Intent().setClass(
						ComentiendaActivity.this, WebtiendaActivity.class);
				Bundle b = new Bundle();

				// Reuses WebtiendaActivity, with the facebook address in param1 instead of the web
				// address.
				b.putString("param1", facebook);
				b.putString("param2", nomtien_selec);
				mainIntent.putExtras(b);
				startActivity(mainIntent);
			}
		});
		
		
		// *********** on click listener del boton email *****************
		boton_email.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				funcion="email";
				//llamo a grabar_acceso
				new grabar_acceso().execute();

				// A mailto Uri addressed to the store, with a preset subject and body, is offered
				// through a chooser so the user picks the mail app.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", email, null));
				intent.putExtra(Intent.EXTRA_SUBJECT,	getString(R.string.email_sujeto));
				intent.putExtra(Intent.EXTRA_TEXT,getString(R.string.email_cuerpo));
				startActivity(Intent.createChooser(intent, "Send Email"));
			}
		});

		// *********** on click listener del boton ruta *****************
		boton_ruta.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				funcion="mapa";
				//llamo a grabar_acceso
				new grabar_acceso().execute();

				// Passes the store's coordinates as the strings received, plus distan_str, the
				// distance without its leading zeros.
				Intent mainIntent = new Intent().setClass(
						ComentiendaActivity.this, Mapatienda.class);
				Bundle b = new Bundle();

				b.putString("param1", latitud);
				b.putString("param2", longitud);
				b.putString("param3", nomtien_selec);
				b.putString("param4", distan_str);
				mainIntent.putExtras(b);
				startActivity(mainIntent);
			}
		});

		
		// *********** on click listener del boton valoracion *****************
		boton_valorar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Forwards all 16 extras under the same keys this screen received, so
				// Comen_editActivity gets the full store record.
				Bundle b = new Bundle();
				b.putString("param1", coditien_selec);
				b.putString("param2", nomtien_selec);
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
				b.putString("param12", fototienda);
				b.putString("param13", promosel);
				b.putString("param14",valor_str);
				b.putString("param15", comenta);
				Intent tiendasIntent = new Intent().setClass(ComentiendaActivity.this, Comen_editActivity.class);
				tiendasIntent.putExtras(b);
				startActivity(tiendasIntent);
			}
		});
				
		// Hashmap para la visualizacion de los comentarios
		comentariosList = new ArrayList<HashMap<String, String>>();
		// llamamos a la funcion de lectura de comentarios de la tienda
		if (!comenta.equals("0")) {
		// Comments are fetched only when the count is not "0"; otherwise the list keeps no adapter
		// and stays empty.
		new LoadAllComentarios().execute();
		
		
		}
		// get listview
		ListView lv = getListView();

		// al seleccionar un comentario se abre el detalle del usuario
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						// position indexes comentariosList directly, because the adapter is built
						// from that same list.
						public void onItemClick(AdapterView<?> parent,	View view, int position, long id) {
							int usuariosel = position;
							
							String usuarioId = comentariosList.get(usuariosel)
									.get(TAG_USUARIOID);
							
							Bundle b = new Bundle();
							b.putString("param1", usuarioId);
							

							Intent tiendasIntent = new Intent().setClass(
									ComentiendaActivity.this, ComenusuActivity.class);
							tiendasIntent.putExtras(b);
							startActivity(tiendasIntent);

						}

						
		});
	}

	/**
	 * Only defers to the default handling; no result from a started screen is used here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// Back sets RESULT_OK with the original Intent before default handling finishes the
		// screen. Other keys return false without calling super, so they skip Activity's default
		// key handling.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_OK, getIntent());
			return super.onKeyDown(keycode, e);
		} else {
			return false;
		}
	}
	
	/**
	 * Background Async Task para cargar tod los comentarios de la tienda por
	 * debajo del hilo de la Interface de Usuario
	 * */
								
class LoadAllComentarios extends AsyncTask<String, String, String> {
	 	/**
		 * Antes de empezar el thread background, muestra el dialogo de progreso
		 * */
		@Override
		protected void onPreExecute() {
			// Shows a non-cancelable progress dialog. onPostExecute dismisses it whatever the
			// fetch outcome.
			super.onPreExecute();
			pDialog = new ProgressDialog(ComentiendaActivity.this);
			pDialog.setMessage(getString(R.string.cargando_comen));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}	
		/**
		 * Vamos a leer de la BBDD todos los comentarios de la tienda
		 * */
		@Override
		protected String doInBackground(String... args) {
			
			//llamo a grabar_acceso
			new grabar_acceso().execute();

			// Construimos la lista de parametros
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// enviamos el codigo de tienda
			params.add(new BasicNameValuePair("coditien", coditien_selec));
			
			// Obtenemos el JSON con la respuesta del servidor PHP
			JSONObject json = jParser.makeHttpRequest(url_all_comentarios_tien, "GET", params);

            // The task has already started a grabar_acceso with whatever funcion held at that
            // moment, and has sent coditien in a GET request. The local valor_str here shadows the
            // static field, so the store's average forwarded by the rating button is untouched.
            String titulo,opinion,valor_str,fecha,alias, usuarioid, canti_comen, foto, respuesta, fecha_respuesta;
			try {
				// comprobar el tag success
				int success = json.getInt(TAG_SUCCESS);
				// Only success 1 reads comments; any other value sets hay_productos false. A
				// JSONException is printed and ends the loop, keeping the maps already added.
				if (success == 1) {
					// Recogemos array de JSON Arrays
					productos = json.getJSONArray(TAG_PRODUCTOS);

					// loop de todos los comentarios
					for (int i = 0; i < productos.length(); i++) {
						// Each array element becomes one map appended in server order.
						JSONObject c = productos.getJSONObject(i);

						// Guardamos cada uno de los campos en una variable
						// tmp
						titulo = c.getString(TAG_TITULO);
						// A missing field makes getString throw JSONException, which stops reading
						// the rest of the comments.
						opinion = c.getString(TAG_OPINION);
						valor_str = c.getString(TAG_VALORACION);
						fecha = c.getString(TAG_FECHA);
						alias = c.getString(TAG_ALIAS);
						usuarioid = c.getString(TAG_USUARIOID);
						canti_comen = c.getString("canti_comen");
						foto = c.getString("foto");
						respuesta = c.getString("respuesta");
						fecha_respuesta = c.getString("fecha_resp");
			
						
						// creamos HashMap con los datos del comentario
						HashMap<String, String> map = new HashMap<String, String>();

						// The server's "fecha_resp" is stored under "fecha_respuesta". Rows
						// reading this map must use the stored keys.
						map.put(TAG_TITULO, titulo );
						map.put(TAG_OPINION, opinion);
						map.put(TAG_FECHA, fecha);
						map.put("respuesta", respuesta);
						map.put("fecha_respuesta", fecha_respuesta);
						map.put(TAG_ALIAS, alias);
						map.put(TAG_USUARIOID, usuarioid);
						map.put("canti_comen", canti_comen);
						map.put("foto", foto);
						// Compares against the first account only. One match is enough to mark the
						// store as already commented.
						if (usuarioid.equals(Controller.mDomainAccounts.get(0))) {
							ya_comentado=true;
						}

						// Rounds the numeric rating to the nearest half step as a code 0–50 using
						// strict thresholds. For example, 3.9 falls past 4.7 and 4.2, is above 3.7
						// and gives "40". Exactly 4.7 is not above 4.7, so it gives "45". Anything
						// 0.2 or lower gives "0".
						Double valor = Double.parseDouble(valor_str);
						String puntua="0";

						if (valor > 4.7) {
							puntua = "50";
						} else {
							if (valor > 4.2) {
								puntua = "45";
							} else {
								if (valor > 3.7) {
									puntua = "40";
								} else {
									if (valor > 3.2) {
										puntua = "35";
									} else {
										if (valor > 2.7) {
											puntua = "30";
										} else {
											if (valor > 2.2) {
												puntua = "25";
											} else {
												if (valor > 1.7) {
													puntua = "20";
												} else {
													if (valor > 1.2) {
														puntua = "15";
													} else {
														if (valor > 0.7) {
															puntua = "10";
														} else {
															if (valor > 0.2) {
																puntua = "5";
															} else {
																puntua = "0";
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}

						// The raw rating is replaced by the bucket code, the same 0–50 scale the
						// onCreate switch uses.
						map.put(TAG_VALORACION, puntua);

						// añadimos el HashList a la lista arrays
						comentariosList.add(map);
						//ponemos o dejamos a true el booleano para mostrar lista de productos
						hay_productos=true;
					}
				} else {

					//ponemos o dejamos a false el booleano para mostrar lista de productos
					hay_productos=false;
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Results reach onPostExecute through comentariosList and the two flags, not through
			// the return value.
			return null;
		}

		/**
		 * Dentro de un hilo, pasamos los datos al hilo del interface
		 * */
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			 pDialog.dismiss(); 
			// actualizamos interface desde el thread background
			runOnUiThread(new Runnable() {
				// onPostExecute already runs on the main thread, so this Runnable runs at once on
				// that same thread.
				public void run() {
					/**
					 * Actualizamos los resultados a la lista
					 * **/
					ListView lv = getListView();
					
					// The adapter receives the whole list built in doInBackground, which has
					// finished before onPostExecute runs.
					CustomListAdapter4 adapter1 = new CustomListAdapter4(ComentiendaActivity.this,comentariosList);
					lv.setAdapter(adapter1);
					
					// An empty result shows a toast. Otherwise the rating controls are hidden only
					// when the user's own comment was found.
					if(!hay_productos){
					Toast.makeText(ComentiendaActivity.this, getString(R.string.sin_comen_empresa), Toast.LENGTH_LONG).show();
					} else {
						if (ya_comentado) {
							tex_opinar.setVisibility(View.GONE);
							ico_opinar.setVisibility(View.GONE);
							boton_valorar.setVisibility(View.GONE);
						}
					}
				}
					});
		}
	}

												/**
												 * Kept empty; selection events change nothing on
												 * this screen.
												 */
												@Override
												public void onNothingSelected(
														AdapterView<?> parent) {
												}

												@Override
												public void onItemSelected(
														AdapterView<?> parent,
														View view, int position,
														long id) {
												}

	/**
	 * Sends one access record for the current store and user as a GET request through jParser. It
	 * ignores the outcome except for logging the success value.
	 */
	class grabar_acceso extends AsyncTask<String, String, String> {
		/**
		 * Copied from the static funcion when the task object is constructed, so a later change to
		 * funcion does not alter this record.
		 */
		private final String funcion_acceso = funcion; // la funcion de este acceso, leida al crear la tarea

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// registramos el acceso en el servidor
		@SuppressLint("SimpleDateFormat")
		@Override
		protected String doInBackground(String... args) {
			// The same instant is formatted twice: as a date alone for "fecha" and with the time
			// of day for "momento".
			Date fecha = new Date();
			SimpleDateFormat sdfc = new SimpleDateFormat(
					"yyyy-MM-dd");
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			String fecha_f = sdfc.format(fecha);
			String fecha_ahora = sdf.format(fecha);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The user is identified by the first entry of Controller.mDomainAccounts, the same
			// entry LoadAllComentarios compares against.
			String usuarioId = Controller.mDomainAccounts.get(0);

			params.add(new BasicNameValuePair("usuarioid", usuarioId));
			params.add(new BasicNameValuePair("fecha", fecha_f));
			params.add(new BasicNameValuePair("momento", fecha_ahora));
			params.add(new BasicNameValuePair("coditienda", coditien_selec));
			params.add(new BasicNameValuePair("refpro", ""));
			params.add(new BasicNameValuePair("seccion", Controller.seccion));
			// refpro is sent empty, since the record concerns the store and not a product.
			params.add(new BasicNameValuePair("funcion", funcion_acceso));

			// Sends the device position held in Controller as decimal strings.
			params.add(new BasicNameValuePair("latitud", Double.toString(Controller.mi_latitud)));
			params.add(new BasicNameValuePair("longitud", Double.toString(Controller.mi_longitud)));

			// Obtenemos el JSON con la respuesta del servidor PHP
			JSONObject json = jParser.makeHttpRequest(url_graba_acceso, "GET",	params);

			// The success value is only logged. A JSONException is printed and the task still
			// completes.
			try {
				// comprobar el tag success
				int success = json.getInt(TAG_SUCCESS);
				Log.i("El success1 = ", " " + success);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		// Dentro de un hilo, pasamos los datos al hilo del interface de usuario
		@Override
		protected void onPostExecute(String file_url) {

			// Clears funcion after each record, so an access started without setting it first
			// sends an empty action.
			runOnUiThread(new Runnable() {
				public void run() {

					funcion = "";
				}
			});
		}
	}
}
