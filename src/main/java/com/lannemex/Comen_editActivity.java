/*
 * Shows one shop's details from the launching intent's extras and lets a registered user rate the
 * shop from 1 to 5 and post a titled comment. Sending runs a chain of AsyncTasks: leer_usuario
 * fetches the user's record; if that succeeds, grabar_comentario saves the comment and also starts
 * an access log. If the save succeeds, enviar_email_usuario mails a confirmation and closes the
 * shared progress dialog. Each contact button (call, web, facebook, email, route) sets the static
 * funcion and starts grabar_acceso to log that use. Unregistered users get a locked form and a
 * register button, and onActivityResult unlocks the form once Controller.usuario_registrado turns
 * true.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most shop data lives in static fields, so it survives this instance and is read by every inner
 * task without being passed in.
 */
public class Comen_editActivity extends Activity {

	/**
	 * Set to the running instance in onCreate; being static, it keeps pointing at the last created
	 * instance until another one replaces it.
	 */
	public static Activity actividad_act;
	
	protected TextView cabecera, direcciona, poblaciona, weba, emaila, telefonoa, distanciaa, uni_distancia;
	protected TextView num_comentarios, parentesis, comentarios, tex_registrar, tex_titulo, tex_comentario, tex_valoracion, provinciaa;
    protected TextView tex_opinar, tex_enviar, tex_confirmado;
	
	private RelativeLayout relative_lista, grupoedicoment;

	// Progress Dialog
    private ProgressDialog pDialog;
    /**
     * One parser shared by the three network tasks of this instance; each task calls
     * makeHttpRequest with GET and reads the "success" key of the reply.
     */
    JSONParser jParser = new JSONParser();
    private String url_lee_usuarios = "https://www.shopdata.example/bbdd_app/lee_usuarios.php";
    private static String url_graba_comentario = "https://www.shopdata.example/bbdd_app/reg_comentario.php";
    private static String url_graba_acceso = "https://www.shopdata.example/bbdd_app/reg_accesos_new.php";
	
    private static String titulo_in = "";
    private static String comentario_in = "";  
    private boolean hay_productos = false;
    private boolean opinando = false;
    
    private static final String TAG_SUCCESS = "success";    
    private static final String TAG_USUARIOS = "usuarios";
    private static final String TAG_ALIAS = "alias";
    private static final String TAG_CPOSTAL = "cpostal";
    private static final String TAG_TELEFONO = "telefono";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_CANTI_COMEN = "canti_comen";
    private static final String TAG_FOTO = "foto";
    private static final String TAG_NOTIFI = "notifi";
    
    /**
     * Filled from extras param1 to param15 in onCreate. When the intent has no extras, these keep
     * whatever an earlier instance stored.
     */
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
	/**
	 * Label of the access to log. Set just before a grabar_acceso is created, copied by that task
	 * at construction, and cleared again by its onPostExecute.
	 */
	private static String funcion = "";
	private static String promosel = "";
	private static String clave = "";
	private static String valor_str = "";
	private static String comenta = "";
	
	/**
	 * Rating picked with poi_1 to poi_5, from "1" to "5"; the initial "0" means no rating has been
	 * chosen yet.
	 */
	private String valor_in = "0";
	/**
	 * Text snapshots taken when send is pressed, so the background task reads plain strings
	 * instead of touching the EditText views off the UI thread.
	 */
	private String edit_titulo_in = "";
	private String edit_comentario_in = "";
	
	private static final int OK_RESULT_CODE = 1;
	private static final int NONE = -1;
	
	/**
	 * Filled by leer_usuario from the user record; alias_out and email_out feed the confirmation
	 * mail.
	 */
	JSONArray jsonusuarios = null;
	private String alias_out = "";
	private String cpostal_out = "";
	private String telefono_out = "";
	private String email_out = "";
	private String num_comen_out = "";
	private String foto_out = "";
	private String notifi_out = "";
	/**
	 * Written in doInBackground and read in onPostExecute to pick the next step of the send chain.
	 */
	private boolean leido_ok = false;
	private boolean grabado_ok = false;
	
