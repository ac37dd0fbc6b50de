/*
 * Shows one store's detail screen: it fills the header, address, distance, rating, comment count
 * and coupon label from the launching intent's extras. It then loads that store's products for the
 * current section from a server in a background task and lists them. Extras are copied into static
 * fields, which the click listeners and the AsyncTask inner classes read later. Navigation state
 * such as the current section and spinner position lives in static fields of Controller and is
 * reset when leaving the screen. The call, rating, coupon, web, facebook, email and route buttons,
 * and product links, first start grabar_acceso to record the action on the server, then open the
 * matching screen. Picking another section in the spinner restarts the activity, so onCreate
 * reloads the products for that section.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
 * ListActivity supplies the product ListView. The class also registers itself as the section
 * spinner's listener, which is why onItemSelected and onNothingSelected are members here.
 */
public class UnatiendaActivity extends ListActivity  implements AdapterView.OnItemSelectedListener {
	/**
	 * Holds the decoded photo of the tapped product. The item click listener sets its bitmap just
	 * before calling loadPhoto, which copies the drawable from here into the full-image dialog.
	 */
	protected ImageView foto;
	private ImageView foto_fondo;
	/**
	 * Shared by LoadAllProductos and leer_cupon. Each task replaces it in onPreExecute and
	 * dismisses it in onPostExecute, so the field always points at the dialog of the task started
	 * last.
	 */
	private ProgressDialog pDialog;
	/**
	 * The single parser instance that all three background tasks use for their HTTP GET requests.
	 */
	JSONParser jParser = new JSONParser();
	/**
	 * Filled in LoadAllProductos.doInBackground with one map per product, keyed by the TAG_
	 * constants. List positions match ListView positions, and the item click listener relies on
	 * that when it calls get(position).
	 */
	ArrayList<HashMap<String, String>> productosList;
	/**
	 * Set true once any product is added to the list and false when the server reports no success.
	 * onPostExecute shows the "no products" toast only while it is still false.
	 */
	private boolean hay_productos = false;
	private ImageView media_0;
	private ImageView ico_opinar;
	private ImageView flecha_derecha;
	private ImageView boton_cupon;
	private ImageView eti_cupon;
	private ImageView boton_retro;
	private ImageView boton_valorar;
	protected TextView cabecera;
	protected TextView cupon_dto;
	protected TextView tex_opinar;
	protected TextView num_comentarios;
	protected TextView parentesis;
	protected TextView comentarios;
	protected TextView distanciaa;
	protected TextView uni_distancia;
	protected TextView poblaciona;
	protected TextView provinciaa;
	protected TextView direcciona;
	protected TextView telefonoa;
	protected TextView weba;
	private Button boton_llamar;
	private Button boton_web;
	private Button boton_facebook;
	private Button boton_email;
	private Button boton_ruta;
	protected TextView emaila;

	/**
	 * Endpoints queried with GET. They serve the product list for a store and section, the access
	 * log, and the coupon lookup.
	 */
	private static String url_all_productos_tien = "https://api.example/bbdd_app/lee_productos_tien_new.php";
	private static String url_graba_acceso = "https://api.example/bbdd_app/reg_accesos_new.php";
	private static String url_leer_cupon = "https://api.example/bbdd_app/lee_cupon.php";
	// JSON node keys
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_PRODUCTOS = "productos";
	/**
	 * The key text is "distancia", but the value stored under it in each product map is clave: "0"
	 * for the promoted product and "1" otherwise. It is not a distance.
	 */
	private static final String TAG_CLAVE = "distancia";
	private static final String TAG_CODITIENDA = "coditienda";
	private static final String TAG_DESCRIP = "descrip";
	private static final String TAG_DESCRIPCION = "descripcion";
	private static final String TAG_NOMBRE = "nombre";
	private static final String TAG_REFPRO = "refpro";
	private static final String TAG_SECCION = "seccion";
	private static final String TAG_PRECIONETO = "precioneto";
	private static final String TAG_UNIVENTA = "univenta";
	private static final String TAG_FOTOPRODU = "fotoprodu";
	private static final String TAG_OFERTA = "oferta";
	private static final String TAG_TEXTOFERTA = "textoferta";
	private static final String TAG_FOTOOFER = "fotoofer";
	private static final String TAG_INI_OFER = "ini_ofer";
	private static final String TAG_FIN_OFER = "fin_ofer";
	private static final String TAG_PARRAFO = "parrafo";
	private static final int OK_RESULT_CODE = 1;
	/**
	 * Store data copied from the intent extras in onCreate. Because these fields are static, they
	 * outlive the activity instance. If the activity starts without extras, the values of the last
	 * store shown remain and are used by the listeners and tasks.
	 */
	private static String coditien_selec = "";
	private static String nomtien_selec = "";
	private static String distancia = "";
	private static String distan_str = "";
	private static String poblacion= "";
	private static String provincia= "";
	private static String direccion= "";
	private static String telefono= "";
	private static String web= "";
	private static String facebook= "";
	private static String email= "";
	private static String latitud= "";
	private static String longitud= "";
	private static String fototienda= "";
	private static String tienda_usuarioid= "";
	/**
	 * Function name and product reference for the next grabar_acceso. Each action sets them just
	 * before creating the task, and the task copies them at construction time.
	 */
	private static String funcion= "";
	private static String produvisto= "";
	/**
	 * Reference of the product to highlight. A product whose refpro equals it gets clave "0", and
	 * a non-empty value also triggers sorting of the list.
	 */
	private static String  promosel= "";
	/**
	 * Per-product scratch value, written in the loop of LoadAllProductos and copied into that
	 * product's map.
	 */
	private static String clave= "";
	private static String valor_str= "";
	private static String comenta= "";
	/**
	 * Coupon data passed as extras param16 and param17: a discount percentage and a fixed amount,
	 * both as integer strings. They are public so that other screens can read them.
	 */
	public static String dto;
	public static String cupon;
	private static final String TAG_ACTIVIDAD = "actividad";
	private static final String TAG_NOMSECCION = "nomseccion";
	private static final String TAG_WEBPROD = "webprod";
	private static final String TAG_USU_PREMIO = "usu_premio";
	/**
	 * Coupon validity dates in yyyy-MM-dd form, compared with today in onCreate to decide whether
	 * the coupon label shows.
	 */
	public static String ini_dto;
	public static String fin_dto;
	public static String fotocupon;
	public static String fondocupon;
	public static String textocupon;
	public static String serie_cupon;
	public static String key;
	public static String resta_cupon;
	public static String evento;
	/**
	 * Defaults to "es" and is replaced in onCreate by the device language. It is sent with the
	 * product query as "idioma".
	 */
	public static String idioma_telef= "es";
	/**
	 * Result code given to setResult when leaving through the back button or the back key.
	 */
	private static final int NONE = -1;
	private static final String TAG_LATITUD = "latitud";
	private static final String TAG_LONGITUD = "longitud";
	/**
	 * Static reference to the running instance, set in onCreate so that other classes can reach
	 * it.
	 */
	public static Activity actividad_act;
	private static final String TAG_CUPONES = "cupones";

