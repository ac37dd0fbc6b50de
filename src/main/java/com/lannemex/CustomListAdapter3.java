/*
 * Feeds a list view with offer rows, one per map in the data list, inflating the promociones
 * layout only when the list hands back no recycled view. getView reads the row's map by key and
 * shows a play icon when the product link contains "youtube" in any letter case. It formats the
 * net price to two decimals and hides the price and unit when that price is zero. It turns the end
 * date from yyyy-mm-dd into dd/mm/yyyy and decodes a Base64 photo into the thumbnail. The list is
 * stored by reference, so getCount and getItem see whatever the caller's list holds at call time.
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomListAdapter3 extends BaseAdapter {

    private Activity activity;
    /**
     * Each element is one row, read in getView through the keys fotoofer, precioneto, textoferta,
     * univenta, fin_ofer, nomtienda and webprod.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * Each instance keeps the inflater of its own activity.
     */
    private LayoutInflater inflater=null;

    /**
     * The inflater is fetched once here from the activity, so getView can inflate rows without
     * looking up a service per row.
     */
    public CustomListAdapter3(Activity a, ArrayList<HashMap<String, String>> d) {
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

    /**
     * The id is the position itself, so a row's id changes when rows are inserted or removed ahead
     * of it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
      
    
    @SuppressLint("NewApi") 
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A non-null convertView is a recycled row, so every view below must be set again on each
        // call or it keeps the previous row's content.
        if(convertView==null)
            vi = inflater.inflate(R.layout.promociones, null);
        	
        TextView texto_precio=(TextView)vi.findViewById(R.id.pvp); 
        TextView texto_moneda=(TextView)vi.findViewById(R.id.moneda); 
        TextView texto_barra=(TextView)vi.findViewById(R.id.barra); 
        TextView texto_oferta=(TextView)vi.findViewById(R.id.textViewoferta); 
        TextView unidad_venta=(TextView)vi.findViewById(R.id.unidad_venta); 
        TextView fecha_fin_oferta=(TextView)vi.findViewById(R.id.fecha_fin_oferta); 
        TextView nom_tienda=(TextView)vi.findViewById(R.id.nombre_tienda);
                
        // The typeface is created from the asset file on every getView call and applied to each
        // text view except texto_oferta.
        Typeface tf = Typeface.createFromAsset(vi.getContext().getAssets(), "Lato-Regular.ttf");
        texto_precio.setTypeface(tf); 
        texto_moneda.setTypeface(tf); 
        texto_barra.setTypeface(tf); 
        unidad_venta.setTypeface(tf); 
        fecha_fin_oferta.setTypeface(tf); 
        nom_tienda.setTypeface(tf); 

        
        ImageView thumb_image=(ImageView)vi.findViewById(R.id.fotoproducto); 
        ImageView boton_play=(ImageView)vi.findViewById(R.id.boton_play); 
                
        HashMap<String, String> localhash = new HashMap<String, String>();
        localhash = data.get(position);
 
        String image= localhash.get("fotoofer");
                                
        String tipoiva="0";
        		String precioneto_str = localhash.get("precioneto");
        		String textoferta = localhash.get("textoferta");
        		String uni_venta= localhash.get("univenta");
        		String fin_oferta= localhash.get("fin_ofer");
        		String nomtienda= localhash.get("nomtienda");
        		String webprod= localhash.get("webprod");
        
        // A null webprod, or one without the substring, hides the play icon; INVISIBLE keeps the
        // icon's space in the layout. Lowercasing both sides makes a value containing "YouTube"
        // match as well.
        if (webprod!=null){
        	if (webprod.toLowerCase().contains("youtube".toLowerCase())){
        		boton_play.setVisibility(View.VISIBLE);
        	}else{
        		boton_play.setVisibility(View.INVISIBLE);
        	}
        }else{
    		boton_play.setVisibility(View.INVISIBLE);
        }
       
        // parseDouble throws NumberFormatException on text that is not a number and
        // NullPointerException when the key is missing, so each row needs a numeric precioneto.
        Double precioneto=Double.parseDouble(precioneto_str);
        Double precio_venta=0.0;
        
        // Codes 0 and 4 keep the net price, while codes 1 to 3 add the matching Controller rate: a
        // net price of 10.0 with a rate of 0.21 gives 12.1.
        if (tipoiva.equals("0")){precio_venta=precioneto;}
        if (tipoiva.equals("4")){precio_venta=precioneto;}
        if (tipoiva.equals("1")){precio_venta=precioneto+(precioneto*Controller.iva1);}
        if (tipoiva.equals("2")){precio_venta=precioneto+(precioneto*Controller.iva2);}
        if (tipoiva.equals("3")){precio_venta=precioneto+(precioneto*Controller.iva3);}

        // The pattern always prints two decimals and no grouping, so 12.1 becomes "12.10" and 0.5
        // becomes "0.50"; the decimal separator follows the default locale.
        String pattern = "###0.00";
		DecimalFormat formatter = new DecimalFormat(pattern);
		String precioventa = formatter.format(precio_venta);
        
		
		  // With a zero price both precioventa and uni_venta are blanked and texto_moneda and
		  // texto_barra are hidden, so the row shows no price line at all.
		  if (precio_venta==0) {
			  precioventa="";
			  uni_venta="";
			  texto_moneda.setVisibility(View.INVISIBLE);
			  texto_barra.setVisibility(View.INVISIBLE);
		  }else{
		      texto_moneda.setVisibility(View.VISIBLE);
		      texto_barra.setVisibility(View.VISIBLE);
		  }
		// fin_oferta must be non-null; a non-empty value needs at least ten characters, or the
		// substring calls throw StringIndexOutOfBoundsException.
		if (fin_oferta.equals("")) {
			fecha_fin_oferta.setVisibility(View.INVISIBLE);
		}else{
			// yyyy-mm-dd -> dd/mm/yyyy
			String fecha_fin = fin_oferta.substring(8, 10)+"/"+fin_oferta.substring(5, 7)+"/"+fin_oferta.substring(0, 4);
			fecha_fin_oferta.setText(fecha_fin);
			fecha_fin_oferta.setVisibility(View.VISIBLE);
		}
       
		  texto_precio.setText(precioventa);
		  texto_oferta.setText(textoferta);
		  unidad_venta.setText(uni_venta);
		  nom_tienda.setText(nomtienda);
		  
		// The photo is decoded only when nomtienda is non-empty; otherwise the image is cleared,
		// so a recycled row does not keep the previous row's image.
		if (!nomtienda.equals("")){
			
	   	   // Base64.DEFAULT accepts line breaks in the text, and bad Base64 throws
	   	   // IllegalArgumentException. If the bytes are not a decodable image, decodeStream
	   	   // returns null and the thumbnail is cleared.
	   	   byte[] gzipBuff3 = Base64.decode(image, Base64.DEFAULT);

	       ByteArrayInputStream memstream3 = new ByteArrayInputStream(gzipBuff3, 0, gzipBuff3.length);                  
	       final ByteArrayOutputStream output3 = new ByteArrayOutputStream(gzipBuff3.length);
	       
	       Bitmap imagebitmap3 = BitmapFactory.decodeStream(memstream3);
	       thumb_image.setImageBitmap(imagebitmap3);
		}else{
			thumb_image.setImageBitmap(null);
		}

        // The same view object, recycled or new, is returned filled for this position.
        return vi;
    }
}