	private ImageView foto_fondo, poi_1, poi_2, poi_3, poi_4, poi_5, poi_1b, poi_2b, poi_3b, poi_4b, poi_5b;
	private ImageView boton_retro, boton_registrar, boton_enviar, confirmado, media_0, media_05, media_1, media_15, media_2, media_25, media_3, media_35, media_4, media_45, media_5;
	private Button boton_llamar, boton_web, boton_facebook, boton_email, boton_ruta;
    private ImageView boton_valorar, flecha_derecha;
	private EditText edit_titulo, edit_comentario;
	
	/**
	 * Request code for UsuarioActivity, matched in onActivityResult.
	 */
	private static final int REG_USUARIO = 1;
	
	@SuppressLint({ "ResourceAsColor", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		setContentView(R.layout.activity_comen_edit);
		
		// Published before any shop data is read, so it is set even if parsing below throws.
		actividad_act = this;
		Log.i("entrando en comen_edit", "");
		
		cabecera = (TextView) findViewById(R.id.cabecera_apli4);
		
		// One typeface loaded from assets and applied to every label and both edit fields below.
		Typeface font2 = Typeface.createFromAsset(getAssets(),"Lato-Regular.ttf");
		cabecera.setTypeface(font2);
		
		tex_registrar = (TextView) findViewById(R.id.tex_registrar);
		
        tex_enviar = (TextView) findViewById(R.id.tex_enviar);
        tex_confirmado = (TextView) findViewById(R.id.tex_confirmado);
		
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
        
		poi_1 = (ImageView) findViewById(R.id.poi_1);
        poi_2 = (ImageView) findViewById(R.id.poi_2);
        poi_3 = (ImageView) findViewById(R.id.poi_3);
        poi_4 = (ImageView) findViewById(R.id.poi_4);
        poi_5 = (ImageView) findViewById(R.id.poi_5);
        
		poi_1b = (ImageView) findViewById(R.id.poi_1b);
        poi_2b = (ImageView) findViewById(R.id.poi_2b);
        poi_3b = (ImageView) findViewById(R.id.poi_3b);
        poi_4b = (ImageView) findViewById(R.id.poi_4b);
        poi_5b = (ImageView) findViewById(R.id.poi_5b);
        
        boton_enviar = (ImageView) findViewById(R.id.boton_enviar);
        confirmado = (ImageView) findViewById(R.id.confirmacion);
        boton_registrar = (ImageView) findViewById(R.id.boton_registrar);
        flecha_derecha = (ImageView) findViewById(R.id.flecha_derecha);
        
        grupoedicoment = (RelativeLayout) findViewById(R.id.grupoedicoment);
        relative_lista = (RelativeLayout) findViewById(R.id.relative_lista);
        
        edit_titulo = (EditText) findViewById(R.id.edit_titulo);
        edit_comentario = (EditText) findViewById(R.id.edit_comentario);
        
        tex_valoracion.setTypeface(font2);
        tex_titulo.setTypeface(font2);
        tex_comentario.setTypeface(font2);
        num_comentarios.setTypeface(font2);
        parentesis.setTypeface(font2);
        comentarios.setTypeface(font2);
        poblaciona.setTypeface(font2);
        provinciaa.setTypeface(font2);
        direcciona.setTypeface(font2);
        distanciaa.setTypeface(font2);
        uni_distancia.setTypeface(font2);
        edit_titulo.setTypeface(font2);
        edit_comentario.setTypeface(font2);
        tex_confirmado.setTypeface(font2);
        tex_enviar.setTypeface(font2);
        tex_registrar.setTypeface(font2);
        
		
		foto_fondo = (ImageView) findViewById(R.id.foto_fondo);
		
		Intent i2 = getIntent();
	    Bundle b = i2.getExtras();
	
	    // Without extras, the header, distance and rating stay as in the layout, but the picture
	    // decode and the button hiding below still run on the old static values.
	    if(b!=null){
	    	coditien_selec = b.getString("param1");
	    	nomtien_selec = b.getString("param2");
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
	    	
	    	// Strips leading zeros so "003,5" becomes "3,5"; a value such as "0,7" becomes ",7",
	    	// which the next check turns back into "0,7".
	    	distan_str = distancia.replaceFirst("^0*", "");
	    	cabecera.setText(nomtien_selec);

	    	String distan_str2;
	    	if (distan_str.charAt(0)==',') {
	    		distan_str2 = "0" + distan_str;
        		} else {
        		distan_str2 = distan_str;
        		}
	    	distanciaa.setText(distan_str2);
	    	poblaciona.setText(poblacion);
	    	provinciaa.setText(provincia);
	    	direcciona.setText(direccion);
	    	
	    	// A count of "0" means nobody has commented yet, so the count labels and the average
	    	// image give way to an invitation to be first.
	    	if (comenta.equals("0")) //LE DECIMOS QUE ES EL PRIMERO EN OPINAR
	    	{
	    	parentesis.setVisibility(View.GONE);
	    	comentarios.setVisibility(View.GONE);
	    	num_comentarios.setText(getString(R.string.se_el_primero));
	    	media_0.setVisibility(View.GONE);
	    	
	    	}
	    	else
	    	{ //le informamos del num de comentarios
	    		 num_comentarios.setText(comenta);
	    		 media_0.setVisibility(View.VISIBLE);
	    	}

	    	//ponemos la valoracion correspondiente
			int valor;
			// The rating arrives as an integer in steps of five from 0 to 50; for example 35
			// selects poi_valor3_5. A value off those steps leaves the layout's image in place,
			// and a non-integer string makes parseInt throw.
			valor = Integer.parseInt(valor_str);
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
	    
	    // The Base64 text is decoded to raw bytes and handed to BitmapFactory; if the bytes are
	    // not an image, decodeStream returns null and the background stays empty.
	    byte[] gzipBuff = Base64.decode(fototienda, Base64.DEFAULT);
		ByteArrayInputStream memstream = new ByteArrayInputStream(gzipBuff, 0, gzipBuff.length);	
        ByteArrayOutputStream mem = new ByteArrayOutputStream(gzipBuff.length);
        Bitmap imagebitmap = BitmapFactory.decodeStream(memstream);
        foto_fondo.setImageBitmap(imagebitmap);
	    
	    //Las web que no tienen algun dato se oculta su boton tambien.
		if (web.equals("")) {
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
			// On devices without telephony, the call button turns into a disabled 80 by 35 label
			// that shows the number, placed by the route button and aligned with the distance.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						RelativeLayout.LayoutParams fourthLayoutParams = new RelativeLayout.LayoutParams(80, 35);
			  			fourthLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.ruta);
			  			fourthLayoutParams.addRule(RelativeLayout.BELOW, R.id.ruta);
			  			fourthLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.distan2);
			  			fourthLayoutParams.setMargins(0, 10, 0, 0);		  	
			  			boton_llamar.setLayoutParams(fourthLayoutParams);
			  			boton_llamar.setBackgroundResource(R.drawable.boton_blanco);
			  			boton_llamar.setText(telefono);
			  			boton_llamar.setEnabled(false);
			} 
		}
		
