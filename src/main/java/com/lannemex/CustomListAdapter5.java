/*
 * Renders a list of comments tied to stores, one row per map, inflating listacomentariosusu only
 * when no recycled view is supplied. getView fills the title, store name, store town, date and
 * opinion. It converts the date from yyyy-mm-dd to dd/mm/yyyy and maps a rating in steps of five
 * to a star drawable. The store photo is always decoded from Base64 text, so every row must carry
 * that field.
 */
package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomListAdapter5 extends BaseAdapter {

    private Activity activity;
    /**
     * Rows are maps read through the keys titulo, nombre, pobla_tienda, valor, fototienda, fecha
     * and opinion.
     */
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;

    /**
     * The inflater is taken from the activity once, and the row list is kept by reference.
     */
    public CustomListAdapter5(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }
      
    
    @SuppressLint({ "NewApi", "InflateParams" }) @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled view skips inflation and has all its fields overwritten below.
        if(convertView==null)
            vi = inflater.inflate(R.layout.listacomentariosusu, null);
        	 
        ImageView thumb_image=(ImageView)vi.findViewById(R.id.fototienda);
        TextView titulo_comen=(TextView)vi.findViewById(R.id.titulo_comen); 
        TextView nombre_tienda=(TextView)vi.findViewById(R.id.nombre_tienda); 
        TextView pobla_tienda=(TextView)vi.findViewById(R.id.pobla_tienda);
        TextView fecha_com=(TextView)vi.findViewById(R.id.fecha_comentario);
        TextView opinion_lista=(TextView)vi.findViewById(R.id.opinion_lista); 
                
        ImageView media_0=(ImageView)vi.findViewById(R.id.media_0_lis);
        // Making media_0 visible on each call keeps the rating image shown on recycled rows.
        media_0.setVisibility(View.VISIBLE);
        
        // The typeface is built from the asset file on every call.
        Typeface tf = Typeface.createFromAsset(vi.getContext().getAssets(), "Lato-Regular.ttf");
 	   	
       titulo_comen.setTypeface(tf); 
	   nombre_tienda.setTypeface(tf); 
	   fecha_com.setTypeface(tf); 
	   pobla_tienda.setTypeface(tf); 
	   opinion_lista.setTypeface(tf); 
	  
	   
	   HashMap<String, String> localhash = new HashMap<String, String>();
       localhash = data.get(position);	
       
       String titulo = localhash.get("titulo");
       String nom_tienda = localhash.get("nombre");
       String poblatienda= localhash.get("pobla_tienda");
       String valor_str = localhash.get("valor");
       String image= localhash.get("fototienda");
       String fecha_str = localhash.get("fecha");
       String comentario= localhash.get("opinion");
       
       // Characters 8 to 9, 5 to 6 and 0 to 3 give day, month and year. A fecha shorter than ten
       // characters throws StringIndexOutOfBoundsException.
       String fecha = fecha_str.substring(8, 10)+"/"+fecha_str.substring(5, 7)+"/"+fecha_str.substring(0, 4);
       
       titulo_comen.setText(titulo);
       nombre_tienda.setText(nom_tienda);
       pobla_tienda.setText(poblatienda);
       fecha_com.setText(fecha);
       opinion_lista.setText(comentario);

       // A valor that is not a plain integer throws NumberFormatException.
       int valor = Integer.parseInt(valor_str);
	   
	   // rating in steps of 5 (0..50) -> star image
	   switch (valor){    		    			
	   // valor divided by ten names the drawable, so 20 selects poi_valor2. A value outside the
	   // eleven multiples of five leaves media_0 with its previous image.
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

       
    	   // fototienda is decoded with no empty check. A null value throws, and bytes that are
    	   // not an image make decodeStream return null, which clears the view.
    	   byte[] gzipBuff3 = Base64.decode(image, Base64.DEFAULT);

    	   ByteArrayInputStream memstream3 = new ByteArrayInputStream(gzipBuff3, 0, gzipBuff3.length);                  
    	   final ByteArrayOutputStream output3 = new ByteArrayOutputStream(gzipBuff3.length);

    	   Bitmap imagebitmap3 = BitmapFactory.decodeStream(memstream3);
    	   thumb_image.setImageBitmap(imagebitmap3);
       
	   
        // The refilled view is returned for this position.
        return vi;
    }
}