	JSONArray productos = null;
	JSONArray jsoncupones = null;
	/**
	 * "si" or "no", set by leer_cupon and forwarded to CuponActivity as param11.
	 */
	public String existe_cupon= "no";

	
	private Spinner spinner2;

	
/**
 * Builds the whole screen in this order: views and fonts, store data from the extras, coupon
 * label, contact buttons, click listeners, the product load, and finally the section spinner. The
 * spinner comes last because setSelection there can restart the activity.
 */
@SuppressLint({ "ResourceAsColor", "NewApi" })
@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.activity_unatienda);
    	actividad_act = this;
        Log.i("entrando en unatienda","");
        // The language code is taken from the configured locale; for example, a Spanish device
        // yields "es", which is later sent to the product query.
        Locale loc = getResources().getConfiguration().locale;
    	idioma_telef = loc.getLanguage();
    	Log.i("Idioma del telefono:",idioma_telef + " " + loc);

    	cabecera = (TextView) findViewById(R.id.cabecera_apli4);
     	Typeface face = Typeface.createFromAsset(getAssets(), "Circo.ttf");
     	Typeface face2 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
     	// Only the Lato font is applied, to the header here and to the text views below.
     	cabecera.setTypeface(face2);
     	tex_opinar = (TextView) findViewById(R.id.tex_opinar);
     	num_comentarios = (TextView) findViewById(R.id.num_comentarios);
     	parentesis = (TextView) findViewById(R.id.parentesis);
     	comentarios = (TextView) findViewById(R.id.comentarios);
     	distanciaa = (TextView) findViewById(R.id.distan2);
     	uni_distancia = (TextView) findViewById(R.id.uni_distan2);
     	poblaciona = (TextView) findViewById(R.id.poblaci_dato2);
     	provinciaa = (TextView) findViewById(R.id.provi_dato2);
     	direcciona = (TextView) findViewById(R.id.direc_dato2);
     	boton_llamar = (Button) findViewById(R.id.telefo_dato2);
    	boton_web = (Button) findViewById(R.id.web_dato2);
    	boton_facebook = (Button) findViewById(R.id.boton_facebook);
     	boton_email = (Button) findViewById(R.id.email_dato2);
     	boton_ruta = (Button) findViewById(R.id.ruta);
     	boton_retro = (ImageView) findViewById(R.id.boton_retro);
     	boton_valorar = (ImageView) findViewById(R.id.boton_valorar);
      	media_0 = (ImageView) findViewById(R.id.media_0);
       	ico_opinar = (ImageView) findViewById(R.id.ico_opinar);
      	flecha_derecha = (ImageView) findViewById(R.id.flecha_derecha);
       	boton_cupon = (ImageView) findViewById(R.id.boton_cupon);
       	eti_cupon = (ImageView) findViewById(R.id.eti_cupon);
      	cupon_dto = (TextView) findViewById(R.id.dto_cupon);

     	tex_opinar.setTypeface(face2);
     	num_comentarios.setTypeface(face2);
     	parentesis.setTypeface(face2);
     	comentarios.setTypeface(face2);
     	poblaciona.setTypeface(face2);
      	provinciaa.setTypeface(face2);
       	direcciona.setTypeface(face2);
      	distanciaa.setTypeface(face2);
      	uni_distancia.setTypeface(face2);

        foto = (ImageView) findViewById(R.id.foto_inv);
        foto_fondo = (ImageView) findViewById(R.id.foto_fondo);