		// A blank space keeps the address row in the layout while the route button, which needs an
		// address, is hidden.
		if (direccion.equals("")) {
			direcciona.setText(" ");
			boton_ruta.setVisibility(View.GONE);
		}
		
		// Unregistered users cannot type, rate or send; a warning dialog explains why, and the
		// register button takes the place of the send button.
		if (Controller.usuario_registrado == false){
			
			edit_titulo.setEnabled(false);
		   	edit_titulo.setFocusable(false);
		   	edit_titulo.setClickable(false); 	
		   	edit_titulo.setFocusableInTouchMode(false); 	
		   	edit_comentario.setEnabled(false);
		   	edit_comentario.setFocusable(false); 	
		   	edit_comentario.setFocusableInTouchMode(false); 	
		   	edit_comentario.setClickable(false); 	
		   	
		   	poi_1.setEnabled(false);
	   		poi_2.setEnabled(false);
	   		poi_3.setEnabled(false);
	   		poi_4.setEnabled(false);
	   		poi_5.setEnabled(false);
	   		boton_enviar.setEnabled(false);
	   		
	   		AlertDialog alertDialog = new AlertDialog.Builder(
					this).create(); 
			   		alertDialog.setTitle(getString(R.string.alerta));
        	        alertDialog.setMessage(getString(R.string.necesario_regis));
					alertDialog.setIcon(R.drawable.falta3);
					alertDialog.show();
	   		
	   		boton_registrar.setVisibility(View.VISIBLE);
	   		tex_registrar.setVisibility(View.VISIBLE);
	   		boton_enviar.setVisibility(View.INVISIBLE);
	   		tex_enviar.setVisibility(View.INVISIBLE);
		}
		
