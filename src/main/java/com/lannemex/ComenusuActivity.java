/*
 * Shows one user's profile header (alias and photo) and then that user's comments, both fetched
 * from a server. onCreate takes the user id from the "param1" extra, or else from the first entry
 * of Controller.mDomainAccounts, and starts Leer_usuario. That task stores the alias, comment
 * count and Base64 photo in fields and sets leido_ok. Its UI step fills the header, creates
 * comentariosList and, unless the count is "0", starts LoadAllComentarios, which fills the list
 * and attaches CustomListAdapter5. The two tasks share pDialog, jParser, usuarioid and
 * comentariosList, so the second must start only from the first's completion step.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComenusuActivity extends ListActivity implements AdapterView.OnItemSelectedListener {

	/**
	 * Shared by both tasks: each onPreExecute replaces it with a new dialog and each onPostExecute
	 * dismisses it; the second dialog is created only after the first is dismissed.
	 */
	private ProgressDialog pDialog;
	/**
	 * One parser instance serves both background requests, which run one after the other.
	 */
	JSONParser jParser = new JSONParser();
	private static final String TAG_USUARIOS = "usuarios";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_PRODUCTOS = "productos";
	private static final String TAG_USUARIOID = "usuarioid";
	private static final String TAG_ALIAS = "alias";
	private static final String TAG_CPOSTAL = "cpostal";
	private static final String TAG_TELEFONO = "telefono";
	private static final String TAG_PARRAFO = "parrafo";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_FOTO = "foto";
	private static final String TAG_LATITUD = "latitud";
	private static final String TAG_LONGITUD = "longitud";
	private static final String TAG_CODITIENDA = "coditienda";
	private static final String TAG_NOMBRE = "nombre";
	private static final String TAG_REFPRO = "refpro";
	private static final String TAG_DESCRIP = "descrip";
	private static final String TAG_NOMSECCION = "nomseccion";
	private static final String TAG_FOTOPRODU = "fotoprodu";
	private static final String TAG_CLAVE = "distancia";
	private static final String TAG_PORCEN = "porcen";
	private static final String TAG_INI_OFER = "ini_ofer";
	private static final String TAG_FIN_OFER = "fin_ofer";
	private static final String TAG_PRECIONETO = "precioneto";
	private static final String TAG_TEXTOFERTA = "textoferta";
	private static final String TAG_FOTOOFER = "fotoofer";
	private static final String TAG_WEBPROD = "webprod";
	private static final String TAG_DESCRIPCION = "descripcion";
	private static final String TAG_ACTIVIDAD = "actividad";
	private static final String TAG_SECCION = "seccion";
	private static final String TAG_CANTI_COMEN = "canti_comen";
	private static final String TAG_OFERTA = "oferta";
	private static final String TAG_UNIVENTA = "univenta";
	private static final String TAG_USU_PREMIO = "usu_premio";
	private static final String TAG_NOTIFI = "notifi";

	/**
	 * Result code given to setResult by both exit paths; its value -1 is numerically the same as
	 * Activity.RESULT_OK.
	 */
	private static final int NONE = -1;
	JSONArray productos = null;
	JSONArray jsonusuarios = null;
	/**
	 * Queried by GET with the single parameter usuarioid; the reply must carry success and a
	 * usuarios array.
	 */
	private static String url_lee_usuarios = "https://api.tiendas-demo.example/bbdd_app/lee_usuarios.php";

	private static String titulo_in = "";
	private static String comentario_in = "";

	protected TextView cabecera, tex_opinar, tex_valoracion, tex_titulo,
			tex_comentario, num_comentarios, direcciona, poblaciona,
			provinciaa, telefonoa, weba, emaila, comentarios,
			parentesis, distanciaa, uni_distancia;
	private ImageView foto_usu, boton_retro, ico_opinar, boton_valorar;
	/**
	 * Static, so the value outlives this instance; written on Leer_usuario's background thread and
	 * read in its onPostExecute.
	 */
	public static boolean leido_ok = false;
	private ImageView media_0, media_05, media_1, media_15, media_2, media_25,
			media_3, media_35, media_4, media_45, media_5;
	private RelativeLayout relative_lista, grupoedicoment;
	private Button boton_llamar, boton_email, boton_facebook, boton_web,
			boton_ruta;
	/**
	 * Created in Leer_usuario's completion step and filled by LoadAllComentarios; when the comment
	 * count is "0" it is created but no adapter is ever set.
	 */
	ArrayList<HashMap<String, String>> comentariosList;
	private EditText edit_titulo, edit_comentario;

	/**
	 * These fields take their values from the last element of the usuarios array, because each
	 * loop pass overwrites them.
	 */
	private String alias_out = "";
	private String cpostal_out = "";
	private String telefono_out = "";
	private String email_out = "";
	private String num_comen_out = "";
	private String foto_out = "";
	private String notifi_out = "";

	/**
	 * Same request shape as url_lee_usuarios; the reply carries success and a productos array of
	 * comment objects.
	 */
	private static String url_all_comentarios_usu = "https://api.tiendas-demo.example/bbdd_app/lee_comentarios_usu.php";
	public static Activity actividad_act;
	private static final int OK_RESULT_CODE = 1;

	private static String coditien_selec = "";
	private static String nomtien_selec = "";
	private static String distancia = "";
	private static String distan_str = "";
	private static String poblacion = "";
	private static String provincia = "";
	private static String direccion = "";
	private static String telefono = "";
	private static String web = "";
	private static String facebook = "";
	private static String email = "";
	private static String latitud = "";
	private static String longitud = "";
	private static String fototienda = "";
	private static String tienda_usuarioid = "";
	private static String funcion = "";
	private static String promosel = "";
	private static String clave = "";
	private static String media = "";
	private static String comenta = "";
	/**
	 * Static so both tasks can read the id chosen in onCreate.
	 */
	private static String usuarioid = "";

	/**
	 * Becomes true once any comment row is parsed and false only when success is not 1; a
	 * JSONException leaves its earlier value.
	 */
	private boolean hay_productos = false;

	@SuppressWarnings("deprecation")
	@SuppressLint({ "ResourceAsColor", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.activity_comenusu);
		// Publishes this instance in a static field so other classes can reach the running
		// activity.
		actividad_act = this;
		Log.i("entrando en comentienda", "");

		cabecera = (TextView) findViewById(R.id.cabecera_apli4);
		Typeface font2 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
		cabecera.setTypeface(font2);
		

		boton_retro = (ImageView) findViewById(R.id.boton_retro);

		foto_usu = (ImageView) findViewById(R.id.foto_usu);

		Intent intent = getIntent();
					
		Bundle extras = intent.getExtras();
		// A bundle without a param1 key leaves usuarioid null, and that null is what gets sent as
		// the request parameter.
		if (extras != null)
		{
			usuarioid = extras.getString("param1");
		}
		else
		{
			usuarioid = Controller.mDomainAccounts.get(0);	
		}
		

		
		/*
		 * Vuelve a la vista de origen
		 */
		boton_retro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hands NONE back to the caller with the launching intent as data, then closes.
				setResult(NONE, getIntent());
				finish();
			}
		});

		// Get listview
		ListView lv = getListView();

		// Starts the only load chain; comments are requested from inside this task's completion
		// step.
		new Leer_usuario().execute();

	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View v, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Only the back key is handled: the result is set first, then default handling closes the
	 * activity. Other keys return false without calling super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(NONE, getIntent());
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Background Async Task to Load all usuario by making HTTP Request
	 * */
	class Leer_usuario extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ComenusuActivity.this);
			pDialog.setMessage(getString(R.string.leyendo_perfil));

			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting All usuario from url
		 * */
		@SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(TAG_USUARIOID, usuarioid));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_lee_usuarios, "GET", params);

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);
				Log.i("El success1 = ", " " + success);

				if (success == 1) {
					// Set before the array is read, so a JSONException thrown later is caught and
					// resets it to false.
					leido_ok = true;
					// usuarios found
					// Getting Array of usuarios
					jsonusuarios = json.getJSONArray(TAG_USUARIOS);

					for (int i = 0; i < jsonusuarios.length(); i++) {
						JSONObject c = jsonusuarios.getJSONObject(i);

						// Storing each json item in variable
						alias_out = c.getString(TAG_ALIAS);
						num_comen_out = c.getString(TAG_CANTI_COMEN);
						foto_out = c.getString(TAG_FOTO);

					}

				} else {
					// no usuarios found
					leido_ok = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				leido_ok = false;
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all usuarios
			pDialog.dismiss();
			// Updating UI from Background Thread
			runOnUiThread(new Runnable() {
				public void run() {
					// When the read failed, nothing else happens after the dialog closes: header,
					// photo and list stay as laid out.
					if (leido_ok) {

						cabecera.setText(alias_out);

						// An empty string keeps the layout's default picture; any other value
						// replaces the background with the decoded bitmap.
						if (!foto_out.equals("")) {
							foto_usu.setBackgroundResource(0);

							// BitmapFactory.decodeStream returns null when the bytes are not an
							// image, and setting a null bitmap leaves the view without an image.
							byte[] gzipBuff = Base64.decode(foto_out,
									Base64.DEFAULT);
							ByteArrayInputStream memstream = new ByteArrayInputStream(
									gzipBuff, 0, gzipBuff.length);
							@SuppressWarnings("unused")
							ByteArrayOutputStream byteout = new ByteArrayOutputStream(
									gzipBuff.length);

							Bitmap imagebitmap = BitmapFactory
									.decodeStream(memstream);

							foto_usu.setImageBitmap(imagebitmap);
						}

						// A new list per load, so LoadAllComentarios always appends to an empty
						// list.
						comentariosList = new ArrayList<HashMap<String, String>>();

						// A plain string comparison: only the exact text "0" skips the load, so ""
						// or "00" still start it.
						if (!num_comen_out.equals("0")) {
							// Obtiene todos los comentarios del usuario
							new LoadAllComentarios().execute();
						}
					}
				}
			});
		}
	}
	


	

	
	class LoadAllComentarios extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ComenusuActivity.this);
			pDialog.setMessage(getString(R.string.cargando_comen));

			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting All products from url
		 * */
		protected String doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(TAG_USUARIOID, usuarioid));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_all_comentarios_usu,
					"GET", params);

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);
				Log.i("El success2 = ", " " + success);
				if (success == 1) {
					// products found
					// Getting Array of Products
					productos = json.getJSONArray(TAG_PRODUCTOS);

					// looping through All Products
					for (int i = 0; i < productos.length(); i++) {
						JSONObject c = productos.getJSONObject(i);

						// Storing each json item in variable
						String titulo = c.getString("titulo");
						String opinion = c.getString("opinion");
						String valor_str = c.getString("valor");
						String fecha = c.getString("fecha");
						String nombre = c.getString("nombre");
						String poblatienda = c.getString("poblacion");
						// These locals shadow the static comenta and fototienda fields, which
						// therefore stay unchanged.
						String comenta = c.getString("comenta");
						String fototienda = c.getString("fototienda");

						// Obtenerlo en un mapa
						HashMap<String, String> map = new HashMap<String, String>();

						map.put("titulo", titulo);
						map.put("opinion", opinion);
						map.put("fecha", fecha);
						map.put("nombre", nombre);
						map.put("pobla_tienda", poblatienda);
						map.put("comenta", comenta);
						map.put("fototienda", fototienda);


						String pattern = "0.0";
						Double valor = Double.parseDouble(valor_str);
						DecimalFormat formatter = new DecimalFormat(pattern);
						String strvalor = formatter.format(valor);
						// Establece la puntuacion

						String puntua = "0";

						// Buckets the score into half-star steps stored as codes 0 to 50, with
						// thresholds at .2 and .7. For example, 3.8 is above 3.7 and gives "40",
						// while exactly 3.7 fails that test, passes 3.2 and gives "35". A negative
						// value matches no branch and keeps "0".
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

						// The map stores the bucket code under "valor", not the raw score.
						map.put("valor", puntua);

						// Añadirlo a la lista de comentarios
						comentariosList.add(map);

						hay_productos = true;
					}
				} else {
					// no products found
					hay_productos = false;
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
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				public void run() {
					// updating listview con los textos definitivos
					ListView lv = getListView();
					// The adapter is built from whatever comentariosList holds, even when empty,
					// so the list view is always reset here.
					CustomListAdapter5 adapter = new CustomListAdapter5(
							ComenusuActivity.this, comentariosList);
					lv.setAdapter(adapter);

					// Runs only when success was not 1; an empty productos array with success 1
					// leaves the flag false and shows the toast as well.
					if (!hay_productos) {
						Toast.makeText(ComenusuActivity.this,getString(R.string.sin_comen),Toast.LENGTH_LONG).show();
					}

				}
			});
		}
	}
}
