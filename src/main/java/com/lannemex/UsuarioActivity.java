/*
 * Implements the user-profile screen: it loads the account's profile from the server, lets the
 * user edit it and pick a cropped photo, and sends it back. On create, Leer_usuario fills the
 * fields from the read endpoint. Pressing save copies the fields into static *_in values, checks
 * that none is empty, and runs verificar_email_usuario, which then starts actualizar_usuario. That
 * task first calls the register endpoint, falls back to the update endpoint, and on success runs
 * Leer_usuario again to refresh the screen. The static flags and the single pDialog field carry
 * state between these tasks.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

public class UsuarioActivity extends ActionBarActivity {

		/**
		 * Static reference to an activity; it is not assigned anywhere in this class.
		 */
		public static Activity A_usuario;

		protected EditText alias;
		protected EditText cpostal;
		protected EditText telefono;
		protected EditText pais;
		protected EditText provincia;
		protected EditText poblacion;
		protected EditText direccion;
		protected EditText horario;
		protected EditText email;
		
	    protected TextView text_alias;
	    protected TextView text_cpostal;
	    protected TextView text_telefono;
	    protected TextView text_email;
	    protected TextView text_comentarios;
	    protected TextView num_comentarios;
	    protected TextView reg_usu;
	    private  TextView text_seleccionar;
	    private TextView text_recibir_noti;

	    protected CheckBox check_noti;
	    
	 	protected TextView cabecera; 

	 	private ImageView foto_usuario;
	 	private ImageView img_selec;
	 	private ImageView boton_grabar;
	 	private TextView text_boton_grabar;
	 	private ImageView boton_retro;
	 	
		/**
		 * Status flags written by the background tasks and read in their onPostExecute; being
		 * static, they outlive any single activity instance.
		 */
		public static boolean grabado_ok = false;
		public static boolean leido_ok = false;
		public static boolean usuario_existe = false;
		public static boolean email_ok = false;

		/**
		 * Values captured from the form when save is pressed and sent as request parameters;
		 * notifi_in holds "SI" or "NO".
		 */
		private static String alias_in;
		private static String cpostal_in;
		private static String telefono_in;
		private static String email_in;
		private static String notifi_in;

		/**
		 * Photo chosen in the gallery picker; stays null until a pick succeeds, in which case the
		 * save sends the photo read from the server instead.
		 */
		private static Bitmap foto_usuario_in = null;
		/**
		 * Base64 JPEG actually sent on the last save, reused afterwards to redraw the photo.
		 */
		private static String foto_usuario_envio = "";
		

		
		/**
		 * One dialog shared by all tasks: the one shown by verificar_email_usuario stays open
		 * until actualizar_usuario dismisses it.
		 */
		private ProgressDialog pDialog;
		
		// usuario Array
		JSONParser jParser = new JSONParser();
		/**
		 * Holds the "usuarios" array from the last read response.
		 */
		JSONArray jsonusuarios = null;

		private String url_graba_usuarios = "https://www.shopserver.example/bbdd_app/reg_usuarios.php";
		private String url_lee_usuarios = "https://www.shopserver.example/bbdd_app/lee_usuarios.php";
		private String url_act_usuarios = "https://www.shopserver.example/bbdd_app/act_usuarios.php";

		// JSON Node names
		private static final String TAG_SUCCESS = "success";
		/**
		 * Keys of the server's JSON reply; each row of the usuarios array is read with the field
		 * tags below.
		 */
		private static final String TAG_USUARIOS = "usuarios";

		private static final String TAG_USUARIOID = "usuarioid";
		private static final String TAG_ALIAS = "alias";
		private static final String TAG_CPOSTAL = "cpostal";
		private static final String TAG_TELEFONO = "telefono";
		private static final String TAG_EMAIL = "email";
		private static final String TAG_CANTI_COMEN = "canti_comen";
		private static final String TAG_FOTO = "foto";
		private static final String TAG_NOTIFI = "notifi";
		private static final String TAG_AUTO = "auto";

		/**
		 * Values from the last successful read; foto_out is reused as the photo to resend when no
		 * new one was picked.
		 */
		private String alias_out = "";
		private String cpostal_out = "";
		private String telefono_out = "";
		private String email_out = "";
		private String num_comen_out = "";
		private String foto_out = "";
		private String notifi_out = "";
		/**
		 * Server-side auto number of the user; shown plus 1000 as the registration number.
		 */
		private String num_auto = "";


		/**
		 * The three codes share the value 1 and the next three share 2; only PICK_FROM_GALLERY is
		 * used here.
		 */
		private static final int REQUEST_CROP_ICON = 1;
		private static final int REQ_CODE_PICK_IMAGE  = 1;
		private static final int CAMERA_CAPTURE = 1;

		private static final int PICK_FROM_GALLERY = 2;
		private static final int CROP_FROM_CAMERA = 2;
		private static final int CROP_PIC = 2;
		// Uri to temporarily store image
		private static Uri picUri;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			setContentView(R.layout.activity_usuario);
			cabecera = (TextView) findViewById(R.id.cabecera_apli_usuario);
	 		Typeface font1 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
	 		cabecera.setTypeface(font1);
			
			alias  = (EditText) findViewById(R.id.edit_alias);
			cpostal  = (EditText) findViewById(R.id.edit_cpostal);
			telefono  = (EditText) findViewById(R.id.edit_telefono);
			email  = (EditText) findViewById(R.id.edit_email);
			
			text_alias  = (TextView) findViewById(R.id.text_alias);
			text_cpostal  = (TextView) findViewById(R.id.text_cpostal);
			text_telefono  = (TextView) findViewById(R.id.text_telefono);
			text_email  = (TextView) findViewById(R.id.text_email);
			
			text_comentarios  = (TextView) findViewById(R.id.text_comen);
			num_comentarios  = (TextView) findViewById(R.id.num_comen);
			reg_usu  = (TextView) findViewById(R.id.reg_usu);
			
			text_seleccionar  = (TextView) findViewById(R.id.text_seleccionar);
			text_recibir_noti  = (TextView) findViewById(R.id.text_recibir_noti);
			
			check_noti  = (CheckBox) findViewById(R.id.check_noti);

			boton_grabar = (ImageView) findViewById(R.id.boton_grabar);
			text_boton_grabar = (TextView) findViewById(R.id.text_boton_grabar);
			boton_retro = (ImageView) findViewById(R.id.boton_retro_usu);
			
			foto_usuario = (ImageView) findViewById(R.id.foto_usuario);
			img_selec = (ImageView) findViewById(R.id.img_selec);
			
			text_boton_grabar.setTypeface(font1);
			text_alias.setTypeface(font1);
			text_cpostal.setTypeface(font1);
			text_telefono.setTypeface(font1);
			text_email.setTypeface(font1);
			text_comentarios.setTypeface(font1);
			num_comentarios.setTypeface(font1);
			reg_usu.setTypeface(font1);
			
			text_seleccionar.setTypeface(font1);
			text_recibir_noti.setTypeface(font1);

			
		    // Tracks the checkbox into notifi_in as "SI"/"NO"; the save button re-reads the
		    // checkbox anyway, so this only keeps the static value current between saves.
		    check_noti.setVisibility(View.VISIBLE);
		    check_noti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		    {
		        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		        {
		        	if(buttonView.isChecked()==true)
		        	{
		        		notifi_in = "SI";
		        	}
		        	else
		        	{
		        		notifi_in = "NO";
		        	}
		        }
		    });
		    
			boton_grabar.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Snapshot the form into the static fields that actualizar_usuario reads on
					// its background thread.
					alias_in = alias.getText().toString();
					cpostal_in = cpostal.getText().toString();
					telefono_in = telefono.getText().toString();
					email_in = email.getText().toString();
					notifi_in = check_noti.isChecked() ? "SI" : "NO";
					
			    	// Hides the keyboard so the alert or progress dialog is not covered by it.
			    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    	if (imm != null) {
			    	    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    	}
					// All four text fields are required; an empty one shows the alert and nothing
					// is sent.
					if(alias_in.equals("")||cpostal_in.equals("")||telefono_in.equals("")||email_in.equals(""))
					{
			    		AlertDialog alertDialog = new AlertDialog.Builder(UsuarioActivity.this).create();
			            alertDialog.setTitle(getString(R.string.alerta));
			    		alertDialog.setMessage(getString(R.string.necesario_datos));
			            alertDialog.setIcon(R.drawable.falta3);
			    		alertDialog.show();
					}
					else
					{
						// Saving starts with verificar_email_usuario, which opens the progress
						// dialog and chains into actualizar_usuario.
						new verificar_email_usuario().execute();
					}
				}
		  });

			boton_retro.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					finish();
				}
			});
			
			// Opens a content chooser for images, asking for a 200x200 crop returned inline as
			// "data", so the result comes back as a small Bitmap extra rather than a file.
			img_selec.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
			        Intent intent = new Intent();
			        intent.setType("image/*");
			        intent.setAction (Intent.ACTION_GET_CONTENT);
			        
	                // Make ,indicate view a "gallery," and has crop
			        intent.putExtra("crop","true");
			        intent.putExtra("aspectX", 0);
			        intent.putExtra("aspectY", 0);
			        intent.putExtra("outputX", 200);
			        intent.putExtra("outputY", 200);
			        try {
			            // A missing picker app is caught and ignored, so the tap then does
			            // nothing.
			            intent.putExtra("return-data", true);
	                    // Start gallery activity
			            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_GALLERY);
			        } catch (ActivityNotFoundException e) {
			        }
				}
		  });
			
			// Runs last, after all views and listeners exist, because its onPostExecute writes
			// into these views.
			new Leer_usuario().execute();

   }
		/**
		 * Handles the picker result: the inline Bitmap is shown at once and kept in
		 * foto_usuario_in for the next save.
		 */
		protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
	        if (requestCode == PICK_FROM_GALLERY&& resultCode != RESULT_CANCELED) {
	        	// Any result other than cancel is treated as a pick.
	        	Bundle extras2 = data.getExtras();

                if (extras2 != null) {
					// The "data" extra carries the cropped Bitmap requested by "return-data".
					Bitmap photo = extras2.getParcelable("data");
                    foto_usuario.setBackgroundResource(0);

					foto_usuario.setImageBitmap(photo);
					foto_usuario_in = photo;					
				}
	            else foto_usuario_in = null;
	 
	        }
		}
			    
			    
		/**
		 * Compresses a bitmap as JPEG at quality 30 and returns it as Base64 text; the DEFAULT
		 * flag wraps the output in lines.
		 */
		public static String encodeTobase64(Bitmap image)
		{
		    Bitmap immagex=image;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		    immagex.compress(Bitmap.CompressFormat.JPEG, 30, baos);
		    byte[] b = baos.toByteArray();
		    String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);
     
		    return imageEncoded;
		}
			 
		/**
		 * Reverses encodeTobase64: Base64 text back to bytes, then decoded into a Bitmap.
		 */
		public static Bitmap decodeBase64(String input) 
		{
		    byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		    return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
		} 
		
	


	/**
	 * Reads the profile of the first account in Controller.mDomainAccounts and shows it; it runs
	 * at start and again after each successful save.
	 */
	class Leer_usuario extends AsyncTask<String, String, String> {

        /**
         * Antes de empezar el background thread Mostrar Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so the user cannot interact with the form while it is being filled.
            pDialog = new ProgressDialog(UsuarioActivity.this);
            pDialog.setMessage(getString(R.string.cargando));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * leer usuario
         * */
		@SuppressLint("SimpleDateFormat")
		@Override
        protected String doInBackground(String... args) 
		{
	        // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        // The account key sent to the server is the first entry of Controller.mDomainAccounts,
	        // the same key used when saving.
	        params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_lee_usuarios, "GET", params);
            // Check your log cat for JSONReponse
            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);
                Log.i("El success1 = ", " "+success);
                // Only success 1 counts as a found profile; any other value, or a JSON error,
                // leaves leido_ok false.
                if (success == 1) {
                	leido_ok = true;

                    // usuario found
                    // Getting Array of usuario
                    jsonusuarios = json.getJSONArray(TAG_USUARIOS);

                    // looping through All usuario
                    for (int i = 0; i < jsonusuarios.length(); i++) {
                        // Each row overwrites the same fields, so when several rows come back the
                        // last one wins.
                        JSONObject c = jsonusuarios.getJSONObject(i);

                        // Storing each json item in variable
                        alias_out = c.getString(TAG_ALIAS);
                        email_out = c.getString(TAG_EMAIL);
                        telefono_out = c.getString(TAG_TELEFONO);
                        cpostal_out = c.getString(TAG_CPOSTAL);
                        num_comen_out = c.getString(TAG_CANTI_COMEN);
                        foto_out = c.getString(TAG_FOTO);
                        notifi_out = c.getString(TAG_NOTIFI);
                        num_auto = c.getString(TAG_AUTO);
                    }
                } else {
                	leido_ok = false;
                	// With no profile stored, notifications default to on.
                	notifi_out = "SI";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                leido_ok = false;
            }

            return null;
        }

        /**
         * Despues de completar la tarea
         * Borrar progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // Dismiss the progress dialog
            pDialog.dismiss();
            // updating UI from Background Thread
            runOnUiThread(new Runnable() {
			// onPostExecute already runs on the main thread, so this runnable is executed right
			// away.
			@Override
			public void run() {
				// Actualizar parsed JSON data en  TextView
				if(leido_ok)
				{
					 alias.setText(alias_out);
					 cpostal.setText(cpostal_out);
					 telefono.setText(telefono_out);
					 email.setText(email_out);
					 num_comentarios.setText(num_comen_out);
					 // Only the exact text "SI" checks the box; any other value unchecks it.
					 if(notifi_out.equals("SI"))
					 {
						 check_noti.setChecked(true);
					 }
					 else check_noti.setChecked(false);

					// An empty foto field keeps the default background; otherwise the Base64 JPEG
					// is decoded and shown.
					if(!foto_out.equals("")){
							foto_usuario.setBackgroundResource(0);
							
				            byte[] gzipBuff =  Base64.decode(foto_out, Base64.DEFAULT);
				            ByteArrayInputStream memstream = new ByteArrayInputStream(gzipBuff,0,gzipBuff.length);
				            ByteArrayOutputStream tempArrayOutputStream = new ByteArrayOutputStream(gzipBuff.length);
				            Bitmap imagebitmap = BitmapFactory.decodeStream(memstream);
							foto_usuario.setImageBitmap(imagebitmap);
							}
					 // For example, an auto value of "25" is shown as 1025.
					 int regist = Integer.parseInt(num_auto)+1000;
					 reg_usu.setText(String.valueOf(regist));

				}
				else {
					// A failed read shows an empty form with notifications checked, matching the
					// default set in doInBackground.
					notifi_out = "SI";
					check_noti.setChecked(true);
				}
			}
		});
		}
	}
	
	/**
	 * Sends the form to the server, trying the register endpoint and then the update endpoint with
	 * the same parameters.
	 */
	class actualizar_usuario extends AsyncTask<String, String, String> 
		{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
        }

        /**
         * actualizar usuario
         * */
		@SuppressLint("SimpleDateFormat")
		@Override
        protected String doInBackground(String... args) 
		{
			// Reset before each attempt so a failure never reports an earlier success.
			grabado_ok = false;
			foto_usuario_envio = "";		
	    	
			 //Pillar la fecha actual
			Date d = new Date();  
			// The date has a four-digit year and two-digit month and day joined by hyphens;
			// Locale.US keeps the digits Western.
			SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String fecha_f = sdfc.format(d);
			
			// A newly picked photo is re-encoded as JPEG at quality 30; without one, the Base64
			// string read from the server is sent back unchanged.
			if(foto_usuario_in!=null)
			{
			    ByteArrayOutputStream stream = new ByteArrayOutputStream();  
			    foto_usuario_in.compress(Bitmap.CompressFormat.JPEG, 30, stream);
			    foto_usuario_envio = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
			    Log.i("foto_usuario_in ","" + String.valueOf(foto_usuario_in));
			    Log.i("foto_usuario_envio ", ""+foto_usuario_envio);
			}
			else foto_usuario_envio = foto_out;
	        // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        // Both fechaalta and fechaactuali get today's date; the server decides which one
	        // applies.
	        params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
	        params.add(new BasicNameValuePair("alias", alias_in));
	        params.add(new BasicNameValuePair("cpostal", cpostal_in));
	        params.add(new BasicNameValuePair("telefono", telefono_in));
	        params.add(new BasicNameValuePair("email", email_in));
	        params.add(new BasicNameValuePair("fechaalta", fecha_f));
	        params.add(new BasicNameValuePair("fechaactuali", fecha_f));
	        params.add(new BasicNameValuePair("foto", foto_usuario_envio));
	        params.add(new BasicNameValuePair("notifi", notifi_in));
	  
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_graba_usuarios, "GET", params);
            // Check your log cat for JSONReponse
            try {
                // Checking for SUCCESS TAG
                int success1 = json.getInt(TAG_SUCCESS);
                Log.i("El success1 de usuario = ", " "+success1);
                // Success 1 from the register endpoint means a new profile was created.
                if (success1 == 1) {
                	grabado_ok = true;
                } 
                else				
                { 
                    // Any other reply is taken to mean the profile already exists, so the same
                    // parameters go to the update endpoint.
                    JSONObject json2 = jParser.makeHttpRequest(url_act_usuarios, "GET", params);

                    try {
                    	// Checking for SUCCESS TAG
                    	int success2 = json2.getInt(TAG_SUCCESS);
                    	Log.i("El success2 de usuario= ", " "+success2);
                    	if (success2 == 1) {
                    		grabado_ok = true;
                    	} 
                        else
                        {
                        	// The update's "message" field is logged only when the update fails.
                        	String mensaje = json2.getString("message");
                        	Log.i("Retorno del acceso : ", mensaje);
                        	grabado_ok = false;
                        }
                   
                    } catch (JSONException e) {
                        e.printStackTrace();
                        grabado_ok = false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                grabado_ok = false;
            }
            return null;
        }

        /**
         * Despues de completar la tarea
         * Borrar progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // Dismiss the progress dialog
            pDialog.dismiss();
             // updating UI from Background Thread
            runOnUiThread(new Runnable() 
            {
                // The dismissed pDialog is the one opened by verificar_email_usuario, since this
                // task shows none of its own.
                public void run()
                {
        		if(grabado_ok)
				{
					Toast toast1 =Toast.makeText(UsuarioActivity.this, R.string.perfilenviado,Toast.LENGTH_SHORT);  
					toast1.show();
					// Redraws the photo from the exact Base64 payload just sent.
					byte[] gzipBuff = Base64.decode(foto_usuario_envio, Base64.DEFAULT);
					ByteArrayInputStream memstream = new ByteArrayInputStream(gzipBuff,
							0, gzipBuff.length);
					ByteArrayOutputStream tempArrayOutputStream = new ByteArrayOutputStream(
							gzipBuff.length);
					Bitmap imagebitmap = BitmapFactory.decodeStream(memstream);
					foto_usuario.setImageBitmap(null);
					foto_usuario.setImageBitmap(imagebitmap);
					// Marks the user as registered in the shared Controller state.
					Controller.usuario_registrado = true;

					// Re-reads the profile so the comment count and registration number reflect
					// the server's stored data.
					new Leer_usuario().execute();
				}
				else Toast.makeText(UsuarioActivity.this, R.string.perfil_incorrecto, Toast.LENGTH_SHORT).show();
                   }
            });
		}
	}

	/**
	 * Opens the "sending" dialog and hands control to actualizar_usuario; doInBackground makes no
	 * network call.
	 */
	class verificar_email_usuario extends AsyncTask<String, String, String> {
		
        /**
         * Antes de empezar el background thread Mostrar Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // This dialog must stay up across the hand-off; it is closed by actualizar_usuario or,
            // if email_ok is false, here.
            pDialog = new ProgressDialog(UsuarioActivity.this);
            pDialog.setMessage(getString(R.string.enviando));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * verificar email (siempre se da por valido)
         * */
		@Override
        protected String doInBackground(String... args) 
		{
        	email_ok = true;
           return null;
        }

        /**
         * Despues de completar la tarea
         * lanzar la actualizacion o borrar progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // updating UI from Background Thread
            runOnUiThread(new Runnable() {
                public void run() {
                	
                	if(email_ok)
					{
                			// The dialog is deliberately left open; the next task closes it.
                			new actualizar_usuario().execute();
                	}
                	else {
                		pDialog.dismiss();
                	}
                }
            });

		}
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean superval = false;
	    // Only the back key is passed to the default handling, after setting RESULT_OK with the
	    // launching intent; every other key returns false.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        setResult(RESULT_OK, getIntent());
	        superval = super.onKeyDown(keyCode, event);  
	    }
	    return superval;
	}


		@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.usuario, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId()) {
		// Up navigation returns to the parent activity and consumes the event.
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
