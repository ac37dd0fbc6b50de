/*
 * Shows an about screen with up to ten headings and ten paragraphs fetched from a backend by the
 * phone's language, and logs taps on a web link to a second endpoint. onCreate binds and styles
 * the views, wires the back image and the link, then starts load_acercade. That task shows a
 * blocking progress dialog and fetches on a worker thread. It copies the last entry's strings into
 * static fields, then on the main thread fills each view or hides it when its string is empty.
 * grabar_acceso sends a dated access record built from the shared funcion field, which the link
 * handler sets before the task and the task clears afterwards. Leaving by the back image or the
 * Back key sets the same Controller values and result.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

public class AcercadeActivity extends Activity {

	// Progress Dialog
	private ProgressDialog pDialog;
	
	/**
	 * One parser instance serves both tasks for their GET requests.
	 */
	JSONParser jParser = new JSONParser();
 
    /**
     * Read endpoint: its reply is read for a success code and for an array under the acercade key,
     * using the two tags below.
     */
    private String url_lee_acercade = "https://www.backend.example/bbdd_app/lee_acercade.php";
    /**
     * Write endpoint for access records; only the success value of its reply is read, and only for
     * logging.
     */
    private String url_graba_acceso = "https://www.backend.example/bbdd_app/reg_accesos_new.php";
	
	private static final String TAG_SUCCESS = "success";
    private static final String TAG_ACERCADE = "acercade";

    
    /**
     * Keys for the ten headings inside each entry of the acercade array; the TEXT keys below are
     * the matching paragraphs, so entry key tit3 fills subtitulo3a and text3 fills parrafo3a.
     */
    private static final String TAG_TIT1 = "tit1";
    private static final String TAG_TIT2 = "tit2";
    private static final String TAG_TIT3 = "tit3";
    private static final String TAG_TIT4 = "tit4";
    private static final String TAG_TIT5 = "tit5";
    private static final String TAG_TIT6 = "tit6";
    private static final String TAG_TIT7 = "tit7";
    private static final String TAG_TIT8 = "tit8";
    private static final String TAG_TIT9 = "tit9";
    private static final String TAG_TIT10 = "tit10";
     
    private static final String TAG_TEXT1 = "text1";
    private static final String TAG_TEXT2 = "text2";
    private static final String TAG_TEXT3 = "text3";
    private static final String TAG_TEXT4 = "text4";
    private static final String TAG_TEXT5 = "text5";
    private static final String TAG_TEXT6 = "text6";
    private static final String TAG_TEXT7 = "text7";
    private static final String TAG_TEXT8 = "text8";
    private static final String TAG_TEXT9 = "text9";
    private static final String TAG_TEXT10 = "text10";
    
    /**
     * Static, so these strings outlive the instance. A later visit keeps any value that the new
     * response does not overwrite. If the first load of the process fails, every string stays
     * empty and every view is hidden.
     */
    private static String subtitulo1 = "";
    private static String subtitulo2 = "";
    private static String subtitulo3 = "";
    private static String subtitulo4 = "";
    private static String subtitulo5 = "";
    private static String subtitulo6 = "";
    private static String subtitulo7 = "";
    private static String subtitulo8 = "";
    private static String subtitulo9 = "";
    private static String subtitulo10 = "";
    
    private static String parrafo1 = "";
    private static String parrafo2 = "";
    private static String parrafo3 = "";
    private static String parrafo4 = "";
    private static String parrafo5 = "";
    private static String parrafo6 = "";
    private static String parrafo7 = "";
    private static String parrafo8 = "";
    private static String parrafo9 = "";
    private static String parrafo10 = "";
    
    /**
     * Result code passed to setResult by both exit paths.
     */
    private static final int NONE = -1;
    
    private static String coditien_selec = "";
    private static String nomtien_selec = "";
    /**
     * Shared between the link handler and grabar_acceso: set to "web" before the task starts, read
     * in doInBackground, reset to empty in onPostExecute.
     */
    private static String funcion = ""; 
    
    private static String produvisto = "";
    
    final View view = getCurrentFocus();
    
    protected TextView subtitulo1a, subtitulo2a, subtitulo3a, subtitulo4a, subtitulo5a, subtitulo6a, subtitulo7a, subtitulo8a, subtitulo9a, subtitulo10a;
    
    protected TextView parrafo1a, parrafo2a, parrafo3a, parrafo4a, parrafo5a, parrafo6a, parrafo7a, parrafo8a, parrafo9a, parrafo10a;
    
    /**
     * Link label; a tap logs the access and opens the web screen.
     */
    protected TextView weba;
    
    protected TextView cabecera;
    
    private ImageView boton_retro;
    
	JSONArray productos = null;
	JSONArray jsonacercade = null;
    
    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static Activity actividad_act;
    
    public static String fondocupon, textocupon, serie_cupon, cupon, dto, ini_dto, fin_dto, fotocupon;
    
    /**
     * Two-letter language code sent with the read request; it holds "es" only until onCreate reads
     * the phone locale.
     */
    public static String idioma_telef = "es";
    
    private static String key = "";
    
    private static String existe_cupon = "";
    
    private static String input_key = ""; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	

        super.onCreate(savedInstanceState);
        // Applies the fade-in/fade-out animations to the transition into this screen, right after
        // super.onCreate and before the layout is set.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        
        setContentView(R.layout.activity_acercade);
        
        actividad_act = this;
        
	    Log.i("entrando en acerca de","");
	    
        // getLanguage returns only the language part: a phone set to es_MX yields "es" and one set
        // to en_US yields "en". That value becomes the read request's parameter.
        Locale idioma = getResources().getConfiguration().locale;                
		idioma_telef = idioma.getLanguage();
		Log.i("Idioma del telefono:",idioma_telef+" "+idioma);      
		
		cabecera = (TextView) findViewById(R.id.cabecera_apli4);
		
		// Regular weight goes to the header and paragraphs, bold to the headings and the link;
		// each face is created once here and shared by its views.
		Typeface font2 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
		Typeface font1 = Typeface.createFromAsset(getAssets(), "Lato-Bold.ttf");
		
		cabecera.setTypeface(font2);
		
        boton_retro = (ImageView) findViewById(R.id.boton_retro);
        
        // Every lookup must succeed before load_acercade runs, because its onPostExecute writes to
        // all twenty of these views.
        subtitulo1a = (TextView) findViewById(R.id.subtitulo1);
        subtitulo2a = (TextView) findViewById(R.id.subtitulo2);
        subtitulo3a = (TextView) findViewById(R.id.subtitulo3);
        subtitulo4a = (TextView) findViewById(R.id.subtitulo4);
        subtitulo5a = (TextView) findViewById(R.id.subtitulo5);
        subtitulo6a = (TextView) findViewById(R.id.subtitulo6);
        subtitulo7a = (TextView) findViewById(R.id.subtitulo7);
        subtitulo8a = (TextView) findViewById(R.id.subtitulo8);
        subtitulo9a = (TextView) findViewById(R.id.subtitulo9);
        subtitulo10a = (TextView) findViewById(R.id.subtitulo10);
        
        parrafo1a = (TextView) findViewById(R.id.parrafo1);
        parrafo2a = (TextView) findViewById(R.id.parrafo2);
        parrafo3a = (TextView) findViewById(R.id.parrafo3);
        parrafo4a = (TextView) findViewById(R.id.parrafo4);
        parrafo5a = (TextView) findViewById(R.id.parrafo5);
        parrafo6a = (TextView) findViewById(R.id.parrafo6);
        parrafo7a = (TextView) findViewById(R.id.parrafo7);
        parrafo8a = (TextView) findViewById(R.id.parrafo8);
        parrafo9a = (TextView) findViewById(R.id.parrafo9);
        parrafo10a = (TextView) findViewById(R.id.parrafo10);
        
        weba = (TextView) findViewById(R.id.web_cat_shopping);
        
        subtitulo1a.setTypeface(font1);
        subtitulo2a.setTypeface(font1);
        subtitulo3a.setTypeface(font1);
        subtitulo4a.setTypeface(font1);
        subtitulo5a.setTypeface(font1);
        subtitulo6a.setTypeface(font1);
        subtitulo7a.setTypeface(font1);
        subtitulo8a.setTypeface(font1);
        subtitulo9a.setTypeface(font1);
        subtitulo10a.setTypeface(font1);
        
        parrafo1a.setTypeface(font2);
        parrafo2a.setTypeface(font2);
        parrafo3a.setTypeface(font2);
        parrafo4a.setTypeface(font2);
        parrafo5a.setTypeface(font2);
        parrafo6a.setTypeface(font2);
        parrafo7a.setTypeface(font2);
        parrafo8a.setTypeface(font2);
        parrafo9a.setTypeface(font2);
        parrafo10a.setTypeface(font2);
        
        weba.setTypeface(font1);
     
        getIntent();
               
        cabecera.setText(getString(R.string.acercade));
        
        weba.setText("www.portal.example");
        
        // Set on entry; both exit paths overwrite it with "tiendas".
        Controller.camino = "acerca de";
        
        boton_retro.setOnClickListener(new View.OnClickListener() {   
        	
            public void onClick(View v) {

            	// NONE (-1) equals Activity.RESULT_OK, so the caller sees an OK result carrying
            	// the original intent.
                setResult(NONE, getIntent());                
            	// Same values as the Back-key path in onKeyDown, so either way of leaving resets
            	// the shared state identically.
            	Controller.camino = "tiendas";
            	Controller.seccion = "1";
				Controller.seccion_ant = "1";    
            	Controller.pos_sel = 0;
            	Controller.pos_sel_ant = 0;          	
    			// Closes the screen, handing back the result set above.
    			finish();
          
            }
        });
        

        weba.setOnClickListener(new View.OnClickListener() {   
       	
            public void onClick(View v) {

            	// Must be assigned before execute, because doInBackground reads it on the worker
            	// thread.
            	funcion = "web";
        		
    			// Not awaited: the web screen opens at once while the record is still being sent.
    			new grabar_acceso().execute();
            	
            	Intent mainIntent = new Intent().setClass(AcercadeActivity.this, WebtiendaActivity.class);               
        	    
        	    Bundle b = new Bundle();
     		   
     	        //Pass the text strings along
     		       
     	        b.putString("param1", "www.portal.example"); 
     	        // WebtiendaActivity receives the address as param1 and a name string as param2.
     	        b.putString("param2", "Mercado Ejemplo");
     		   
     	        //Set the bundle data to the Intent to pass
     		    //it to the next activity
     	        mainIntent.putExtras(b);
     	       
        	    startActivity(mainIntent);
            	
            }
        });
        
       
        // Started last, after every view is bound and styled, since its onPostExecute fills those
        // views.
        new load_acercade().execute();
        
    }
    
    
    /**
     * Sends one access record per execute; the reply only reaches the log.
     */
    class grabar_acceso extends AsyncTask<String, String, String> {
    	 
        @Override
        protected void onPreExecute() {
          super.onPreExecute();
        }
 
        @SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {
        
              	
	    	   Date fecha_actual = new Date();
 
			   // With Locale.US, SimpleDateFormat writes Latin digits and the Gregorian calendar
			   // whatever the phone settings. Both strings come from the same
			   // Date, so the day and the timestamp always agree.
			   SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd", Locale.US);			   
			   SimpleDateFormat formatoFecha_hora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

			   String fecha_f = formatoFecha.format(fecha_actual); 
			   String fecha_ahora = formatoFecha_hora.format(fecha_actual);    	        
	              
	 		   List<NameValuePair> params = new ArrayList<NameValuePair>();
	 	       
		       // The user id is the first entry of Controller.mDomainAccounts, so that list needs
		       // at least one entry when the task runs.
		       params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
		       params.add(new BasicNameValuePair("fecha", fecha_f));
		       params.add(new BasicNameValuePair("momento", fecha_ahora));
		       // Store code and product reference go out as empty strings, so the request still
		       // carries all seven keys.
		       params.add(new BasicNameValuePair("coditienda", ""));
    	       params.add(new BasicNameValuePair("refpro", ""));
    	       params.add(new BasicNameValuePair("seccion", Controller.seccion)); 
    	       // Appends the screen name to the action, e.g. funcion "web" is sent as "web acerca
    	       // de".
    	       params.add(new BasicNameValuePair("funcion", funcion+" acerca de")); 
			   				
	           JSONObject json1 = jParser.makeHttpRequest(url_graba_acceso, "GET", params);    		        	
	       	   
	       	   // success only feeds the log; nothing branches on it, so a failed write changes
	       	   // nothing on screen.
	       	   int success;
	       	   success = 0;
	          	try {   		
	          		success = json1.getInt(TAG_SUCCESS);    	          		
	          		Log.i("El success1 = ", " "+success);
	          	} catch (JSONException e) {
	          	    e.printStackTrace();
	          	}
					           
          return null;
        }
          
        /**
         * Runs on the main thread after doInBackground has finished, so clearing funcion here
         * comes after this task's read of it.
         */
        protected void onPostExecute(String file_url) {
        	
            // updating UI on the main thread
            runOnUiThread(new Runnable() {
                public void run() {
                		
                	funcion = "";                
                		         	              	
                }
            });

        }
	}
    
    
    /**
     * Fetches the texts in doInBackground and applies them in onPostExecute. The static fields
     * carry the data between the two threads, and AsyncTask makes the background writes visible to
     * onPostExecute.
     */
    class load_acercade extends AsyncTask<String, String, String> {
   	 
        @Override
        protected void onPreExecute() {
          super.onPreExecute();        
                              
          // Showing progress dialog ...
          pDialog = new ProgressDialog(AcercadeActivity.this);
          pDialog.setMessage(getString(R.string.cargando_produ));
          pDialog.setIndeterminate(false);
          // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
          // dismisses it (or onDestroy, when the activity goes first).
          pDialog.setCancelable(false);
          pDialog.show();        
        }
 
        protected String doInBackground(String... args) {
        
        	int success;
        	
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
 	       
 	       // The language code is the only parameter of the read request.
 	       params.add(new BasicNameValuePair("idioma", idioma_telef));      
 				
           JSONObject json = jParser.makeHttpRequest(
           		url_lee_acercade, "GET", params);
 		
	       
       	
       	
          	try {   		  
          		// getInt throws JSONException when the key is missing or not numeric; the catch
          		// below then leaves every static field as it was.
          		success = json.getInt(TAG_SUCCESS);
          		
          		Log.i("El success_acercade = ", " "+success);
          		
          		// Any other value skips the update, so the views show whatever the static fields
          		// already hold.
          		if (success == 1) {  		
                   			
          			jsonacercade = json.getJSONArray(TAG_ACERCADE);
          			
          			Log.i("El acercade leido: ", ""+jsonacercade);
          			
          			// looping through all entries; the last one wins
                    for (int i = 0; i < jsonacercade.length(); i++) {
                        // getString throws on a missing key, which jumps to the catch part-way
                        // through. For example, if tit5 is absent, headings 1–4 are already
                        // updated while the rest keep their old values.
                        JSONObject c = jsonacercade.getJSONObject(i);
                        
                        subtitulo1 = c.getString(TAG_TIT1);                        
                        subtitulo2 = c.getString(TAG_TIT2);
                        subtitulo3 = c.getString(TAG_TIT3);
                        subtitulo4 = c.getString(TAG_TIT4);
                        subtitulo5 = c.getString(TAG_TIT5);
                        subtitulo6 = c.getString(TAG_TIT6);
                        subtitulo7 = c.getString(TAG_TIT7);
                        subtitulo8 = c.getString(TAG_TIT8);
                        subtitulo9 = c.getString(TAG_TIT9);
                        subtitulo10 = c.getString(TAG_TIT10);
                          
                        parrafo1 = c.getString(TAG_TEXT1);                        
                        parrafo2 = c.getString(TAG_TEXT2);
                        parrafo3 = c.getString(TAG_TEXT3);
                        parrafo4 = c.getString(TAG_TEXT4);
                        parrafo5 = c.getString(TAG_TEXT5);
                        parrafo6 = c.getString(TAG_TEXT6);
                        parrafo7 = c.getString(TAG_TEXT7);
                        parrafo8 = c.getString(TAG_TEXT8);
                        parrafo9 = c.getString(TAG_TEXT9);
                        parrafo10 = c.getString(TAG_TEXT10);
                        
                	}
          		
          		}
          	} catch (JSONException e) {
          	    e.printStackTrace();
          	}
			           
          return null;
        }
          
        protected void onPostExecute(String file_url) {
        	// Dismissed on the main thread before the views are filled.
        	pDialog.dismiss();
            // updating UI on the main thread
            runOnUiThread(new Runnable() {
                // onPostExecute already runs on the main thread, so runOnUiThread executes this
                // Runnable immediately.
                public void run() {
                		
                	// All twenty views follow one rule: an empty string sets GONE, which also
                	// frees the view's space in the layout, and any other string becomes the text.
                	// Nothing here makes a view visible again, so a shown view depends on its
                	// layout default.
                	if(subtitulo1.equals("")) {
                		subtitulo1a.setVisibility(View.GONE);
                	} else {
                		subtitulo1a.setText(subtitulo1);
                	}
                	if(subtitulo2.equals("")) {
                		subtitulo2a.setVisibility(View.GONE);
                	} else {
                		subtitulo2a.setText(subtitulo2);
                	}
                	if(subtitulo3.equals("")) {
                		subtitulo3a.setVisibility(View.GONE);
                	} else {
                		subtitulo3a.setText(subtitulo3);
                	}
                	if(subtitulo4.equals("")) {
                		subtitulo4a.setVisibility(View.GONE);
                	} else {
                		subtitulo4a.setText(subtitulo4);
                	}
                	if(subtitulo5.equals("")) {
                		subtitulo5a.setVisibility(View.GONE);
                	} else {
                		subtitulo5a.setText(subtitulo5);
                	}
                	if(subtitulo6.equals("")) {
                		subtitulo6a.setVisibility(View.GONE);
                	} else {
                		subtitulo6a.setText(subtitulo6);
                	}
                	if(subtitulo7.equals("")) {
                		subtitulo7a.setVisibility(View.GONE);
                	} else {
                		subtitulo7a.setText(subtitulo7);
                	}
                	if(subtitulo8.equals("")) {
                		subtitulo8a.setVisibility(View.GONE);
                	} else {
                		subtitulo8a.setText(subtitulo8);
                	}
                	if(subtitulo9.equals("")) {
                		subtitulo9a.setVisibility(View.GONE);
                	} else {
                		subtitulo9a.setText(subtitulo9);
                	}
                	if(subtitulo10.equals("")) {
                		subtitulo10a.setVisibility(View.GONE);
                	} else {
                		subtitulo10a.setText(subtitulo10);
                	}
                	
                	// Paragraphs are checked apart from their headings: tit2 "X" with text2 ""
                	// shows the second heading and hides the second paragraph.
                	if(parrafo1.equals("")) {
                		parrafo1a.setVisibility(View.GONE);
                	} else {
                		parrafo1a.setText(parrafo1);
                	}
                	if(parrafo2.equals("")) {
                		parrafo2a.setVisibility(View.GONE);
                	} else {
                		parrafo2a.setText(parrafo2);
                	}
                	if(parrafo3.equals("")) {
                		parrafo3a.setVisibility(View.GONE);
                	} else {
                		parrafo3a.setText(parrafo3);
                	}
                	if(parrafo4.equals("")) {
                		parrafo4a.setVisibility(View.GONE);
                	} else {
                		parrafo4a.setText(parrafo4);
                	}
                	if(parrafo5.equals("")) {
                		parrafo5a.setVisibility(View.GONE);
                	} else {
                		parrafo5a.setText(parrafo5);
                	}
                	if(parrafo6.equals("")) {
                		parrafo6a.setVisibility(View.GONE);
                	} else {
                		parrafo6a.setText(parrafo6);
                	}
                	if(parrafo7.equals("")) {
                		parrafo7a.setVisibility(View.GONE);
                	} else {
                		parrafo7a.setText(parrafo7);
                	}
                	if(parrafo8.equals("")) {
                		parrafo8a.setVisibility(View.GONE);
                	} else {
                		parrafo8a.setText(parrafo8);
                	}
                	if(parrafo9.equals("")) {
                		parrafo9a.setVisibility(View.GONE);
                	} else {
                		parrafo9a.setText(parrafo9);
                	}
                	if(parrafo10.equals("")) {
                		parrafo10a.setVisibility(View.GONE);
                	} else {
                		parrafo10a.setText(parrafo10);
                	}
                	
                	
                }
            });

        }

	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;

        //resets the navigation state before the default 'Back' handling; other keys are not handled
        if(keyCode==KeyEvent.KEYCODE_BACK) {  
        	
            setResult(NONE, getIntent());            	
        	Controller.camino = "tiendas";   
        	Controller.seccion = "1";
			Controller.seccion_ant = "1";
        	Controller.pos_sel = 0;
        	Controller.pos_sel_ant = 0;  			
    			        
            // The return value of super.onKeyDown decides whether Back counts as handled; the
            // result and shared values are already set when the default handling runs.
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    // The load dialog goes with this activity; a later dismiss from onPostExecute does nothing.
    @Override
    protected void onDestroy() {
    	// pDialog is assigned only in load_acercade's onPreExecute, hence the null check.
    	if (pDialog != null) pDialog.dismiss();
    	super.onDestroy();
    }

}