//        Datos de la tienda recibidos en los extras
       	Intent intent = getIntent();
       	 // Extras use keys param1 to param26 plus param8b. The rating button sends param1 to
       	 // param15 back out in the same slots.
       	 Bundle b = intent.getExtras();
       	 if(b!=null)
       		    {
       		       coditien_selec = b.getString("param1");
       		       nomtien_selec = b.getString("param2");
       		       // Controller keeps the store name so that other screens can show it.
       		       Controller.nombre_tien = b.getString("param2");
       		       distancia = b.getString("param3");
       		       poblacion = b.getString("param4");
       		       provincia = b.getString("param5");
       		       direccion = b.getString("param6");
       		       telefono = b.getString("param7");
       		       web = b.getString("param8");
       		       facebook = b.getString("param8b");
       		       email = b.getString("param9");
       		       latitud = b.getString("param10");
       		       longitud = b.getString("param11");
       		       fototienda = b.getString("param12");
       		       promosel = b.getString("param13");
       		       valor_str = b.getString("param14");
       		       comenta = b.getString("param15");
       		       dto = b.getString("param16");
       		       cupon = b.getString("param17");
       		       ini_dto = b.getString("param18");
       		       fin_dto = b.getString("param19");
       		       fotocupon = b.getString("param20");
       		       fondocupon = b.getString("param21");
       		       textocupon = b.getString("param22");
       		       serie_cupon = b.getString("param23");
       		       key = b.getString("param24");
       		       resta_cupon = b.getString("param25");
       		       evento = b.getString("param26");
          		   // dto, cupon and resta_cupon must be integer strings, because Integer.parseInt
          		   // throws NumberFormatException otherwise.
          		   int dto_int = Integer.parseInt(dto);
          		   int cupon_int = Integer.parseInt(cupon);
          		   int resta_cupon_int = Integer.parseInt(resta_cupon);
      				// Today is formatted and parsed back, which drops the time of day; for
      				// example, 18:40 becomes midnight. That lets equals() match the start and end
      				// dates, which also parse to midnight.
      				Date fecha = new Date();
    				SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");
    				String fecha_f = sdfc.format(fecha);
    				Date fecha_hoy = null;
					try 
					{
						fecha_hoy = sdfc.parse(fecha_f);
   					} 
   					catch (ParseException e1) 
   					{
    					e1.printStackTrace();
    				}
  				
    				Date fecha_ini = null;  
   					try 
   					{  
   						// If ini_dto or fin_dto is not in yyyy-MM-dd form, the ParseException is
   						// only printed and the date stays null.
   						fecha_ini = sdfc.parse(ini_dto);  	
    				} 
   					catch (ParseException e)  
   					{  
   						e.printStackTrace();  
   					}
    				Date fecha_fin = null;  
   					try 
   					{  
   						fecha_fin = sdfc.parse(fin_dto);  	
    				} 
   					catch (ParseException e)  
   					{  
   						e.printStackTrace();  
   					}  
   					Log.i("Fecha_dto_ini",fecha_ini + "");
   					Log.i("Fecha_dto_fin",fecha_fin + "");
   					Log.i("Fecha_hoy",fecha_hoy + "");
   					Log.i("Dto",dto + " dto int. " + dto_int);
   					Log.i("Cupon",cupon +  " cupon int. " + cupon_int);
   					Log.i("Cupones que quedan: ",resta_cupon +  " resto de cupones int. " + resta_cupon_int);
   					
   	  				// All coupon widgets are hidden and the text is cleared first, so that the
   	  				// branches below reveal only what applies to this store.
   	  				eti_cupon.setVisibility(View.INVISIBLE);
   	  				boton_cupon.setVisibility(View.INVISIBLE);
   	   				cupon_dto.setVisibility(View.INVISIBLE);
   	  				cupon_dto.setText("");

   	   				// Cupon visible solo dentro de su periodo de validez y si quedan cupones
   	   				if((fecha_ini.before(fecha_hoy) | fecha_ini.equals(fecha_hoy)) & (fecha_fin.after(fecha_hoy) | fecha_fin.equals(fecha_hoy)) & (resta_cupon_int>0))
   	   				{
   	   					// A discount of 100 shows the gift tag with no text. A discount from 1 to
   	   					// 99 shows a percentage; for example, dto 15 gives "-15%".
   	   					if(dto_int == 100)
   	   					{
   	   	   					eti_cupon.setVisibility(View.VISIBLE);
   	   	   					boton_cupon.setVisibility(View.VISIBLE);
 	   						boton_cupon.setImageResource(R.drawable.recortable_cupon_transparencia_negra);
  	   						eti_cupon.setImageResource(R.drawable.eti_regalo2_redu);
   	   					}
   	   					else if(dto_int>0)
   	   					{
  	   	   					eti_cupon.setVisibility(View.VISIBLE);
   	   						cupon_dto.setVisibility(View.VISIBLE);
   	   						boton_cupon.setVisibility(View.VISIBLE);
   	   						boton_cupon.setImageResource(R.drawable.recortable_cupon_transparencia_negra);
   	   						eti_cupon.setImageResource(R.drawable.etiqueta_redu);
   	   						cupon_dto.setText("-" + dto_int + "%");
   	   					}
   	   					// The fixed amount is checked after the percentage, so it overrides that
   	   					// text. For example, dto 10 with cupon 3 ends with "-3" followed by the
   	   					// currency string.
   	   					if(cupon_int>0)
   	   					{
   	   						eti_cupon.setVisibility(View.VISIBLE);
   	   						cupon_dto.setVisibility(View.VISIBLE);
   	   						boton_cupon.setVisibility(View.VISIBLE);
   	   						boton_cupon.setImageResource(R.drawable.recortable_cupon_transparencia_negra);
  	   						eti_cupon.setImageResource(R.drawable.etiqueta_redu);
   	   						cupon_dto.setText("-" + cupon_int + getString(R.string.moneda));
   	   					}
   	   				}
   	   				
   	   				// When an event name is set and this store's evento matches Controller.evento,
   	   				// the event artwork replaces the coupon images and the text is cleared. This
   	   				// check runs after the coupon block and ignores the date window and the
   	   				// remaining count.
   	   				if((!Controller.nom_evento.equals("")) & (Controller.evento.equals(evento)))
   	   				{
  	   					eti_cupon.setVisibility(View.VISIBLE);
  	   					boton_cupon.setVisibility(View.VISIBLE);
 	  					cupon_dto.setText("");
  	   				    // The event images arrive as Base64 strings in Controller. BitmapFactory
  	   				    // returns null for data it cannot decode, which leaves the view empty.
  	   				    byte[] decodedString1 = Base64.decode(Controller.logo_evento, Base64.DEFAULT);
  	   				    ByteArrayInputStream inputStream1 = new ByteArrayInputStream(decodedString1, 0, decodedString1.length);
   	   					Bitmap imagebitmap = BitmapFactory.decodeStream(inputStream1);
   	   					eti_cupon.setImageBitmap(imagebitmap);
      	   				decodedString1 = Base64.decode(Controller.fondo_recortable, Base64.DEFAULT);
  	   				    inputStream1 = new ByteArrayInputStream(decodedString1, 0, decodedString1.length);
   	   					imagebitmap = BitmapFactory.decodeStream(inputStream1);
   	  					boton_cupon.setImageBitmap(imagebitmap);
   	   				}

       		       // Leading zeros are stripped; for example, "012,3" becomes "12,3". A value like
       		       // "0,75" becomes ",75", and the check below restores "0,75" for display only,
       		       // while distan_str keeps ",75".
       		       distan_str = distancia.replaceFirst("^0*", "");
           		   cabecera.setText(nomtien_selec);
           		   String distan_str2 = distan_str;
           		   if(distan_str.charAt(0) == ',')
                   {
                    	distan_str2 = "0" + distan_str;
                   }
                    distanciaa.setText(distan_str2);
		           poblaciona.setText(poblacion);
		           provinciaa.setText(provincia);
		           direcciona.setText(direccion);
			       // comenta holds the comment count as a string. With "0", the count slot shows
			       // the "be the first" invitation, and the parentheses, arrow and rating image
			       // are hidden.
			       if(!comenta.equals("0"))
				   {
					   num_comentarios.setText(comenta);
					   media_0.setVisibility(ImageView.VISIBLE);
				   }
			       else
			       {
					   parentesis.setVisibility(View.GONE);
					   comentarios.setVisibility(View.GONE);
					   num_comentarios.setText(getString(R.string.se_el_primero));
					   flecha_derecha.setVisibility(ImageView.INVISIBLE);
					   ico_opinar.setVisibility(ImageView.VISIBLE);
					   media_0.setVisibility(ImageView.GONE);
			       }

			       // Ratings come in steps of 5 from 0 to 50, and each step selects one drawable;
			       // for example, 35 selects poi_valor3_5. Any other number leaves the layout's
			       // default image unchanged.
			       switch (Integer.parseInt(valor_str)){    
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
					}

	              }
                  // The store photo is decoded outside the extras check, so it uses the static
                  // fototienda from this launch, or from the previous one when no extras arrived.
                  byte[] decodedString2 = Base64.decode(fototienda, Base64.DEFAULT);
                  ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedString2, 0, decodedString2.length);
                  ByteArrayOutputStream outStream = new ByteArrayOutputStream(decodedString2.length);
                  Bitmap imagebitmap = BitmapFactory.decodeStream(inputStream);
                  foto_fondo.setImageBitmap(imagebitmap);
                  
      			// An empty web, facebook, email or phone value removes the matching button from
      			// the layout.
      			if(web.equals(""))
      			{
      				boton_web.setVisibility(Button.GONE);
      			}
      			if(facebook.equals(""))
      			{
      				boton_facebook.setVisibility(Button.GONE);
      			}
      			if(email.equals(""))
      			{
      				boton_email.setVisibility(Button.GONE);
      			}
      			if(telefono.equals(""))
      			{
      				boton_llamar.setVisibility(Button.GONE);
      			}
      			else if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
      				 // no telephony
      					
      				 // Layout params for the call button
      				 RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(80, 35);
      				 lp.addRule(RelativeLayout.RIGHT_OF, R.id.ruta);
      				 lp.addRule(RelativeLayout.BELOW, R.id.ruta);
      				 lp.addRule(RelativeLayout.ALIGN_BASELINE, R.id.distan2);
      				 lp.setMargins(0, 10, 0, 0);
  	 			
      				 // Show the phone number as a disabled button
      				boton_llamar.setLayoutParams(lp);
      				boton_llamar.setBackgroundResource(R.drawable.boton_blanco);
      				boton_llamar.setText(telefono);
      				boton_llamar.setEnabled(false);
      			}
       		   // Without an address, the text becomes a blank and the route button is removed,
       		   // because there is nothing to route to.
       		   if(direccion.equals(""))
    			{
       			   direcciona.setText(" ");
    			   boton_ruta.setVisibility(Button.GONE);
    			}
       		    Log.i("Latitud de la tienda","" + latitud);
       		    // A latitude of "0" also removes the route button.
       		    if(latitud.equals("0"))
    			{
       			   boton_ruta.setVisibility(ImageView.GONE);
    			}
       	// Marks this screen as the current step of the navigation path in Controller. Both exit
       	// paths set it back to "tiendas".
       	Controller.camino = "unatienda";

   	  	// Restores the store-list navigation defaults before finishing: section "1" and spinner
   	  	// positions 0, so the next store opens on its first section. onKeyDown does the same for
   	  	// the hardware back key.
   	  	boton_retro.setOnClickListener(new OnClickListener() {
         	public void onClick(View v) {
           	   setResult(NONE, getIntent());
           	   Controller.camino = "tiendas";
           	 Controller.seccion = "1";
           	 Controller.seccion_ant="1";
           	 Controller.pos_sel = 0;
           	 Controller.pos_sel_ant = 0;
           	   finish();
         	}
         });

   	  	// Logs "llamada", then opens the dialer with the number filled in; ACTION_DIAL does not
   	  	// place the call itself. Any exception, such as no app handling the intent, is only
   	  	// printed.
   	  	boton_llamar.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
              	 funcion = "llamada";
           	 	 produvisto = "";
           	 	 new grabar_acceso().execute();
                 try {
                     startActivity(new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + telefono)));
                     
                 } 
                 catch (Exception e) {
                	 e.printStackTrace();
                 }
        	}
         });

   	 // With no comments yet, the invitation text and icon are shown, in line with the setup done
   	 // in the extras block.
   	 if("0".equals(comenta))
   	 {
   		tex_opinar.setVisibility(View.VISIBLE);
   		ico_opinar.setVisibility(ImageView.VISIBLE);
   	 }
        // Logs "valorar". With comenta "0", it opens Comen_editActivity to write the first
        // comment; otherwise it opens ComentiendaActivity to list the comments. Both receive the
        // store data in param1 to param15.
        boton_valorar.setOnClickListener(new OnClickListener() {
         	public void onClick(View v) {
           	 funcion = "valorar";
           	 produvisto = "";
           	 new grabar_acceso().execute();
               if(comenta.equals("0"))
               {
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
           		b.putString("param14", valor_str);
           		b.putString("param15", comenta);
           		Intent tiendasIntent = new Intent().setClass(UnatiendaActivity.this, Comen_editActivity.class);
           		tiendasIntent.putExtras(b);
           		UnatiendaActivity.this.startActivity(tiendasIntent);
               }
               else
               {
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
            		b.putString("param14", valor_str);
            		b.putString("param15", comenta);
            		Intent tiendasIntent = new Intent().setClass(UnatiendaActivity.this, ComentiendaActivity.class);
            		tiendasIntent.putExtras(b);
            		UnatiendaActivity.this.startActivity(tiendasIntent);
               }
         	}
         });


        // Logs "cupon". For an active event matching this store, it opens EventoActivity with the
        // store name. Otherwise leer_cupon asks the server about this coupon, and its
        // onPostExecute opens CuponActivity.
        boton_cupon.setOnClickListener(new OnClickListener() {
         	public void onClick(View v) {
           	 funcion = "cupon";
           	 produvisto = "";
           	 new grabar_acceso().execute();
           	 
        	   if((!Controller.nom_evento.equals("")) & (Controller.evento.equals(evento)))
  				{
	           		Intent mainIntent = new Intent().setClass(UnatiendaActivity.this, EventoActivity.class);
           			Bundle b = new Bundle();
           			b.putString("param1",nomtien_selec);
	           		mainIntent.putExtras(b);
	           		UnatiendaActivity.this.startActivity(mainIntent);  
  				}
        	   else
        	   {
   	       		new leer_cupon().execute();
        	   }
         	}
         });

        // The web and facebook buttons both open WebtiendaActivity, passing the link as param1 and
        // the store name as param2.
        boton_web.setOnClickListener(new OnClickListener() {
         	public void onClick(View v) {
           	 funcion = "web";
           	 produvisto = "";
           	 new grabar_acceso().execute();
           	
           	 Intent mainIntent = new Intent().setClass(UnatiendaActivity.this, WebtiendaActivity.class);
          	 Bundle b = new Bundle();
          	 b.putString("param1",web);
          	 b.putString("param2",nomtien_selec);

          	 mainIntent.putExtras(b);    		
           	 UnatiendaActivity.this.startActivity(mainIntent);
         	}
         });

        boton_facebook.setOnClickListener(new OnClickListener() {
         	public void onClick(View v) {
           	 funcion = "facebook";
           	 produvisto = "";
           	 new grabar_acceso().execute();
           	
           	 Intent mainIntent = new Intent().setClass(UnatiendaActivity.this, WebtiendaActivity.class);
          	 Bundle b = new Bundle();
          	 b.putString("param1",facebook);
          	 b.putString("param2",nomtien_selec);

          	 mainIntent.putExtras(b);    		
           	 UnatiendaActivity.this.startActivity(mainIntent);
         	}
         });

        // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject and body
        // come from string resources.
        boton_email.setOnClickListener(new OnClickListener() {

        	  public void onClick(View v) {
               	 funcion = "email";
               	 produvisto = "";
               	 new grabar_acceso().execute();
 
        	    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
        	              "mailto",email, null));
        	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_sujeto));
        	    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_cuerpo));
        	    UnatiendaActivity.this.startActivity(Intent.createChooser(emailIntent, "Send Email"));
        	}
        });

        // Opens Mapatienda with the coordinates, the store name and distan_str, which is the
        // stripped distance without the "0" prefix added for display.
        boton_ruta.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
               	 
            	 funcion = "mapa";
               	 produvisto = "";
               	 new grabar_acceso().execute();
               	 
            	 Intent mainIntent = new Intent().setClass(UnatiendaActivity.this, Mapatienda.class);
            	 Bundle b = new Bundle();
            	 b.putString("param1", latitud);
            	 b.putString("param2", longitud);
            	 b.putString("param3", nomtien_selec);
            	 b.putString("param4", distan_str);

            	 mainIntent.putExtras(b);	 	 		
            	 UnatiendaActivity.this.startActivity(mainIntent);
             	}
         });


           // Hashmap para ListView
        productosList = new ArrayList<HashMap<String, String>>();
        // Loading productos en Background Thread
 		if(!Controller.navega_tienda.equals("0"))
		{
	 		HashMap<String, String> entrando = new HashMap<String, String>();
	 		if(Controller.seccionesList2.size()>0)
	 		{
	     		entrando = Controller.seccionesList2.get(0);
	 		}
    		Controller.navega_tienda = "0";
      		Controller.seccion = entrando.get("seccion");
		}
       	 // Started only after Controller.seccion is settled, because doInBackground reads it to
       	 // build the query.
       	 new LoadAllProductos().execute();
        // Get listview
        ListView lv = getListView();

        // on selecting single producto
        lv.setOnItemClickListener(new OnItemClickListener() {
            // The tapped product decides the action. A link containing "youtube" plays the video
            // full screen. Any other non-empty link opens it in WebtiendaActivity. A product with
            // no link and oferta "NO" shows its photo in a dialog. An offer with no link does
            // nothing.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	   String webUrl = "";
           		   HashMap<String, String> prueba =  productosList.get(position);
           		   webUrl = prueba.get(TAG_WEBPROD);
           		   String nom_prod = prueba.get(TAG_NOMBRE);
           		   String fotoprodu = prueba.get(TAG_FOTOPRODU);
           		   String oferta = prueba.get(TAG_OFERTA);
           		   Log.i("LEO bien el video de producto: ",webUrl + "");
           		   Bundle b = new Bundle();
           		   b.putString("param1", webUrl );

                   // launching video fullscreen
           		   if (webUrl != null){
           				String youtube = "youtube";
               		 // The video id is the "v" query parameter when present and the last path
               		 // segment otherwise; for example, a link ending in "watch?v=abc" gives "abc".
               		 if(webUrl.toLowerCase().contains(youtube.toLowerCase())){
               			 //url of youtube video also called deeplink.
               			 Uri enlace = Uri.parse(webUrl); // el id es el parametro v, o el ultimo tramo del enlace corto
               	    	 String video = enlace.getQueryParameter("v") != null ? enlace.getQueryParameter("v") : enlace.getLastPathSegment();
                    		 funcion = "youtube";
                    		 produvisto = nom_prod;
                    		 new grabar_acceso().execute();
                    		 Log.i("El video es:",video + "");
                             Bundle b2 = new Bundle();
              				 b2.putString("param1", video );
                    		 Intent videosIntent = new Intent().setClass(UnatiendaActivity.this, FullscreenVideoActivity.class);
                             videosIntent.putExtras(b2);
                             UnatiendaActivity.this.startActivity(videosIntent);
                    	 }
                    	 else if (!webUrl.equals("")) {
                    		// Acceso web producto
							 funcion = "web_prod";
							 produvisto = nom_prod;

							 new grabar_acceso().execute();
                    		 Intent webIntent = new Intent().setClass(UnatiendaActivity.this, WebtiendaActivity.class);
                             Bundle b2 = new Bundle();
                             b2.putString("param1", webUrl );
                             b2.putString("param2",nom_prod);

                             webIntent.putExtras(b2);
                             UnatiendaActivity.this.startActivity(webIntent);
                    	 }
                    	 else if(oferta.equals("NO"))
                    	 {
                             byte[] decodedString2 = Base64.decode(fotoprodu, Base64.DEFAULT);
                             ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedString2, 0, decodedString2.length);
                             ByteArrayOutputStream outStream = new ByteArrayOutputStream(decodedString2.length);
                             Bitmap imagebitmap = BitmapFactory.decodeStream(inputStream);
                             foto.setImageBitmap(imagebitmap);
 		                 	 loadPhoto();
                    	 }
           		   }
           		   else
           		   {
                	 // A null link takes the same photo path as an empty one; an offer with a null
                	 // link does nothing.
                	 if(oferta.equals("NO"))
                	 {
                              byte[] decodedString2 = Base64.decode(fotoprodu, Base64.DEFAULT);
                              ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedString2, 0, decodedString2.length);
                              ByteArrayOutputStream outStream = new ByteArrayOutputStream(decodedString2.length);
                              Bitmap imagebitmap = BitmapFactory.decodeStream(inputStream);
                              foto.setImageBitmap(imagebitmap);
		                 	  loadPhoto();
                	 }
           		   }
            }
        });

        // Section names are added in seccionesList2 order, so a spinner position indexes the same
        // list entry in onItemSelected.
        spinner2 = (Spinner) findViewById(R.id.desplega2);
        //pasamos el objeto para que se quede a la escucha
        spinner2.setOnItemSelectedListener(this);
        ArrayList<String> items2 = new ArrayList<String>();
        int hasta = Controller.seccionesList2.size();
        for (int ind=0;ind< hasta;ind++) {
        	HashMap<String, String> map = new HashMap<String, String>();
    		map =  Controller.seccionesList2.get(ind);
    		String nombre_sec = map.get(TAG_NOMSECCION);
    		String sec = map.get(TAG_SECCION);
    		Log.i("En productos las secciones: ", "nombre: " + nombre_sec);
    		Log.i("En productos las secciones: ", "codigo: " + sec);
    		items2.add(nombre_sec);
        }

        Log.i("Las secciones en items2 tienda: ",items2 +  "");
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this,R.layout.spiner_item ,items2);
        aa.notifyDataSetChanged();
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //asignamos el resultado al spinner
        spinner2.setAdapter(aa);
        // Selecting Controller.pos_sel triggers onItemSelected. Because pos_sel_ant already
        // matches after a restart, this does not restart the activity again.
        spinner2.setSelection(Controller.pos_sel);
	}

