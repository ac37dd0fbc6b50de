/*
 * Builds rows for a list of comments from maps of strings, inflating listacomentariostienda only
 * when no recycled view is passed in. For each position it fills the title, user alias, date,
 * comment count and opinion. It shows a reply block with its own date only when the row has a
 * reply text. A rating in steps of five picks a star drawable, and the profile photo comes from
 * Base64 data or a default drawable. Dates arrive as yyyy-mm-dd and are shown as dd/mm/yyyy. The
 * date, rating, reply and photo fields are used without null checks, so each row must carry them.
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

public class CustomListAdapter4 extends BaseAdapter {

    private Activity activity;
    /**
     * Rows are maps read through the keys titulo, alias, valor, foto, fecha, canti_comen, opinion,
     * fecha_respuesta and respuesta.
     */
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;

    /**
     * The list is kept by reference and the inflater is fetched once, so later changes to the
     * caller's list show up in getCount.
     */
    public CustomListAdapter4(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position serves as the id, so ids are not stable across insertions or removals.
        return position;
    }
      
    
    @SuppressLint({ "NewApi", "InflateParams" }) @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // Only a null convertView is inflated; a recycled row is refilled in place, which is why
        // every view is set again below.
        if(convertView==null)
            vi = inflater.inflate(R.layout.listacomentariostienda, null);
        	 
        ImageView thumb_image=(ImageView)vi.findViewById(R.id.fotoperfil);
        TextView titulo_comen=(TextView)vi.findViewById(R.id.titulo_comen); 
        TextView nombre_usuario=(TextView)vi.findViewById(R.id.nombre_usuario); 
        TextView fecha_comentario=(TextView)vi.findViewById(R.id.fecha_comentario); 
        TextView cantidad_comentarios=(TextView)vi.findViewById(R.id.cantidad_comentarios); 
        TextView opinion_lista=(TextView)vi.findViewById(R.id.opinion_lista); 
        
        TextView parentesis_iz=(TextView)vi.findViewById(R.id.parentesis_lis); 
        TextView parentesis_der=(TextView)vi.findViewById(R.id.comentarios_lis); 

        TextView text_respuesta=(TextView)vi.findViewById(R.id.text_respuesta); 
        TextView fecha_respuesta=(TextView)vi.findViewById(R.id.fecha_respuesta); 
        TextView respuesta_lista=(TextView)vi.findViewById(R.id.respuesta_lista); 
        
        ImageView media_0=(ImageView)vi.findViewById(R.id.media_0_lis);
        // media_0 is made visible on every call, so the rating image shows even on a recycled row.
        media_0.setVisibility(View.VISIBLE);
        
        // A new typeface is created from the asset file on each call and applied to all ten text
        // views.
        Typeface tf = Typeface.createFromAsset(vi.getContext().getAssets(), "Lato-Regular.ttf");
 	   	
       titulo_comen.setTypeface(tf); 
	   nombre_usuario.setTypeface(tf); 
	   fecha_comentario.setTypeface(tf); 
	   cantidad_comentarios.setTypeface(tf); 
	   opinion_lista.setTypeface(tf); 
	   parentesis_iz.setTypeface(tf); 
	   parentesis_der.setTypeface(tf);
	   
	   text_respuesta.setTypeface(tf); 
	   fecha_respuesta.setTypeface(tf); 
	   respuesta_lista.setTypeface(tf);
	   
	   HashMap<String, String> localhash = new HashMap<String, String>();
       localhash = data.get(position);	
       
       String titulo = localhash.get("titulo");
       String nombre_usu = localhash.get("alias");
       String valor_str = localhash.get("valor");
       String image= localhash.get("foto");
       String fecha_str = localhash.get("fecha");
       String canti_com_str= localhash.get("canti_comen");
       String comentario= localhash.get("opinion");
       String fecha_respuest= localhash.get("fecha_respuesta");
       String respuest_lista= localhash.get("respuesta");
       
       // The day comes from characters 8 to 9, the month from 5 to 6 and the year from 0 to 3. A
       // fecha shorter than ten characters throws StringIndexOutOfBoundsException, and a null one
       // throws NullPointerException.
       String fecha = fecha_str.substring(8, 10)+"/"+fecha_str.substring(5, 7)+"/"+fecha_str.substring(0, 4);
       
       titulo_comen.setText(titulo);
       nombre_usuario.setText(nombre_usu);
       fecha_comentario.setText(fecha);
       cantidad_comentarios.setText(canti_com_str);
       opinion_lista.setText(comentario);
       // The reply views are shown for a row with a reply and hidden again for one without, so a
       // recycled row never keeps a previous row's reply.
       if (!respuest_lista.equals("")){
	       // fecha_respuesta is only sliced when a reply exists, so it needs ten characters only
	       // for rows with a non-empty respuesta.
	       String fecha_respuesta_str = fecha_respuest.substring(8, 10)+"/"+fecha_respuest.substring(5, 7)+"/"+fecha_respuest.substring(0, 4);
           fecha_respuesta.setText(fecha_respuesta_str);
           respuesta_lista.setText(respuest_lista);
           
           text_respuesta.setVisibility(View.VISIBLE);
     	   fecha_respuesta.setVisibility(View.VISIBLE);
     	   respuesta_lista.setVisibility(View.VISIBLE);
       }else{
           // GONE, unlike INVISIBLE, removes the reply views' space, so rows without a reply take
           // less height.
           text_respuesta.setVisibility(View.GONE);
     	   fecha_respuesta.setVisibility(View.GONE);
     	   respuesta_lista.setVisibility(View.GONE);
       }

       // parseInt throws NumberFormatException when valor is not a plain integer.
       int valor = Integer.parseInt(valor_str);
	   
	   // rating in steps of 5 (0..50) -> star image
	   switch (valor){    		    			
	   // valor divided by ten gives the number in the drawable name, so 35 selects poi_valor3_5. A
	   // value outside the eleven cases matches nothing, and media_0 keeps whatever image it had
	   // before, which on a recycled row is the previous row's stars.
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

       // An empty foto shows the default perfil_hombre drawable; a null foto throws
       // NullPointerException here.
       if (image.equals("")) {
    	   thumb_image.setImageResource(R.drawable.perfil_hombre);

       }else{
    	   // If the decoded bytes are not an image, decodeStream returns null and setImageBitmap
    	   // clears the thumbnail.
    	   byte[] gzipBuff3 = Base64.decode(image, Base64.DEFAULT);

    	   ByteArrayInputStream memstream3 = new ByteArrayInputStream(gzipBuff3, 0, gzipBuff3.length);                  
    	   final ByteArrayOutputStream output3 = new ByteArrayOutputStream(gzipBuff3.length);

    	   Bitmap imagebitmap3 = BitmapFactory.decodeStream(memstream3);
    	   thumb_image.setImageBitmap(imagebitmap3);
       }
	   
        // The filled view is returned for the list to display at this position.
        return vi;
    }
}
