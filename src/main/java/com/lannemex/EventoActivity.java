/*
 * Shows a screen whose header is the name passed as "param1" in the launching intent and whose
 * background is decoded from the Base64 text in Controller.fondo_panta. On start it stores the
 * phone's language code in idioma_telef and sets Controller.camino to "cupon". Leaving through the
 * back arrow image or the hardware back key sets result code -1 and resets Controller's camino to
 * "tiendas". The same exit also sets seccion and seccion_ant to "1" and both selection positions
 * to 0, so the screen that resumes reads this shared state.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.json.JSONArray;

public class EventoActivity extends Activity{
		

	/**
	 * -1 has the same value as Activity.RESULT_OK, so the caller receives it as that code.
	 */
	private static final int NONE = -1;
	
	private static String coditien_selec="";
	private static String nomtien_selec="";
	private static String funcion="";
	private static String produvisto="";
	
	private static final String TAG_SUCCESS = "success";
	 
	public static String fotocupon;
	public static String fondocupon;
	public static String cupon;
	public static String textocupon;
	public static String dto;
	public static String serie_cupon;
	public static String ini_dto;
	public static String fin_dto;
	/**
	 * Starts as "es" and is overwritten in onCreate with the device's language code.
	 */
	public static String idioma_telef="es";
	
	private static String key="";
	private static String existe_cupon="";
	private static String input_key="";
	
	/**
	 * Set to the current instance in onCreate; being static, it keeps referring to that instance
	 * until another one replaces it.
	 */
	public static Activity actividad_act;

	 protected TextView cabecera;

	 private ImageView boton_retro;
	 private ImageView foto_fondo;

	 private ProgressDialog pDialog;
	 
	 JSONParser jParser = new JSONParser();
	 final View view = getCurrentFocus();
	
	 JSONArray productos = null;
	 JSONArray jsonusuarios = null;

	 
	 @SuppressLint({ "ResourceAsColor", "NewApi" }) @Override
	   protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
		  overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		  setContentView(R.layout.activity_evento);
		  
		  actividad_act=this;
		  
		  Log.i("entrando en cupon", "");

        	Locale idioma = getResources().getConfiguration().locale; 
        	// getLanguage returns only the language part of the locale, such as "es", without the
        	// country.
        	idioma_telef=idioma.getLanguage();
        	Log.i("Idioma del telefono:", idioma_telef+" "+idioma);
          
          
          cabecera = (TextView)findViewById(R.id.cabecera_apli4); 
	      Typeface font2 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf"); 
		  
		  cabecera.setTypeface(font2);
		  
		  
		  boton_retro = (ImageView)findViewById(R.id.boton_retro); 
		  foto_fondo = (ImageView)findViewById(R.id.foto_fondo); 
          
          Intent intent = getIntent();
          Bundle bundle = intent.getExtras();
	         // Without extras the header keeps its layout text and no background is set. With
	         // extras, Controller.fondo_panta must hold non-null Base64 text, or decoding throws.
	         if (bundle != null) {
	        	 nomtien_selec = bundle.getString("param1");
	        	 cabecera.setText(nomtien_selec);
	        	 
	    	   	    byte[] gzipBuff3 = Base64.decode(Controller.fondo_panta, Base64.DEFAULT);
	    	        ByteArrayInputStream memstream3 = new ByteArrayInputStream(gzipBuff3, 0, gzipBuff3.length);                  
	    	        Bitmap imagebitmap3 = BitmapFactory.decodeStream(memstream3);
	    	        foto_fondo.setImageBitmap(imagebitmap3);
	           
	           }
	         
	         // This runs whether or not extras were present.
	         Controller.camino="cupon";
	         
	          boton_retro.setOnClickListener(new View.OnClickListener() {
		          	
					public void onClick(View v) {
					  		
					// The result is set before finish so it reaches the calling activity.
					setResult(NONE, getIntent());
					Controller.camino="tiendas";
					Controller.seccion="1";
					Controller.seccion_ant="1";
					Controller.pos_sel=0;
			    	Controller.pos_sel_ant=0;
					finish();
		        	
										
					}
				});

	 }// FIN ON CREATE +++++++++++++++++++++++++++++++++
	 
	 
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Comprueba el código de tecla (keyCode)
			boolean teclaRetorno = false;
	        
	        // Only the back key is handled; other keys return false without reaching super. The
	        // shared state is reset before super processes the back key.
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	setResult(NONE, getIntent());
	        	Controller.camino="tiendas";
	        	Controller.seccion="1";
	        	Controller.seccion_ant="1";
	        	Controller.pos_sel=0;
		    	Controller.pos_sel_ant=0;
	        	teclaRetorno = super.onKeyDown(keyCode, event);
		    	break;
	        }
	        return teclaRetorno;
	    }
	
}