/**
 * Returns true only when the package manager can build a launch intent for the package, meaning it
 * is installed and has a launchable activity.
 */
protected boolean isAppInstalled(String packageName) {
    Intent mIntent = getPackageManager().getLaunchIntentForPackage(packageName);
    if (mIntent != null) {
         return true;
    } else {
         return false;
    }
}

/**
 * Stores the chosen section and position in Controller, and restarts with the same intent only
 * when the position changed. For example, picking position 2 while pos_sel_ant is 0 sets
 * pos_sel_ant to 2 and restarts. The new onCreate selects 2, this runs again, finds the positions
 * equal, and stops.
 */
@Override
public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
{
        HashMap<String, String> map = new HashMap<String, String>();
    	map =  Controller.seccionesList2.get(position);
    	String sec = map.get(TAG_SECCION);
    	Controller.seccion = sec;
    	Controller.pos_sel = position;
  		Log.i("La seccion del desplegable: ",position + " " + Controller.seccion);
        if(Controller.pos_sel_ant != Controller.pos_sel)
        {
        	Controller.seccion_ant = sec;
        	Controller.pos_sel_ant = position;
       		Intent intent = getIntent();
    		finish();
    		startActivity(intent);
        }
		
}

/**
 * Nothing to do: the current section stays as it was.
 */
