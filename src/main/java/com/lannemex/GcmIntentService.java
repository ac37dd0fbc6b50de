package com.lannemex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles GCM intents on the IntentService worker thread. A data message carrying a "price" extra
 * starts a chain of AsyncTasks: leer_usuario, then LoadOfertasdeldia, then grabar_acceso. The
 * thread waits on the latch until the chain ends, so every path through the chain must count it
 * down exactly once.
 */
public class GcmIntentService extends IntentService {

    /**
     * Fixed ID, so each new notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;

    NotificationCompat.Builder builder;

    public static final String TAG = "GCM OIM";

	// url to get all products list
	private static String url_ofertas_del_dia = "https://www.comerciosapp.com/bbdd_app/lee_promos_del_dia_cata_new.php";
	private String url_lee_usuarios = "https://www.comerciosapp.com/bbdd_app/lee_usuarios.php";	
	private static String url_graba_acceso = "https://www.comerciosapp.com/bbdd_app/reg_accesos_new.php";
			
	private static String mensaje="",message="";
	private LocationManager locManager;
	private LocationListener locListener;
	private CountDownLatch trabajo;
	private static int num_ofertas= 0;
	private boolean leido_ok=false;
	private String notifi="";
	String torres= new String();
	JSONParser jParser = new JSONParser();
    JSONArray productos = null;
    JSONArray jsonusuarios = null;
    // Nodos Usuarios_
    private static final String TAG_SUCCESS = "success";
	private static final String TAG_USUARIOS = "usuarios";
    private static final String TAG_NOTIFI = "notifi";
    // Products JSONArray
	private static final String TAG_PRODUCTOS = "productos";
		private static final String TAG_TEXTOFERTA = "textoferta";
		private static final String TAG_USUARIOID = "usuarioid";
	
	private Controller aController = null;
	private static final String GOOGLE_ACCOUNT = "com.google";
	/**
	 * Static, so the last value read stays visible to the tasks and is sent with each access
	 * record.
	 */
	public static String version = "";
	/**
	 * Sent as the "idioma" parameter when offers are requested; overwritten on every handled
	 * intent.
	 */
	public static String idioma_telef="es";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
    	// Obtengo el idioma del telefono
    	Locale idioma = getResources().getConfiguration().locale;
    	// Only the language part is kept, for example "es" from "es_ES".
    	idioma_telef = idioma.getLanguage();
    	Log.i("Idioma del telefono:",idioma_telef+" "+idioma);

		// Obtengo la version de la app(parte I)
		try {
			PackageInfo infoo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version = infoo.versionName;
		} catch (Exception e) {
			Log.e("YourActivity", "Error getting version");
		}
        
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Error and deleted-message types are shown as raw notifications and skip the
                // offer lookup.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