		// Focus and the soft keyboard go to the title field; SHOW_IMPLICIT is only a request, so
		// the keyboard may not show, for example when the field is disabled above.
		edit_titulo.requestFocus();
		//f. teclado
	   	InputMethodManager imm = (InputMethodManager)getSystemService(
	   		      Context.INPUT_METHOD_SERVICE);
	   	imm.showSoftInput(edit_titulo, InputMethodManager.SHOW_IMPLICIT);
		
		boton_retro.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {		
				// Returns RESULT_OK with the original intent and resets Controller's navigation
				// state to the shop list before closing.
				setResult(Activity.RESULT_OK, getIntent());
				Controller.camino = "tiendas";
		        Controller.seccion = "1";
		        Controller.seccion_ant = "1";
		        Controller.pos_sel = 0;
		        Controller.pos_sel_ant = 0;
		        finish();
			}
		});
		
		boton_llamar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The access is logged before the dialer opens; ACTION_DIAL only fills in the
				// number, and the catch keeps the screen alive if no app can handle it.
				funcion = "llamada";
				
				//*INFO ESTADISTICA
				
				new grabar_acceso().execute();
				
				try {
					startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+ telefono)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		boton_web.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				funcion = "web";
				//*INFO ESTADISTICA
				new grabar_acceso().execute();
				
				// WebtiendaActivity gets the address in param1 and the shop name in param2; the
				// facebook button reuses it with the facebook address.
				Intent mainIntent = new Intent().setClass(Comen_editActivity.this, WebtiendaActivity.class);
				
				Bundle b = new Bundle();
		    	b.putString("param1", web);
		    	b.putString("param2", nomtien_selec);		    	
		    	mainIntent.putExtras(b);		    	
				startActivity(mainIntent);	
			}
		});
		
		boton_facebook.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				funcion = "facebook";
				//*INFO ESTADISTICA
				new grabar_acceso().execute();
				
				Intent mainIntent = new Intent().setClass(Comen_editActivity.this, WebtiendaActivity.class);
				
				Bundle b = new Bundle();
		    	b.putString("param1", facebook );
		    	b.putString("param2", nomtien_selec);		    	
		    	mainIntent.putExtras(b);		    	
				startActivity(mainIntent);	
			}
		});
		
		boton_email.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				funcion = "email";	
				//*INFO ESTADISTICA
				new grabar_acceso().execute();
				
				// A mailto URI addressed to the shop, with subject and body from string resources,
				// shown through a chooser so the user picks the mail app.
				final Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
				     "mailto", email, null));
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(R.string.email_sujeto));

				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_cuerpo));
				startActivity(Intent.createChooser(intent, "Send Email"));
			}
		});
		
		boton_ruta.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				funcion = "mapa";	
				//*INFO ESTADISTICA
				new grabar_acceso().execute();
								
				// Mapatienda gets latitude, longitude, name and distan_str, the distance without
				// leading zeros but without the "0" that the label may add.
				Intent mainIntent = new Intent().setClass(Comen_editActivity.this, Mapatienda.class);
				
				Bundle b = new Bundle();
		    	b.putString("param1", latitud);
		    	b.putString("param2", longitud);
		    	b.putString("param3", nomtien_selec);
		    	//con la distancia
		    	b.putString("param4", distan_str);		    	
		    	mainIntent.putExtras(b);		    	
				startActivity(mainIntent);	
			}
		});
		
		boton_registrar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				Intent mainIntent = new Intent().setClass(Comen_editActivity.this, UsuarioActivity.class);

		       	// The result comes back in onActivityResult under REG_USUARIO.
		       	startActivityForResult(mainIntent, REG_USUARIO);
			}
		});
		
		boton_valorar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});
	
		boton_enviar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Captured here on the UI thread because grabar_comentario later reads these
				// fields in the background.
				edit_titulo_in = edit_titulo.getText().toString();
	            edit_comentario_in = edit_comentario.getText().toString();            
	            // Sending needs a non-empty title and comment and a rating; valor_in still holding
	            // the initial "0" literal means no star was tapped.
	            if (!edit_titulo_in.equals("") && !edit_comentario_in.equals("") && valor_in != "0" ) {
	            	// Starts the chain read user, then save comment, then send mail; each step
	            	// starts the next from its onPostExecute.
	            	new leer_usuario().execute();
		        } else {
	            	AlertDialog alertDialog = new AlertDialog.Builder(
							Comen_editActivity.this).create(); 
					   		alertDialog.setTitle(getString(R.string.alerta));
					   		
					   		alertDialog.setMessage(getString(R.string.necesario_datos));
							alertDialog.setIcon(R.drawable.falta3);
							alertDialog.show();
		        }
			}
		});
		
		
		poi_1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Each poi_N sets valor_in to N and shows the first N filled markers, hiding the
				// rest; tapping poi_3 after poi_5 leaves three shown.
				valor_in = "1";
				
				poi_1b.setVisibility(View.VISIBLE);
				poi_2b.setVisibility(View.INVISIBLE);
				poi_3b.setVisibility(View.INVISIBLE);
				poi_4b.setVisibility(View.INVISIBLE);
				poi_5b.setVisibility(View.INVISIBLE);
		    }
		});
		
		poi_2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				valor_in = "2";

				poi_1b.setVisibility(View.VISIBLE);
				poi_2b.setVisibility(View.VISIBLE);
				poi_3b.setVisibility(View.INVISIBLE);
				poi_4b.setVisibility(View.INVISIBLE);
				poi_5b.setVisibility(View.INVISIBLE);
		    }
		});
		poi_3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				valor_in = "3";
				
				poi_1b.setVisibility(View.VISIBLE);
				poi_2b.setVisibility(View.VISIBLE);
				poi_3b.setVisibility(View.VISIBLE);
				poi_4b.setVisibility(View.INVISIBLE);
				poi_5b.setVisibility(View.INVISIBLE);
		    }
		});
		poi_4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				valor_in = "4";
				
				poi_1b.setVisibility(View.VISIBLE);
				poi_2b.setVisibility(View.VISIBLE);
				poi_3b.setVisibility(View.VISIBLE);
				poi_4b.setVisibility(View.VISIBLE);
				poi_5b.setVisibility(View.INVISIBLE);
		    }
		});
		
		poi_5.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				valor_in = "5";
				
				poi_1b.setVisibility(View.VISIBLE);
				poi_2b.setVisibility(View.VISIBLE);
				poi_3b.setVisibility(View.VISIBLE);
				poi_4b.setVisibility(View.VISIBLE);
				poi_5b.setVisibility(View.VISIBLE);
		    }
		});
	}

	/**
	 * First step of sending: checks the user exists on the server and collects the alias and
	 * e-mail that the confirmation mail needs.
	 */
	class leer_usuario extends AsyncTask<String, String, String> {

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // The dialog is shared with the later tasks and stays open through the chain until a
	        // failure here, a failed save, or the end of the mail task dismisses it.
	        pDialog = new ProgressDialog(Comen_editActivity.this);
	        pDialog.setMessage(getString(R.string.enviando_comen));
	        pDialog.setIndeterminate(false);
	        pDialog.setCancelable(false);
	        pDialog.show();
	    }
	    
	    @SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {
	    	// Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();        
            //param1 = usuarioid
            params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
            
            //Consultamos los datos de usuario
            JSONObject json = jParser.makeHttpRequest(url_lee_usuarios, "GET", params);
 
            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);
                Log.i("El success1 = ", " " + success);
                // Only success 1 counts as found; any other value, or a reply without the key,
                // leaves leido_ok false and stops the chain.
                if (success == 1) {
                	leido_ok = true;
                	
                	// usuarios encontrados
                	jsonusuarios = json.getJSONArray(TAG_USUARIOS); 
                	    // looping through all users
                	    for (int i1 = 0; i1 < jsonusuarios.length(); i1++) {
                	        JSONObject c = jsonusuarios.getJSONObject(i1);
                	        
                	     // Storing each json item in variable
                	        alias_out = c.getString(TAG_ALIAS);                
                	        email_out = c.getString(TAG_EMAIL);
                	        telefono_out = c.getString(TAG_TELEFONO);
                	        cpostal_out = c.getString(TAG_CPOSTAL); 
                	        num_comen_out = c.getString(TAG_CANTI_COMEN);
                	        foto_out = c.getString(TAG_FOTO);
                	        notifi_out = c.getString(TAG_NOTIFI);
                	           }
                		
                } else {
                	// On a miss, notifi_out defaults to "SI", as the inline note says.
                	leido_ok = false;
                	//Set notifi manualmente como SI por si no se encuentra en BBDD
                	notifi_out = "SI"; 
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
                leido_ok = false;
            }
            
            return null;
	    }

	    /**
	     * After completing background task save the comment if the user was read
	     * **/
	    protected void onPostExecute(String file_url) {
	        // onPostExecute already runs on the UI thread, so this Runnable runs at once.
	        runOnUiThread(new Runnable() {
	            public void run() {
		        if (leido_ok) {            	
                	// The progress dialog stays open here because the next task keeps using it.
                	new grabar_comentario().execute();
		       	} else {
		       		// No later task will close the dialog on this path, so it is dismissed here
		       		// before the error toast.
		       		pDialog.dismiss();
		       		Toast.makeText(Comen_editActivity.this, getString(R.string.comen_incorrecto), Toast.LENGTH_LONG).show();
		       	}
	            	}
		        });
            }     
	}
	
	
	/**
	 * Saves the comment on the server and, on success, locks the form and starts the confirmation
	 * mail.
	 */
	class grabar_comentario extends AsyncTask<String, String, String> {

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    	//*INFO ESTADISTICA
	    	funcion = "grabar coment";	    	
	    	new grabar_acceso().execute();
	    }
	    
	    @SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {
	    	
	    	// Reset first so a reused flag from an earlier attempt can't report success.
	    	grabado_ok = false;
            
            Date fecha = new Date();
            // Both strings come from the same Date: fecha holds only the day, while momento adds
            // the time in 24-hour form.
            SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //HH = formato 24h hh = am pm
            String fecha_f = sdfc.format(fecha);
            String fecha_ahora = sdf.format(fecha); 
  	    	
	    	 // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();        
          //param1 = usuarioid
            params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
			//param2 = fecha 
	        params.add(new BasicNameValuePair("fecha", fecha_f));
	        //param3 = momento
	        params.add(new BasicNameValuePair("momento", fecha_ahora));
	        //param4 = coditienda
	        params.add(new BasicNameValuePair("coditienda", coditien_selec));
	        //param5 = titulo
	        params.add(new BasicNameValuePair("titulo", '"' + edit_titulo_in + '"'));
	        //param6 = valor
	        params.add(new BasicNameValuePair("valor", valor_in));
	        //param7 = opinion
	        params.add(new BasicNameValuePair("opinion", edit_comentario_in));
	        
	        // saving the comment
            JSONObject json = jParser.makeHttpRequest(url_graba_comentario, "GET", params);
 
            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);
                Log.i("El success1 = ", " " + success);
                // Only success 1 marks the comment saved; any other value leaves grabado_ok false
                // from the reset above.
                if (success == 1) {
                	grabado_ok = true;
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
                grabado_ok = false;
            }
            
            return null;
	    }

	    /**
	     * After completing background task lock the form and send the e-mail,
	     * or dismiss the progress dialog on failure
	     * **/
	    protected void onPostExecute(String file_url) {
	        runOnUiThread(new Runnable() {
		            public void run() {
		            	
		            	if (grabado_ok){            	
		            		
		            		// Swaps the send button for the confirmation mark, and removing the
		            		// key listeners stops further typing while the fields stay visible.
		            		boton_enviar.setVisibility(View.INVISIBLE);
		            		tex_enviar.setVisibility(View.INVISIBLE);
		            		confirmado.setVisibility(View.VISIBLE);
		            		tex_confirmado.setVisibility(View.VISIBLE);
		            		   
		            		   edit_titulo.setKeyListener(null);
		            		   edit_comentario.setKeyListener(null);
		            		   
		            		   poi_1.setEnabled(false);
							   poi_2.setEnabled(false);	
							   poi_3.setEnabled(false);
							   poi_4.setEnabled(false);
							   poi_5.setEnabled(false);
							   // The progress dialog is still open and is closed by this mail task
							   // when it finishes.
							   new enviar_email_usuario().execute();
		    			  	
		    			   } else
			               {
		            		 // Failure closes the dialog and leaves the form editable, so the user
		            		 // can press send again.
		            		 pDialog.dismiss();
		            		 Toast.makeText(Comen_editActivity.this, getString(R.string.comen_incorrecto), Toast.LENGTH_LONG).show();
			              }
			        }
			    });
		
	   }
	}
	
	/**
	 * Mails a confirmation to the address read by leer_usuario, with a copy to the shop-opinion
	 * mailbox, using alias_out and the shop name in the body.
	 */
	class enviar_email_usuario extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		    } 
		    
		@Override
		protected String doInBackground(String... params) {
		
			Log.i("Enviando email:","Antes de "+ email_out);
			
			Mail m = new Mail("opinion@shopdata.example", "PASSWORD_PLACEHOLDER"); 
		 
			// email_out comes from leer_usuario; if the user record had no rows, it keeps its
			// initial empty string.
			String[] toArr = {email_out, "opinion@shopdata.example"}; 
			m.setTo(toArr);
			m.setFrom("opinion@shopdata.example");
			m.setSubject(getString(R.string.email_comen_sujeto));
			m.setBody(getString(R.string.email_comen_linea1) +  " " + alias_out + "\n\n"         
					 + getString(R.string.email_comen_linea2) +  " " + nomtien_selec      
					 + "\n" + getString(R.string.email_comen_linea3) + " " + "\n\n"
					 + getString(R.string.email_comen_linea4) + " " + "\n"
					 + getString(R.string.email_comen_linea5) + " " + "\n\n"
					 + getString(R.string.email_comen_linea6) + " " + "\n"
					 + getString(R.string.email_comen_linea7) + " ");
					
			try {     
			   
				// send() reporting false and send() throwing both end in the same error toast;
				// success is only logged.
				if(m.send()) { 
					Log.i("Enviando email:","Despues de "+ email_out);
			    } else { 
			    	// doInBackground runs off the UI thread, so the toast is posted back to it.
			    	runOnUiThread(new Runnable() {
			    		public void run() {
			    			Toast.makeText(Comen_editActivity.this, getString(R.string.email_comen_incorrecto), Toast.LENGTH_LONG).show(); 
			    		}
			    	});
			      }		 
				
			} catch(Exception e) {   
				  
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(Comen_editActivity.this, getString(R.string.email_comen_incorrecto), Toast.LENGTH_LONG).show(); 
					}
				});
		    	Log.e("Enviando Email", "Error al enviar email", e);
		    }
			
			return null;
		}
		
		protected void onPostExecute(String file_url) {
	        // dismiss the progress dialog once the e-mail was handled
			
			runOnUiThread(new Runnable() {
	            public void run() {
	            	// The last task in the chain closes the shared dialog whether or not the mail
	            	// went out.
	            	pDialog.dismiss();  
	            }
	        });
		}
		
	}
	
	/**
	 * Logs one use of a feature of this shop to the access endpoint, with the user, time, section
	 * and the device location from Controller; the reply is only logged and never shown.
	 */
	class grabar_acceso extends AsyncTask<String, String, String> {
		    /**
		     * Copied at construction on the UI thread, so clearing or changing funcion later does
		     * not change what this task sends.
		     */
		    private final String funcion_acceso = funcion; // la funcion de este acceso, leida al crear la tarea
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		    }
		    
		    @SuppressLint("SimpleDateFormat")
			protected String doInBackground(String... args) {
		    	//*INFO DE ACCESOS: registra la funcion usada (llamada, web, email, facebook, mapa, grabar coment)
	            
	            Date fecha = new Date();
	            SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //HH = formato 24h hh = am pm
	            String fecha_f = sdfc.format(fecha);
	            String fecha_ahora = sdf.format(fecha); 
	  	    	
		    	 // Building Parameters
	            List<NameValuePair> params = new ArrayList<NameValuePair>();        
	          //param1 = usuarioid
	            params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
				//param2 = fecha 
		        params.add(new BasicNameValuePair("fecha", fecha_f));
		        //param3 = momento
		        params.add(new BasicNameValuePair("momento", fecha_ahora));
		        //param4 = coditienda
		        params.add(new BasicNameValuePair("coditienda", coditien_selec));
		        //param5 = refpro
		        params.add(new BasicNameValuePair("refpro", "")); //al estar dentro de comentario siempre vendrá sin refpro
		        //param6 = seccion
		        params.add(new BasicNameValuePair("seccion", Controller.seccion));
		        //param7 = funcion
		        params.add(new BasicNameValuePair("funcion", funcion_acceso));
		        //param8 = latitud
		        params.add(new BasicNameValuePair("latitud", Double.toString(Controller.mi_latitud)));
		        //param9 = longitud
		        params.add(new BasicNameValuePair("longitud", Double.toString(Controller.mi_longitud)));
		        
		        // saving the access
	            JSONObject json = jParser.makeHttpRequest(url_graba_acceso, "GET", params);
	 
	            try {
	                // Checking for SUCCESS TAG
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
		 
		            // Clears the shared label after each logged access; tasks already created keep
		            // their own copy in funcion_acceso.
		            funcion = ""; //**BORRAMOS VARIABLE funcion para el siguiente acceso*/
		         
		            }
		        });
		 
		    }
		}
	
	/**
	 * Only REG_USUARIO is handled, and the decision rests on Controller.usuario_registrado, not on
	 * resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REG_USUARIO) {
            if (Controller.usuario_registrado)            {            	
				// Reverses every lock set in onCreate for unregistered users and swaps the
				// register button back to the send button.
				edit_titulo.setEnabled(true);
			    edit_titulo.setFocusable(true);
			    edit_titulo.setClickable(true); 	
			    edit_titulo.setFocusableInTouchMode(true); 	
			    edit_comentario.setEnabled(true);
			    edit_comentario.setFocusable(true); 	
			    edit_comentario.setFocusableInTouchMode(true); 	
			    edit_comentario.setClickable(true);
			    
			    //colocar el cursor en el titulo
			    edit_titulo.requestFocus();
				//f. teclado
			   	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			   	imm.showSoftInput(edit_titulo, InputMethodManager.SHOW_IMPLICIT);
			   	
			    poi_1.setEnabled(true);
		   		poi_2.setEnabled(true);
		   		poi_3.setEnabled(true);
		   		poi_4.setEnabled(true);
		   		poi_5.setEnabled(true);
		   		boton_enviar.setEnabled(true);
		   		// Marks the user as writing a comment and shows the edit group.
		   		opinando = true;
		   		grupoedicoment.setVisibility(View.VISIBLE);
		   		boton_registrar.setVisibility(View.INVISIBLE);
		   		tex_registrar.setVisibility(View.INVISIBLE);
		   		boton_enviar.setVisibility(View.VISIBLE);
		   		tex_enviar.setVisibility(View.VISIBLE);
            }
           
		}
		
		
	}
	
	/**
	 * Back sets RESULT_OK with the original intent and then lets the default handling close the
	 * activity; unlike the back button on screen, it leaves Controller's navigation fields as they
	 * are.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_OK, getIntent());
			handled = super.onKeyDown(keyCode, event);
		}
		// Other keys return false without calling super, so they are reported as not handled here.
		return handled;
	}
	
}