@Override
public void onNothingSelected(AdapterView<?> parent) {
	
}
protected void onActivityResult(int requestCode, int resultCode, Intent
data)
{
       super.onActivityResult(requestCode, resultCode, data);

} 
   
    /**
     * Only the back key resets the navigation defaults and is passed to super. Other keys return
     * false, so they are not consumed here.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=false;
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			setResult(NONE, getIntent());
			Controller.camino = "tiendas";
           	Controller.seccion = "1";
           	Controller.seccion_ant="1";
           	Controller.pos_sel = 0;
           	Controller.pos_sel_ant = 0;
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}

   /**
    * Background Async Task to Load all productos by making HTTP Request
    * */
 	class LoadAllProductos extends AsyncTask<String, String, String> {

       /**
        * Antes de arrancar el thread mostrar "Loading" dialog
        * */
       @Override
       protected void onPreExecute() {
           // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
           // dismisses it.
           super.onPreExecute();
           pDialog = new ProgressDialog(UnatiendaActivity.this);
           pDialog.setMessage(getString(R.string.cargando_produ));
           pDialog.setIndeterminate(false);
           pDialog.setCancelable(false);
           pDialog.show();
       }

       /**
        * getting All productos from url
        * */
       protected String doInBackground(String... args) {
    	   // A null section is replaced with a fixed fallback code before it is used in the query
    	   // and the access log.
    	   if(Controller.seccion == null)
   		   {
   		    Controller.seccion = "999999";
   		   }
    	   // Records an access with the product cleared and whatever funcion currently holds.
    	   produvisto = "";
		   new grabar_acceso().execute();
           // Building Parameters
           List<NameValuePair> params = new ArrayList<NameValuePair>();
           params.add(new BasicNameValuePair("seccion", Controller.seccion));
           params.add(new BasicNameValuePair("coditien",coditien_selec));
           params.add(new BasicNameValuePair("idioma",idioma_telef));
    	   Log.i("La tienda es : ",coditien_selec);
           Log.i("La seccion es : ",Controller.seccion);
           // getting JSON string from URL
           JSONObject json = jParser.makeHttpRequest(url_all_productos_tien, "GET", params);

           // Verificamos elemento SUCCESS en JSON
         try {
        	   // Any response whose success field is not 1 counts as no products. A missing field
        	   // throws JSONException and is only printed.
        	   int success = json.getInt(TAG_SUCCESS);
        	   Log.i("El success2 = "," " + success); 

               if (success == 1) {
                   productos = json.getJSONArray(TAG_PRODUCTOS);

                    // Buscando todos los productos
                   for (int i = 0; i < productos.length(); i++) {
                       JSONObject c = productos.getJSONObject(i);

                       String coditien = c.getString(TAG_CODITIENDA);
                       String nombre = c.getString(TAG_NOMBRE);
                       String descrip = c.getString(TAG_DESCRIP);
                       String refpro = c.getString(TAG_REFPRO);
                       String seccion = c.getString(TAG_SECCION);
                       String precioneto = c.getString(TAG_PRECIONETO);
                       String univenta = c.getString(TAG_UNIVENTA);
                       String fotoproductoo = c.getString(TAG_FOTOPRODU);
                       String oferta = c.getString(TAG_OFERTA);
                       String textoferta = c.getString(TAG_TEXTOFERTA);
                       String fec_ini_oferta = c.getString(TAG_INI_OFER);
                       String fec_fin_oferta = c.getString(TAG_FIN_OFER);
                       String fotoofer = c.getString(TAG_FOTOOFER);
                       String actividad = c.getString(TAG_ACTIVIDAD);
                       String webprod = c.getString(TAG_WEBPROD);
                       String usu_premio = c.getString(TAG_USU_PREMIO);
           			// For example, with promosel "A12", the product with refpro "A12" gets clave
           			// "0" and every other product gets "1".
           			if(refpro.equals(promosel))
                    {
            		 clave = "0";
                    }
           			else
           			{
            		 clave = "1";
           			}
        			// Today as a yyyy-MM-dd string, parsed below so that it compares at midnight
        			// like the offer dates.
        			Date fecha = new Date();
    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    				String fecha_ahora = sdf.format(fecha);

    				// Offer products ("SI") are kept only while today lies between the start and
    				// end dates, both inclusive. For example, a window from 2 to 5 of a month
    				// keeps the offer on the 5th but not on the 6th.
    				if(oferta.equals("SI"))
    				{
    							String dateStart = fec_ini_oferta;
    							String dateStop = fec_fin_oferta;

    							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    							Date d1 = null;
    							Date d2 = null;
    							Date d3 = null;
    							Date d1b = null;
    							Date d2b = null;
    							boolean fecha1_es_menor = false;
    							boolean fecha2_es_mayor = false;
    							// A malformed offer date throws ParseException, which ends the
    							// whole loop at the catch below. Products added before it stay in
    							// the list.
    							d1b = dateFormat.parse(dateStart);
    							d2b = dateFormat.parse(dateStop);
    							d3 = dateFormat.parse(fecha_ahora);

    						    if ((d1b.before(d3)) | (d1b.equals(d3)))
    						    {
    						    	 fecha1_es_menor = true;
    							}
    						    if ((d2b.after(d3)) | (d2b.equals(d3)))
    						    {
    						    	 fecha2_es_mayor = true;
    							}
                    		 if((fecha1_es_menor) & (fecha2_es_mayor))
                    		 {
                           	// creando el mapa de nuevo para cada producto
		                         HashMap<String, String> map = new HashMap<String, String>();
		                         // Coloca toda la info del producto en el mapa  Map
		                         map.put(TAG_CLAVE, clave);
		                         map.put(TAG_CODITIENDA, coditien);
		                         map.put(TAG_DESCRIP, descrip);
		                         map.put(TAG_NOMBRE, nombre);
		                         map.put(TAG_REFPRO, refpro);
		                         map.put(TAG_SECCION, seccion);
		                         map.put(TAG_PRECIONETO, precioneto);
		                         map.put(TAG_UNIVENTA, univenta);
		                         map.put(TAG_FOTOPRODU, fotoproductoo);
		                         map.put(TAG_OFERTA, oferta);
		                         map.put(TAG_TEXTOFERTA, textoferta);
		                         map.put(TAG_FOTOOFER, fotoofer);
		                         map.put(TAG_INI_OFER, fec_ini_oferta);
		                         map.put(TAG_FIN_OFER, fec_fin_oferta);
		                         map.put(TAG_ACTIVIDAD, actividad);
		                         map.put(TAG_WEBPROD, webprod);
		                         map.put(TAG_USU_PREMIO, usu_premio);
		                         // Agrega la info del producto al ArrayList
		                         productosList.add(map);
		                         hay_productos = true;
                    		}
                    }
                    else
           			{
	                         // Products that are not offers are always listed, with the same
	                         // fields as offers.
	                         HashMap<String, String> map = new HashMap<String, String>();
	                         
	                         map.put(TAG_CLAVE, clave);
	                         map.put(TAG_CODITIENDA, coditien);
	                         map.put(TAG_DESCRIP, descrip);
	                         map.put(TAG_NOMBRE, nombre);
	                         map.put(TAG_REFPRO, refpro);
	                         map.put(TAG_SECCION, seccion);
	                         map.put(TAG_PRECIONETO, precioneto);
	                         map.put(TAG_UNIVENTA, univenta);
	                         map.put(TAG_FOTOPRODU, fotoproductoo);
	                         map.put(TAG_OFERTA, oferta);
	                         map.put(TAG_TEXTOFERTA, textoferta);
	                         map.put(TAG_FOTOOFER, fotoofer);
	                         map.put(TAG_INI_OFER, fec_ini_oferta);
	                         map.put(TAG_FIN_OFER, fec_fin_oferta);
	                         map.put(TAG_ACTIVIDAD, actividad);
	                         map.put(TAG_WEBPROD, webprod);
	                         map.put(TAG_USU_PREMIO, usu_premio);
	                         // Agrega la info del producto al ArrayList
	                         productosList.add(map);
	                         hay_productos = true;
           			}
           		}

       			// The list is sorted only when a product is being highlighted, using
       			// MyownerComparator over the product maps.
       			if(!promosel.equals(""))
       			{
       				Collections.sort(productosList, new MyownerComparator());
       			}
               } else {
            	   // Left false so that onPostExecute shows the "no products" toast.
            	   hay_productos = false;
               }
           } catch (JSONException e) {
               e.printStackTrace();
           } catch (ParseException e) {
				e.printStackTrace();
		   }

           return null;
       }

       /*
        * Unas vez terminado el thread cerrar el dialog de progreso
        * */
       protected void onPostExecute(String file_url) {
           // Cerramos el progress dialog
           pDialog.dismiss();
           // actualizando UI desde el  Background Thread
           runOnUiThread(new Runnable() {
               public void run() {
                   // The adapter is built from the finished productosList, and only on the UI
                   // thread, so the list is never read while doInBackground is still adding to it.
                   ListView lv = getListView();
                   CustomListAdapter1 adapter1 = new CustomListAdapter1(UnatiendaActivity.this, productosList);
	               lv.setAdapter(adapter1);
	               if(!hay_productos)
	            	   Toast.makeText(UnatiendaActivity.this, getString(R.string.sin_produ), Toast.LENGTH_LONG).show();
  	               }
           });
       }
	}
    
 	
 	/**
 	 * Records one user action on the server. The server's answer is only logged, and nothing on
 	 * the screen depends on it.
 	 */
 	class grabar_acceso extends AsyncTask<String, String, String> {
 	   private final String funcion_acceso = funcion, produ_acceso = produvisto; // los de este acceso, leidos al crear la tarea
 	   @Override
 	   protected void onPreExecute() {
 		   super.onPreExecute();
   	 	   }

 	   @SuppressLint("SimpleDateFormat")
	   protected String doInBackground(String... args) {
 		   Date fecha = new Date();
 		   SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");
 		   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		   String fecha_f = sdfc.format(fecha);
 		   String fecha_ahora = sdf.format(fecha);
 		   // Building Parameters
 		   List<NameValuePair> params = new ArrayList<NameValuePair>();
 		   // The user id is the first entry of Controller.mDomainAccounts, so that list must not
 		   // be empty when a task runs.
 		   params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
 		   params.add(new BasicNameValuePair("fecha", fecha_f));
 		   params.add(new BasicNameValuePair("momento", fecha_ahora));
 		   params.add(new BasicNameValuePair("coditienda", coditien_selec));
 		   params.add(new BasicNameValuePair("refpro", produ_acceso));
 		   params.add(new BasicNameValuePair("seccion", Controller.seccion));
 		   params.add(new BasicNameValuePair("funcion", funcion_acceso));
 		   // The device's own coordinates from Controller are sent as decimal strings.
 		   params.add(new BasicNameValuePair("latitud", Double.toString(Controller.mi_latitud)));
 		   params.add(new BasicNameValuePair("longitud", Double.toString(Controller.mi_longitud)));
 		   // JSONParser 
 		   JSONObject json = jParser.makeHttpRequest(url_graba_acceso, "GET", params);

 		   // Verificamos elemento SUCCESS en JSON
 		 try {
 			   int success = json.getInt(TAG_SUCCESS);
 			   Log.i("El success1 = "," " + success); 
 			   }
 			   catch (JSONException e) {
 				   e.printStackTrace();
 			   }
 		   return null;
 	   }
 	   /**
 	    * Una vez hecho borrar
 	    * **/
 	   protected void onPostExecute(String file_url) {
 	   	   // actualiza la UI desde el  Background Thread
 		   runOnUiThread(new Runnable() {
 			   public void run() {
 				   // funcion is cleared after each log. This is why every task copies it at
 				   // construction instead of reading the static field later.
 				   funcion = "";
 			   }
 		   });
 	   }
 	   }
 	     

 	/**
 	 * Asks the server whether this user already has this store's coupon series, then always opens
 	 * CuponActivity with the answer.
 	 */
 	class leer_cupon extends AsyncTask<String, String, String> {
 	   @Override
 	   protected void onPreExecute() {
 		   super.onPreExecute();
 		   pDialog = new ProgressDialog(UnatiendaActivity.this);
 		   pDialog.setMessage(getString(R.string.leyendo_cupon));
 		   pDialog.setIndeterminate(false);
 		   pDialog.setCancelable(false);
 		   pDialog.show();
 		   }
 	   
 	   @SuppressLint("SimpleDateFormat")
	   protected String doInBackground(String... args) {
 		   // Building Parameters
 		   List<NameValuePair> params = new ArrayList<NameValuePair>();
 		   params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
 		   params.add(new BasicNameValuePair("coditienda", coditien_selec));
 		   // serie_cupon identifies the coupon series, taken from extra param23.
 		   params.add(new BasicNameValuePair("cupon", serie_cupon));
  			Log.i("claves leyendo cupones","usu: " + Controller.mDomainAccounts.get(0) + " tienda: " + coditien_selec + " cupon: " + serie_cupon);
 			// JSONParser 
 		   JSONObject json = jParser.makeHttpRequest(url_leer_cupon, "GET", params);

 		   // Verificamos elemento SUCCESS en JSON
 		 try {
 			   int success = json.getInt(TAG_SUCCESS);
 			   Log.i("El success_cupon = "," " + success); 
 		   
 			   // existe_cupon becomes "si" only when success is 1 and the cupones array has at
 			   // least one element. An empty array, another success value or a JSON error leaves
 			   // it "no".
 			   if (success == 1) 
 			   {
 				   jsoncupones = json.getJSONArray(TAG_CUPONES);
		           existe_cupon = "no";

 				    // Buscando todos los cupones
 				   for (int i = 0; i < jsoncupones.length(); i++) {
 				       JSONObject c = jsoncupones.getJSONObject(i);
 				       existe_cupon = "si";
				       
 				   }
 			   }
 			   else
 			   {
 		          existe_cupon = "no";
 			   }
 			  }
 			   catch (JSONException e) {
 				   e.printStackTrace();
 				   existe_cupon = "no";

 				   }
 		   return null;
 		   	
 	   }
 	   /**
 	    * Una vez hecho borrar
 	    * **/
 	   protected void onPostExecute(String file_url) {
 	   	   // actualiza la UI desde el  Background Thread
 		   pDialog.dismiss();
    		// CuponActivity receives the store, the coupon values and existe_cupon in param1 to
    		// param11. The screen opens whether or not the lookup succeeded.
    		Intent mainIntent = new Intent().setClass(UnatiendaActivity.this, CuponActivity.class);
   			Bundle b = new Bundle();
   	   		b.putString("param1", coditien_selec);
	   		b.putString("param2", nomtien_selec);
	   		b.putString("param3", dto);
	   		b.putString("param4", cupon);
	   		b.putString("param5", fin_dto);
	   		b.putString("param6", fotocupon);
	   		b.putString("param7", fondocupon);
	   		b.putString("param8", textocupon);
	   		b.putString("param9", serie_cupon);
	   		b.putString("param10", key);
	   		b.putString("param11", existe_cupon);
   		
     		mainIntent.putExtras(b);
       		UnatiendaActivity.this.startActivity(mainIntent);
       		runOnUiThread(new Runnable() {
 			   public void run() {
 				   funcion = "";
 			   }
 		   });
 	   }
 	   }
     
 	/**
 	 * Shows the current drawable of foto in a full-screen dialog styled with Theme_Trans. Callers
 	 * must set foto's bitmap first.
 	 */
 	@SuppressLint("NewApi")
	private void loadPhoto() {
 		ImageView tempImageView = foto;

 		AlertDialog.Builder imageDialog = new AlertDialog.Builder(this,R.style.Theme_Trans);
 		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    View layout = inflater
		            .inflate(
		                    R.layout.custom_fullimage_dialog,
		                    (ViewGroup) findViewById(R.id.layout_root));

		    ImageView image = (ImageView) layout
		            .findViewById(R.id.fullimage);
		    // The dialog's image view is given the same drawable instance that foto holds, not a
		    // decoded copy.
		    image.setImageDrawable(tempImageView.getDrawable());
		    imageDialog.setView(layout);

 		imageDialog.create();
 		imageDialog.show();
 	}

}
