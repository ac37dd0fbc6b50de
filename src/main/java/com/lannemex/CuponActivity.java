/*
 * Shows one coupon of a selected store, built from intent extras, and lets the user redeem it by
 * typing a key that must equal the key passed in. The extras fill static fields: store code and
 * name, discount, amount, expiry date, two Base64 images, coupon serial, key and an
 * already-redeemed flag. The background tasks read these static fields when they build their
 * requests. Pressing redeem always starts grabar_acceso to log the access, and with a matching key
 * it also starts canjear_cupon. Only a server reply of success 1 switches the screen to the
 * redeemed look and then starts restar_cupon. The back button and the back key both reset
 * Controller's navigation fields to the store list.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CuponActivity extends Activity {
	
	
	JSONParser jParser = new JSONParser();
	protected TextView tex_cupon,cabecera, dto_cupon, texto_cupon, fecha_validez, tex_dto, texto_funciona, texto_validez, tex_canjear;
	protected EditText edit_clave;
	private ImageView boton_retro, foto_oferta, boton_canjear, foto_fondo, difuminado_fondo2, fondo_canjeado;
	final View view = getCurrentFocus();
	
	/**
	 * Set to the instance in onCreate, so it points at the most recently created coupon screen.
	 */
	public static Activity actividad_act;
	
	/**
	 * Filled from the intent extras in onCreate; dto and cupon hold integers as text and fin_dto
	 * holds a date string read by position.
	 */
	public static String textocupon, serie_cupon,cupon,dto,fotocupon, ini_dto, fin_dto, fondocupon;
	
	JSONArray productos = null;
	JSONArray jsonusuarios = null;
	private static final String TAG_SUCCESS = "success";
	
	/**
	 * All three endpoints are called with GET through jParser, and each reply is read for the
	 * integer under TAG_SUCCESS.
	 */
	private static String url_graba_acceso = "https://www.apiserver.example/bbdd_app/reg_accesos_new.php";
	private static String url_canjea_cupon = "https://www.apiserver.example/bbdd_app/reg_canjea_cupon.php";
	private static String url_resta_cupon = "https://www.apiserver.example/bbdd_app/act_cupon_tienda.php";
	
	private static String coditien_selec = "";
	private static String nomtien_selec = "";
	/**
	 * funcion and produvisto are sent by grabar_acceso; the redeem click sets funcion to
	 * "canjear", and grabar_acceso's onPostExecute clears it again.
	 */
	private static String funcion = "";
	private static String produvisto = "";
	public static String idioma_telef = "es";
	
	private ProgressDialog pDialog;
	/**
	 * key comes from extra param10 and is compared with the typed text; existe_cupon equal to "si"
	 * means the coupon was already redeemed.
	 */
	private static String key="", existe_cupon = "", input_key="";
	
	/**
	 * Used as the result code; -1 is the same value as Activity.RESULT_OK.
	 */
	private static final int NONE = -1;
	
	@SuppressLint({ "ResourceAsColor", "NewApi" })
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		setContentView(R.layout.activity_cupon);
		actividad_act = this;
		
		Log.i("entrando en cupon","");
	    
		Locale idioma = getResources().getConfiguration().locale;
		// Only the language code is kept, such as "es" from a Spanish locale; the redeemed-image
		// choice below reads Controller.idioma_telef, not this field.
		idioma_telef = idioma.getLanguage();
		Log.i("Idioma del telefono:",idioma_telef+" "+idioma);
		
		// Tipos de letra
		cabecera = (TextView) findViewById(R.id.cabecera_apli4);
		Typeface font2 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
		cabecera.setTypeface(font2);	
		
		boton_retro = (ImageView) findViewById(R.id.boton_retro);
		boton_canjear = (ImageView) findViewById(R.id.boton_canjear);
		foto_fondo = (ImageView) findViewById(R.id.foto_fondo);
		difuminado_fondo2 = (ImageView) findViewById(R.id.difuminado_fondo2);
		fondo_canjeado = (ImageView) findViewById(R.id.fondo_canjeado);
		foto_oferta = (ImageView) findViewById(R.id.foto_oferta);
		
		tex_cupon= (TextView) findViewById(R.id.tex_cupon);
		dto_cupon= (TextView) findViewById(R.id.dto_cupon);
		tex_dto= (TextView) findViewById(R.id.tex_dto);
		texto_cupon = (TextView) findViewById(R.id.texto_cupon);
		fecha_validez = (TextView) findViewById(R.id.fecha_validez);
		texto_funciona = (TextView) findViewById(R.id.texto_funciona);
		texto_validez = (TextView) findViewById(R.id.texto_validez);
		tex_canjear = (TextView) findViewById(R.id.tex_canjear);
		edit_clave = (EditText) findViewById(R.id.edit_clave);
		
		
		dto_cupon.setTypeface(font2);
		tex_cupon.setTypeface(font2);
		texto_cupon.setTypeface(font2);
		fecha_validez.setTypeface(font2);
		tex_dto.setTypeface(font2);
		texto_funciona.setTypeface(font2);
		texto_validez.setTypeface(font2);
		tex_canjear.setTypeface(font2);
		
		
		//Recogemos el intent para leer los parametro pasados por el anterior activity
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// Without extras the views keep their layout defaults, and the click handlers work with
		// whatever static values an earlier instance left.
		if (extras != null) { 
			// Extras are read by fixed position names param1 to param11, so the caller must use
			// the same order.
			coditien_selec = extras.getString("param1");
			nomtien_selec = extras.getString("param2");
			dto = extras.getString("param3");
			cupon = extras.getString("param4");
			fin_dto = extras.getString("param5");
			fotocupon = extras.getString("param6");
			fondocupon = extras.getString("param7");
			textocupon = extras.getString("param8");
			serie_cupon = extras.getString("param9");
			key = extras.getString("param10");
			existe_cupon = extras.getString("param11");

			
			cabecera.setText(nomtien_selec);
			texto_cupon.setText(textocupon);
			
			// Reorders a yyyy-MM-dd prefix into dd/MM/yyyy by character position; a value shorter
			// than ten characters throws StringIndexOutOfBoundsException.
			String fecha_cab2 = fin_dto.substring(8,10)+"/"+fin_dto.substring(5,7)+"/"+fin_dto.substring(0,4);
			fecha_validez.setText(fecha_cab2);
			
			tex_cupon.setText(getString(R.string.tex_cupon));
			tex_dto.setText(getString(R.string.tex_dto));
			tex_canjear.setText(getString(R.string.tex_canjear));
			texto_funciona.setText(getString(R.string.texto_funciona));
			texto_validez.setText(getString(R.string.texto_validez));
			
			
			//Parseamos la foto para bitmap
			byte[] EBytes2 = Base64.decode(fotocupon, Base64.DEFAULT);
		    ByteArrayInputStream EBais2 = new ByteArrayInputStream(EBytes2, 0, EBytes2.length);
		    Bitmap a2 = BitmapFactory.decodeStream(EBais2);
		    foto_oferta.setImageBitmap(a2);
		    
			//Parseamos la foto para bitmap
			byte[] EBytes3 = Base64.decode(fondocupon, Base64.DEFAULT);
			ByteArrayInputStream EBais3 = new ByteArrayInputStream(EBytes3, 0, EBytes3.length);
		    Bitmap a3 = BitmapFactory.decodeStream(EBais3);
		    foto_fondo.setImageBitmap(a3);
						
			
			// Both values must be numeric strings, otherwise parseInt throws NumberFormatException
			// and onCreate fails.
			int dto_int=Integer.parseInt(dto);
			int cupon_int=Integer.parseInt(cupon);
					
			// A dto of 100 swaps the label to the gift text and blanks the amount; any other
			// positive dto shows a percentage, so "20" gives " 20%".
			if (dto_int==100) {
				tex_dto.setText(getString(R.string.tex_regalo));
				dto_cupon.setText("");
			} else if(dto_int>0) {
				dto_cupon.setText(" " + dto_int + "%");
			}
			
			// A positive amount overrides the percentage text; "5" gives " 5" followed by the
			// currency string, while a dto of 100 still keeps the gift label.
			if (cupon_int>0) {
				dto_cupon.setText(" " + cupon_int + getString(R.string.moneda));
			}
			
			//Si el cliente ya tiene canjeado este cupon se muestra de forma diferente a si no lo tiene
			if (existe_cupon.equals("si")) {
				edit_clave.setVisibility(View.INVISIBLE);
				tex_canjear.setVisibility(View.INVISIBLE);
				boton_canjear.setVisibility(View.INVISIBLE);
				difuminado_fondo2.setVisibility(View.VISIBLE);
				fondo_canjeado.setVisibility(View.VISIBLE);
				// Picks the Spanish or Catalan redeemed image by language code, and the English
				// one for any other language.
				if (Controller.idioma_telef.equals("es")) {
					fondo_canjeado.setImageResource(R.drawable.fondo_canjeado_es);
				} else if (Controller.idioma_telef.equals("ca")) {
					fondo_canjeado.setImageResource(R.drawable.fondo_canjeado_ca);
				} else {
					fondo_canjeado.setImageResource(R.drawable.fondo_canjeado_en);
				}
			}
			
		} //del if extras distinto de null

		// Records this screen as the current navigation point in Controller.
		Controller.camino = "cupon";
		
		boton_retro.setOnClickListener(new View.OnClickListener() {  	 
            public void onClick(View view) {
            	// Resets navigation to the store list, first section and position 0 before
            	// closing, the same reset onKeyDown does for the back key.
            	setResult(NONE,getIntent());
    			Controller.camino = "tiendas";
    			Controller.seccion = "1";
    			Controller.seccion_ant = "1";
    			Controller.pos_sel = 0;
    			Controller.pos_sel_ant = 0;
                finish();
            }
        }); 	
		
		boton_canjear.setOnClickListener(new View.OnClickListener() {  	 
            public void onClick(View view) {
            	
            	// Set before grabar_acceso starts, because that task reads funcion and produvisto
            	// in its background thread.
            	funcion = "canjear";
    			produvisto = "";
    			
    			// The keyboard is hidden first so the toast or progress dialog that follows is not
    			// covered.
    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		    if (imm != null) {
    		        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
    		                InputMethodManager.HIDE_NOT_ALWAYS);
    		    }
            	
    		    
				// The access log is sent on every press, whether the key matches or not.
				grabar_acceso grabarram = new grabar_acceso();
				grabarram.execute();
            	
				
				//obtener el input de la clave del teclado 
				input_key = edit_clave.getText().toString();
				
            	// Si la clave es la misma, se registra el articulo canjeado y se restan la unidades al antecedente
        		if (input_key.equals(key)) {
        			
        			// A new task object is needed per press because an AsyncTask instance can be
        			// executed only once.
        			canjear_cupon canjear = new canjear_cupon();
        			canjear.execute();
        			
        		} else {
        			// A wrong key shows a toast and sends nothing beyond the access log.
        			Toast.makeText(CuponActivity.this, getString(R.string.clave_incorrecta), Toast.LENGTH_LONG).show();
        		}
			
            }
        }); 			
		
	}  //del OnCreate
	
	
	/**
	 * The back key gets the same navigation reset as boton_retro before super handles it and
	 * closes the screen; other keys return false without reaching super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 

		// para que funcione el boton back
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			 setResult(NONE,getIntent());
			 Controller.camino = "tiendas";
			 Controller.seccion = "1";
			 Controller.seccion_ant = "1";
			 Controller.pos_sel = 0;
			 Controller.pos_sel_ant = 0;

			return super.onKeyDown(keyCode, event); 
		}
		else { 
			return false; 
		}
		 
	};//public boolean onKeyDown()
	 
	
	/**
	 * Registers the redemption on the server with user, timestamps, store, coupon serial and
	 * location, and on success shows the redeemed look and starts the decrement.
	 */
	class canjear_cupon extends AsyncTask<String, String, String> {
		/**
		 * Stays false unless the server answers success 1, so a missing or failed reply counts as
		 * not redeemed.
		 */
		boolean canjeado_ok = false;
        /**
         * Antes de comenzar en el background lanzamos el mensaje de progreso
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, which blocks the screen until onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(CuponActivity.this);
            pDialog.setMessage(getString(R.string.registrando));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Registrando operacion
         * */
        @SuppressLint("SimpleDateFormat")
		@Override
		protected String doInBackground(String... args) {
        
    		//sacar fecha
    		Date fecha = new Date();
    		// Both strings come from the same instant: a day-only date and a full timestamp, in
    		// the device's default time zone.
    		SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		String fecha_f = sdfc.format(fecha);
    		String fecha_ahora = sdf.format(fecha);
    				
    		
    		// Building Parameters
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		// Uses the first account in Controller.mDomainAccounts; an empty list throws
    		// IndexOutOfBoundsException in the background thread.
    		params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
    		params.add(new BasicNameValuePair("fecha", fecha_f));
    		params.add(new BasicNameValuePair("momento", fecha_ahora));
    		params.add(new BasicNameValuePair("coditienda", coditien_selec));
    		params.add(new BasicNameValuePair("nom_tienda", nomtien_selec));
    		params.add(new BasicNameValuePair("cupon", serie_cupon));
    		params.add(new BasicNameValuePair("latitud",  Double.toString(Controller.mi_latitud)));
    		params.add(new BasicNameValuePair("longitud",  Double.toString(Controller.mi_longitud)));

    		// getting JSON Object
    		JSONObject json = jParser.makeHttpRequest(url_canjea_cupon,"GET", params);
    		
    		// check for success tag
    		try {
    			// The broad catch also covers a reply without the success key; either way
    			// canjeado_ok stays false.
    			int success = json.getInt(TAG_SUCCESS);
    			Log.i("El success1 = ", " "+ success);
    			canjeado_ok = success == 1;
    		} catch (Exception e) { // sin respuesta JSON del servidor: json es null
    			e.printStackTrace();
    		}
    			
    		return null;
        } //doInBackground
        
        /**
         * despues de ejecutar ? Actualizamos la interface
         * **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog once done
            pDialog.dismiss();
            if (!canjeado_ok) { // el servidor no lo ha registrado: ni se muestra canjeado ni se resta
            	Toast.makeText(CuponActivity.this, getString(R.string.canje_incorrecto), Toast.LENGTH_LONG).show();
            	return;
            }
            
            // hacer invisible el layout para que salga la imagen del cupon canjeado
            edit_clave.setVisibility(View.INVISIBLE);
			tex_canjear.setVisibility(View.INVISIBLE);
			boton_canjear.setVisibility(View.INVISIBLE);
			difuminado_fondo2.setVisibility(View.VISIBLE);
			fondo_canjeado.setVisibility(View.VISIBLE);
			if (Controller.idioma_telef.equals("es")) {
				fondo_canjeado.setImageResource(R.drawable.fondo_canjeado_es);
			} else if (Controller.idioma_telef.equals("ca")) {
				fondo_canjeado.setImageResource(R.drawable.fondo_canjeado_ca);
			} else {
				fondo_canjeado.setImageResource(R.drawable.fondo_canjeado_en);
			}
            
            // se resta el cupon canjeado
            runOnUiThread(new Runnable() {
                public void run() {
        			new restar_cupon().execute();
                }
            });
        } //onPostExecute
    } // del canjear_cupon
    

	
	
	//hilo que registra el acceso al pulsar el boton de canjear
	class grabar_acceso extends AsyncTask<String, String, String> {
				
	/**
         * Antes de comenzar en el background
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Registrando acceso
         * */
        @SuppressLint("SimpleDateFormat")
		@Override
		protected String doInBackground(String... args) {
        
    		//sacar fecha
    		Date fecha = new Date();
    		SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		String fecha_f = sdfc.format(fecha);
    		String fecha_ahora = sdf.format(fecha);
    				
    		
    		// Building Parameters
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
    		params.add(new BasicNameValuePair("fecha", fecha_f));
    		params.add(new BasicNameValuePair("momento", fecha_ahora));
    		params.add(new BasicNameValuePair("coditienda", coditien_selec));
    		// produvisto is always empty on this screen, since the click handler clears it before
    		// starting the task.
    		params.add(new BasicNameValuePair("refpro", produvisto));
    		params.add(new BasicNameValuePair("seccion", Controller.seccion));
    		params.add(new BasicNameValuePair("funcion", funcion));
    		params.add(new BasicNameValuePair("latitud",  Double.toString(Controller.mi_latitud)));
    		params.add(new BasicNameValuePair("longitud",  Double.toString(Controller.mi_longitud)));

    		// getting JSON Object
    		JSONObject json = jParser.makeHttpRequest(url_graba_acceso,"GET", params);
    		
    		// check for success tag
    		try {
    			int success = json.getInt(TAG_SUCCESS);
    			Log.i("El success1 = ", " "+ success);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    			
    		return null;
        } //doInBackground
   
        
        /**
         * despues de ejecutar ? 
         * **/
        protected void onPostExecute(String file_url) {
            // Clears funcion after the request is sent; the value was already read in
            // doInBackground, so the clear only affects later runs.
            runOnUiThread(new Runnable() {
                public void run() {
    				funcion = "";
                }
            });
        } //onPostExecute
    } // del grabar_acceso
    
    
    
    
    
    
    
  //hilo que resta el cupon cuando se canjea
  	class restar_cupon extends AsyncTask<String, String, String> {
  				
  	/**
           * Antes de comenzar en el background
           * */
          @Override
          protected void onPreExecute() {
              super.onPreExecute();
          }

          /**
           * Restando el cupon
           * */
          @SuppressLint("SimpleDateFormat")
  		@Override
  		protected String doInBackground(String... args) {
          
          	
      		
      		// Building Parameters
      		List<NameValuePair> params = new ArrayList<NameValuePair>();
      		params.add(new BasicNameValuePair("coditienda", coditien_selec));
      		params.add(new BasicNameValuePair("cupon", serie_cupon));

      		// getting JSON Object
      		JSONObject json = jParser.makeHttpRequest(url_resta_cupon,"GET", params);
      		
      		// check for success tag
      		try {
      			int success = json.getInt(TAG_SUCCESS);
      			Log.i("El success1 = ", " "+ success);
      		} catch (JSONException e) {
      			e.printStackTrace();
      		}
      			
      		return null;
          } //doInBackground
     
          
          /**
           * despues de ejecutar ? 
           * **/
          protected void onPostExecute(String file_url) {
              runOnUiThread(new Runnable() {
                  public void run() {

                  }
              });
          } //onPostExecute
      } // del restar_cupon
  	
  	
}
