package com.lannemex;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows one shop as a marker on a map. Position, name and distance arrive as string extras.
 */
public class Mapatienda extends FragmentActivity  {
	
	private GoogleMap mMap; //Objeto manejador del mapa	
	private double lat=0,lon=0;
	private String nom="",dis="";
	protected TextView cabecera,distanciaa;
    protected ImageView boton_retro_mapa;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapatienda);
		cabecera = (TextView) findViewById(R.id.cabecera_apli_mapa);
	    Typeface font2 = Typeface.createFromAsset(getAssets(),"Lato-Regular.ttf");
		distanciaa = (TextView) findViewById(R.id.distan8);
		boton_retro_mapa = (ImageView) findViewById(R.id.boton_retro_mapa);

		
		distanciaa.setTypeface(font2);
		cabecera.setTypeface(font2);
		
		boton_retro_mapa.setOnClickListener(new View.OnClickListener() {            	
        	@Override
        	public void onClick(View v) {
        		Mapatienda.this.finish(); 
        	}
        });
		
		// get intent data  
	    Intent i = getIntent();  
	    Bundle extras = i.getExtras();
	    if(extras !=null)  
	    {  
	    	
	    	// param1 and param2 must be numeric strings; a missing value makes parsing throw.
	    	lat=Double.parseDouble(extras.getString("param1"));  
	    	lon=Double.parseDouble(extras.getString("param2"));
	    	nom=extras.getString("param3");
	    	// Without extras, the name and distance stay empty strings and the marker sits at 0,0.
	    	dis=extras.getString("param4"); //Km
	    }  

    	// Quitar los ceros que hay delante de la distancia
	   	String distan_str=dis.replaceFirst("^0*", "");
	   	// Stripping zeros turns "0,75" into ",75", so a zero is put back in front; "003,5" becomes
	   	// "3,5", and "000" becomes empty.
	   	if (distan_str.length()>0 && distan_str.charAt(0)==',') distan_str="0"+distan_str;
	   	
    	distanciaa.setText(distan_str); 
    	cabecera.setText(nom);
	
		//LLAMADA AL MAPA DIRECTAMENTE SIN BOTON
		//Obtener el Map Fragment (si existe).
		setUpMapIfNeeded();
	}
    
    //Al volver a la actividad se comprueba de nuevo el mapa
    @Override
    protected void onResume() {
        super.onResume();
        // getMap may return null while the map is not ready, so the setup is retried on every
        // resume.
        setUpMapIfNeeded();
    }
    
	private void setUpMapIfNeeded() {
		    // Once mMap is set, later resumes do nothing, so the marker is added only once.
		    if (mMap == null) {
			    mMap = ((SupportMapFragment)getSupportFragmentManager()
			        .findFragmentById(R.id.map)).getMap();
			    //A partir de aquí ya se puede trabajar con el objeto mMap
			    //Comenzar a añadir los marcadores (método al final)
			    if (mMap != null)
			    {
			        setUpMap();
			    }
		    }
	}
	

	private void setUpMap() {
	    // Se añade el marcador de la tienda con su nombre
	    LatLng POSICION = new LatLng(lat, lon);
	    
	    mMap.addMarker(new MarkerOptions()
	    		.position(POSICION)
	    		.title(nom)).showInfoWindow();
	
	    
	    // Movemos la cámara instantáneamente hacia la ubicación con un zoom del nivel 10.
	    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(POSICION, 10));
	    // Zoom animado hasta el nivel 17
		  mMap.animateCamera(CameraUpdateFactory.zoomTo(17),2000,null);
	    
	   
	}
	

}