                // Without a "price" extra the message is ignored and the wake lock is released at
                // once.
                message = intent.getExtras().getString("price");
                if (message != null)
                {
                	
                	//Sacar la latitud y longitud preguntando al GPS
            		comenzarLocalizacion();
            		

                	
                	// obtener cuentas del usuario
            		
            		trabajo = new CountDownLatch(1);
                	// Every task's onPostExecute runs on the main thread, not this one. That is
                	// why blocking here on the latch does not stall the chain.
                	new leer_usuario().execute();
                	// espero a que acaben las tareas antes de soltar el wake lock
                	try {
                		// If interrupted, execution falls through and the wake lock is released
                		// while the tasks may still be running.
                		trabajo.await();
                	} catch (InterruptedException e) {
                		e.printStackTrace();
                	}
                }
            }
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    @Override
    public void onDestroy() {
    	// Stops the GPS updates registered in comenzarLocalizacion; they would otherwise outlive
    	// the service.
    	if (locListener != null) locManager.removeUpdates(locListener);
    	super.onDestroy();
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code and flags are both 0, so every notification reuses the same PendingIntent
        // to IntroActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, IntroActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                0);    /*lanzo IntroActivity al pulsar la notificacion */


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.app_name))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setLights(0xffffffff, 1, 0)
        .setAutoCancel(true)
        .setSound(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.silba))
        .setContentText(msg);

        Log.i("Dentro de la notif push: ",""+msg);

        if (msg != null)
        {
        	mBuilder.setContentIntent(contentIntent);
        	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }  
        
    }



	////////////////////////////////////////////////////////////////////////
	//¿Dónde estoy?. Usando el GPS.
	private void comenzarLocalizacion()
	{
	    //Obtenemos una referencia al LocationManager
		 locManager =
	    (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		 
	   
		
	    //Obtenemos la última posición conocida
		Criteria criterio = new Criteria();
	
	    //Mostramos la última posición conocida
	    torres= locManager.getBestProvider(criterio, false);
        	// Publishes the cached fix straight away, because the first live update may take up to
        	// 90 s.
        	Location loc = locManager.getLastKnownLocation(torres);
	        mostrarPosicion(loc);
	
	        
	        //Nos registramos para recibir actualizaciones de la posición
			
			
			if (locListener != null) locManager.removeUpdates(locListener);
	        locListener = new LocationListener() {
	            public void onLocationChanged(Location location) {
	                mostrarPosicion(location);
	            }
				public void onProviderDisabled(String provider){
				}
				public void onProviderEnabled(String provider){
					// Re-reads the best provider and re-registers, since the newly enabled
					// provider may now be the better choice.
					comenzarLocalizacion();
				}
				public void onStatusChanged(String provider, int status, Bundle extras){
					Log.i("", "Provider Status: " + status);
				}
			};
		    // One update at most every 90000 ms (90 s); a minimum distance of 0 means any movement
		    // qualifies.
		    locManager.requestLocationUpdates(torres, 90000,0, locListener);

	}
	/**
	 * A null location keeps the previous coordinates and only raises Controller.sin_posicion.
	 */
	private void mostrarPosicion(Location loc) {
    	if(loc != null)
    	{
    		Log.i("posicion: ", String.valueOf(loc.getLatitude() + " - " + String.valueOf(loc.getLongitude())));
    		Controller.mi_latitud=loc.getLatitude();
    		Controller.mi_longitud=loc.getLongitude();
    		Controller.sin_posicion=false;
    	}
    	else
    	{
    		Controller.sin_posicion=true;
    		Log.e("Posición no encontrada",String.valueOf(Controller.mi_latitud));
    	}
    }
	
	////////////////////////////////////////////////////////////////////////
	
	// escribo datos en tabla accesos de mysql
    class grabar_acceso extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * grabar
         * */
		protected String doInBackground(String... args) {
        	// Day and timestamp come from one Date so they always agree. Locale.US keeps the
        	// digits ASCII.
        	Date fecha = new Date();
            SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String fecha_f=sdfc.format(fecha);
            String fecha_ahora=sdf.format(fecha);
            
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The first account collected by leer_usuario identifies the user.
			params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));
			params.add(new BasicNameValuePair("fecha", fecha_f));
			params.add(new BasicNameValuePair("momento", fecha_ahora));
			params.add(new BasicNameValuePair("coditienda", ""));
			params.add(new BasicNameValuePair("refpro", ""));
			params.add(new BasicNameValuePair("seccion", ""));
			params.add(new BasicNameValuePair("carrito", ""));
			params.add(new BasicNameValuePair("funcion", "recibe push"));
			params.add(new BasicNameValuePair("latitud", Double.toString(Controller.mi_latitud)));
			params.add(new BasicNameValuePair("longitud", Double.toString(Controller.mi_longitud)));
			params.add(new BasicNameValuePair("version", version));
			
            // getting JSON Object
            JSONObject json = jParser.makeHttpRequest(url_graba_acceso, "GET", params);

            // Check your log cat for JSON reponse
    		int success=0;
            try {
                // Checking for SUCCESS TAG
                success = json.getInt(TAG_SUCCESS);
                Log.i("El success1 = ", " "+ success);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
            
        }


        protected void onPostExecute(String file_url) {
        	// This is the terminal step of the chain when offers were found.
        	trabajo.countDown();
        }	

	}

	class leer_usuario extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Lee si el usuario tiene activadas las notificaciones
         * */
        @SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {

			
			// obtener el usuario registrado en el telefono
	        AccountManager account_manager = AccountManager.get(GcmIntentService.this);
	        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
	        	            
	        if (account_manager != null)
	        {
	            Account[] accounts = account_manager.getAccountsByType(GOOGLE_ACCOUNT);
	            for (Account account : accounts) {
	                // The list is static and grows across intents; the duplicate check keeps one
	                // entry per account, and the first entry stays the user ID.
	                if (emailPattern.matcher(account.name).matches() && !Controller.mDomainAccounts.contains(account.name)) {
	                	Controller.mDomainAccounts.add(account.name);
	                    Log.i(TAG, account.name);
	                }
	            }
	            // sin cuenta no hay usuario que leer ni avisar
	            if (Controller.mDomainAccounts.isEmpty()) return null;
	            Log.i("GCM OIM el primero: ", Controller.mDomainAccounts.get(0));
	        }
        	        	
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("usuarioid", Controller.mDomainAccounts.get(0)));

            // getting JSON Object
            JSONObject json = jParser.makeHttpRequest(url_lee_usuarios, "GET", params);

            // Check your log cat for JSON reponse
            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);
                Log.i("El success1 = ", " "+ success);
                if (success == 1) {
    				// Usuario encontrado
    				jsonusuarios = json.getJSONArray(TAG_USUARIOS);

    				// recorrer los usuarios
    				for (int i = 0; i < jsonusuarios.length(); i++) {
    					JSONObject c = jsonusuarios.getJSONObject(i);
    					// If several rows come back, the last row's value wins.
    					notifi = c.getString(TAG_NOTIFI);	    
    					leido_ok=true;
    				}
    				
    			} else {
    				// usuario no encontrado
    				notifi = "SI";
    			
    			}
				} catch (JSONException e) {
					e.printStackTrace();
					notifi = "SI";
					
				}
			
			return null;
            
        }


        protected void onPostExecute(String file_url) {
        		
			// Any value other than "SI" ends the chain here with no notification.
			if (notifi.equals("SI")){
					new LoadOfertasdeldia().execute();
			}
			else trabajo.countDown();
        	
        }
	}
	
	 ////////////// Busca las promociones del dia que esten a menos de la distancia 
	 ////////////// indicada en cada una respecto a la posicion del telefono
	 class LoadOfertasdeldia extends AsyncTask<String, String, String> {

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	        }

	        @SuppressLint("SimpleDateFormat")
			protected String doInBackground(String... args) {
			String url_all_productos = url_ofertas_del_dia;
			mensaje = getString(R.string.novedades_msg);
			// Reset on every run, because the count decides whether a notification is sent.
			num_ofertas= 0;
				// Si la latitud es 0 es que hay problema y la busco en el sharedprefs
	    		Log.i("Latitud del controller",""+Controller.mi_latitud);
	    		// The comparison is exact: only a latitude of exactly 0.0 falls back. A missing
	    		// stored value parses as 0 from the default "0".
	    		if (Controller.mi_latitud.equals(0.0)){
	    			SharedPreferences prefs = getSharedPreferences("catalunyaloc", Context.MODE_PRIVATE);
	    			Controller.mi_latitud=Double.parseDouble(prefs.getString("latitud", "0"));
	    			Controller.mi_longitud=Double.parseDouble(prefs.getString("longitud","0"));
	    			Log.i("Latitud leida: ",""+prefs.getString("latitud", ""));
	    		}
	    		Log.i("Latitud del controller despues sharedprefs",""+Controller.mi_latitud);  
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("actividad", "0"));
				params.add(new BasicNameValuePair("buscarprod", ""));
				params.add(new BasicNameValuePair("usuario", ""));
				params.add(new BasicNameValuePair("idioma", idioma_telef));

				Log.i("Buscando ofertas del dia para montar mensaje: ", " ");
				// getting JSON string from URL
		        JSONObject json = jParser.makeHttpRequest(url_all_productos, "GET", params);
		        
		        // Check your log cat for JSON reponse
		        try {
		            // Checking for SUCCESS TAG
		            int success = json.getInt(TAG_SUCCESS);

		            if (success == 1) {
		                // products found
		                // Getting Array of Products
		                productos = json.getJSONArray(TAG_PRODUCTOS);
		                // looping through All Products
		                for (int i = 0; i < productos.length(); i++) {
		                    JSONObject c = productos.getJSONObject(i);
		          

		                    String textoferta = c.getString(TAG_TEXTOFERTA);
		                    // This is the per-offer radius in km from the server; the offer is
		                    // kept only if the estimate is strictly below it.
		                    Double distancia = Double.parseDouble(c.getString("distancia"));
		                 	// Sacar la distancia de cada producto ( latitud y longitud )
		                 	// Distancia aproximada: suma de las diferencias en grados dividida entre 0,01322
		                 	Double lati=Double.parseDouble(c.getString("latitud"));
		                 	Double longi=Double.parseDouble(c.getString("longitud"));
			    			
			    			Double dif_lat= Controller.mi_latitud-lati;
			    			Double dif_lon= Controller.mi_longitud-longi;
			    			if (dif_lat<0) dif_lat=dif_lat * -1.0;
			    			if (dif_lon<0) dif_lon=dif_lon * -1.0;
			    			Double distancia1=dif_lat+dif_lon;
			    			// For example, differences of 0.01 and 0.01322 degrees sum to 0.02322,
			    			// which gives about 1.76 km.
			    			Double km= distancia1/0.01322;
			    			
			    			if (km<distancia) { 
			    				// Each offer becomes a line starting with "-", appended after the
			    				// novedades_msg header.
			    				mensaje=mensaje+"\n"+"-"+textoferta;
			    				num_ofertas=num_ofertas+1;
			    				Log.i("Promociones del dia para montar mensaje: "+num_ofertas," "+textoferta);

			    			} 

		                    
		                } 
		                
		            }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			return null;
			}


	        protected void onPostExecute(String file_url) {
	        	Log.i("numero de ofertas : ", ""+num_ofertas);
	        	// With zero offers nothing is shown or recorded, and the chain ends here.
	        	if (num_ofertas>0) {
					message = mensaje;
					sendNotification(message);
					// Stored in Controller as well as shown in the notification.
					Controller.message1 = message;
					// registro el acceso en la tabla accesos
					new grabar_acceso().execute();

					Log.i(TAG, "Received: " + message);

	        	}
	        	else trabajo.countDown();

	        	
	        }
	        
	 }
}
