package com.lannemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Adapter for the store list; each row is a map of string fields, and every field read below must
 * be present and in the expected format.
 */
public class CustomListAdapter extends BaseAdapter {

	 private Activity activity;
	 private ArrayList<HashMap<String, String>> data;
	 /**
	  * Static and shared by all instances; each new adapter replaces it with the inflater of its
	  * own activity.
	  */
	 private static LayoutInflater inflater=null;
	 
	 

	
	 public CustomListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
	        activity = a;
	        data=d;
	 inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
	        
	       }
	 
	 public int getCount() {
		 return data.size();
		 }

	 /**
	  * Returns the position itself, not the row map; callers must use the position to index the
	  * data.
	  */
	 public Object getItem(int position) {
		 return position;
		 }
	 	
	 public long getItemId(int position) {
		 return position;
	  }

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A recycled row keeps the visibility, padding, text and images of the store it showed
	        // before, so every one of them is set again below.
	        View vi = convertView;
	        if (convertView == null)
	        vi = inflater.inflate(R.layout.activity_tienda, null);
	        
	               
	        TextView titleTextView = (TextView) vi.findViewById(R.id.nombre_tienda);
	        TextView texto_direc = (TextView) vi.findViewById(R.id.direc_dato);
	        TextView texto_coditien = (TextView) vi.findViewById(R.id.coditien);
	        TextView texto_poblaci = (TextView) vi.findViewById(R.id.poblaci_dato);
	        TextView texto_provinci = (TextView) vi.findViewById(R.id.provi_dato);
	        TextView texto_parrafo = (TextView) vi.findViewById(R.id.parraf);
	        TextView texto_distan = (TextView) vi.findViewById(R.id.distan);
	        
	        ImageView valora_pois = (ImageView) vi.findViewById(R.id.valora_pois);
	        
	        TextView cantidad_comentarios = (TextView) vi.findViewById(R.id.cantidad_comentarios_a);
	        TextView comentarios_lis_a = (TextView) vi.findViewById(R.id.comentarios_lis_a);
	        TextView parentesis_lis_a = (TextView) vi.findViewById(R.id.parentesis_lis_a);
	        
	        ImageView eti_cupon = (ImageView) vi.findViewById(R.id.eti_cupon);
	        TextView cupon_dto = (TextView) vi.findViewById(R.id.cupon_dto);
	        
	        // The font is loaded from the assets each time a row is bound.
	        Typeface tf = Typeface.createFromAsset(vi.getContext().getAssets(), "Lato-Regular.ttf");
	        
			titleTextView.setTypeface(tf);
			texto_direc.setTypeface(tf);
			texto_poblaci.setTypeface(tf);
			texto_provinci.setTypeface(tf);
			texto_parrafo.setTypeface(tf);
			texto_distan.setTypeface(tf);

			cantidad_comentarios.setTypeface(tf);
			comentarios_lis_a.setTypeface(tf);
			parentesis_lis_a.setTypeface(tf);
			
			cupon_dto.setTypeface(tf);
	        
	        ImageView thumb_image=(ImageView)vi.findViewById(R.id.fototienda); // Imagen pequeña
	        HashMap<String, String> resultp1 = new HashMap<String, String>();

	        // obtenemos mapa hash
	        resultp1 = data.get(position);

	        String currenttitle = resultp1.get("nombre");
			String coditien = resultp1.get("coditienda");
			String valor_str = resultp1.get("valor");
			String direcc = resultp1.get("direccion");
			String poblacion = resultp1.get("poblacion");
			String provincia = resultp1.get("provincia");
			String parrafo = resultp1.get("parrafo");
			String image = resultp1.get("fototienda");
			String distan = resultp1.get("distancia");
			String canti_com_str = resultp1.get("comenta");
			//Recojo las fechas de inicio y final de descuento, si hay:
			String ini_dto = resultp1.get("ini_dto");
			String fin_dto = resultp1.get("fin_dto");
			String dto = resultp1.get("dto");//Puede ser 100% (etiqueta regalo)
			String cupon = resultp1.get("cupon");//Puede ser un descuento en moneda
			String resta_cupon = resultp1.get("resta_cupon");
			
			//Recojo el evento de esa tienda:
			String evento = resultp1.get("evento");
			
			//Elimino todos los 0 a la izquierda
			String distan_str = distan.replaceFirst("^0*",""); 
			// Leading zeros are removed and a single zero is put back before a leading comma:
			// "0003,50" becomes "3,50" and "000,23" becomes ",23" and then "0,23". The stripped
			// text must not be empty, or charAt(0) throws, as it would for "000".
			String distan_str2;
			//Añado un cero si delante va directamente la coma
			if (distan_str.charAt(0) == ',') {//Para que no salga así: ,23 sale asi: 0,23
				distan_str2 = "0" + distan_str;
			} else {
				distan_str2 = distan_str;
			}
			
			// dto, cupon and resta_cupon must be integer strings; an empty or non-numeric value
			// throws NumberFormatException and the row is not drawn.
			int dto_int = 0;
	        dto_int = Integer.parseInt(dto);
	        int cupon_int = 0;
	        cupon_int = Integer.parseInt(cupon);
	        int resta_cupon_int = 0;
	        resta_cupon_int = Integer.parseInt(resta_cupon);
			
	        //Ahora: Sistema para detectar fecha actual y comparar las fechas de inicio y final de descuentos de las tiendas
	        Date fecha = new Date();
			//guardamos fecha y hora locales:
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			//Insertamos en un string con formato según el simpledateformat
			String fecha_str = dateFormat.format(fecha);
			// Formatting today with the day-only pattern and parsing it back drops the time of
			// day, so equals() matches a stored date that is the same day.
			Date fecha_hoy = null;
			try {
				fecha_hoy = dateFormat.parse(fecha_str);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// ini_dto and fin_dto are expected as yyyy-MM-dd; if either cannot be parsed it stays
			// null and the comparisons below throw.
			Date fecha_ini = null;
			try {
				fecha_ini = dateFormat.parse(ini_dto);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			Date fecha_fin = null;
			try {
				fecha_fin = dateFormat.parse(fin_dto);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Log.i("Fecha_dto_ini",""+fecha_ini);
			Log.i("Fecha_dto_fin",""+fecha_fin);
			Log.i("Fecha_hoy",""+fecha_hoy);
			Log.i("Dto",""+dto+" dto int. "+dto_int);
			Log.i("Cupon",""+cupon+" cupon int. "+cupon_int);
			Log.i("Cupones que quedan: ",""+resta_cupon+" resto de cupones int. "+resta_cupon_int);
			Log.i("Eventos: ",Controller.evento+" "+Controller.nom_evento);
			Log.i("Evento tienda: ",""+evento);
				
	        
	        // Label, padding and label text start from the no-offer state because the row may be
	        // recycled.
	        eti_cupon.setVisibility(View.INVISIBLE);
	        
	        titleTextView.setPadding(5, 0, 0, 0); //Me sitúo en el margen izquierdo para ver como queda a partir de aquí
	        
	        cupon_dto.setText("");
	        
	        //Si la fecha actual está entre la finalización y el comienzo de las ofertas...
	        boolean valida_dto_ini = false;
	        // Both ends are inclusive: the offer counts on its first and last day, and only while
	        // at least one coupon is left.
	        valida_dto_ini = fecha_ini.before(fecha_hoy) || fecha_ini.equals(fecha_hoy);
			boolean valida_cupones = false;
			valida_cupones = resta_cupon_int > 0;
			boolean valida_dto_fin = false;
			valida_dto_fin = fecha_fin.after(fecha_hoy) || fecha_fin.equals(fecha_hoy);
			boolean valida_ofertas = valida_dto_ini & valida_cupones & valida_dto_fin;
	        
			    if(valida_ofertas) {//Si además existen cupones todavía sobre la oferta
					//Mirar fecha actual con las de inicio, con las de fin y si quedan cupones todavía sobre esa oferta. 
					//Si se cumple todo se añade el tag dto.
					//Si es una oferta de 100% irá dentro de un tag regalo (reducido) en el canto superior derecho.
					if(dto_int == 100) {//Miro el dto:
						// A 100 discount shows the gift label with no text beside it.
						eti_cupon.setVisibility(View.VISIBLE); //La muestro
						eti_cupon.setImageResource(R.drawable.eti_regalo2_redu);
						titleTextView.setPadding(5, 0, 85, 0); //Dejo sitio a la derecha para la etiqueta
					} else {
						if(dto_int > 0) {//Miro el dto:
							// Any other positive percentage shows the plain label with the text
							// "-N%", for example "-15%".
							eti_cupon.setVisibility(View.VISIBLE); //La muestro
							eti_cupon.setImageResource(R.drawable.etiqueta_redu);
							cupon_dto.setText("-"+dto_int+"%");
							titleTextView.setPadding(5, 0, 85, 0); //Dejo sitio a la derecha para la etiqueta
						}
					}
					//Descuento en moneda:
					if(cupon_int > 0) {//Miro el cupon:
						// Runs after the percentage branch, so when both are positive the currency
						// amount replaces the percentage text.
						eti_cupon.setVisibility(View.VISIBLE); //La muestro
						eti_cupon.setImageResource(R.drawable.etiqueta_redu);
						cupon_dto.setText("-"+cupon_int+vi.getContext().getResources().getString(R.string.moneda));
						titleTextView.setPadding(5, 0, 85, 0); //Dejo sitio a la derecha para la etiqueta
					}
			    }
			    
			//Evento de la tienda:
			if(!Controller.nom_evento.equals("") & Controller.evento.equals(evento)) {
				// A matching store event overrides any offer label, clears its text and uses the
				// event logo instead. Controller.logo_evento must be Base64; undecodable image
				// bytes give a null bitmap and an empty label.
				eti_cupon.setVisibility(View.VISIBLE); //La muestro
				titleTextView.setPadding(5, 0, 85, 0); //Dejo sitio a la derecha para la etiqueta
				cupon_dto.setText("");
				byte[] gzipBuff = Base64.decode(Controller.logo_evento, Base64.DEFAULT);
				ByteArrayInputStream memstream = new ByteArrayInputStream(gzipBuff, 0, gzipBuff.length);
				Bitmap imagebitmap = BitmapFactory.decodeStream(memstream);
				eti_cupon.setImageBitmap(imagebitmap);
			}
			
			titleTextView.setText(currenttitle);
			texto_coditien.setText(coditien);
			texto_direc.setText(direcc);
			texto_poblaci.setText(poblacion);
			texto_provinci.setText(provincia);
			texto_parrafo.setText(parrafo);
			texto_distan.setText(distan_str2);
			// An empty comment count is shown as 0.
			if(canti_com_str.equals("")) {
				canti_com_str = "0";
			}
			cantidad_comentarios.setText(canti_com_str);
			
			//Añadimos Foto:
			byte[] gzipBuff = Base64.decode(image,Base64.DEFAULT);
			// The store photo arrives as Base64 image bytes in the row map.
			ByteArrayInputStream memstream = new ByteArrayInputStream(gzipBuff, 0, gzipBuff.length);
			Bitmap imagebitmap = BitmapFactory.decodeStream(memstream);
			thumb_image.setImageBitmap(imagebitmap);
			
			// valor must be an integer string; the rating moves in steps of 5 from 0 to 50, so 35
			// shows poi_valor3_5. Any other value leaves the icon the recycled row had.
			int valor = Integer.parseInt(valor_str);
	        
			switch(valor)
			{
			case 50:
				valora_pois.setImageResource(R.drawable.poi_valor5);
				break;
			case 45:
				valora_pois.setImageResource(R.drawable.poi_valor4_5);
				break;
			case 40:
				valora_pois.setImageResource(R.drawable.poi_valor4);
				break;
			case 35:
				valora_pois.setImageResource(R.drawable.poi_valor3_5);
				break;
			case 30:
				valora_pois.setImageResource(R.drawable.poi_valor3);
				break;
			case 25:
				valora_pois.setImageResource(R.drawable.poi_valor2_5);
				break;
			case 20:
				valora_pois.setImageResource(R.drawable.poi_valor2);
				break;
			case 15:
				valora_pois.setImageResource(R.drawable.poi_valor1_5);
				break;
			case 10:
				valora_pois.setImageResource(R.drawable.poi_valor1);
				break;
			case 5:
				valora_pois.setImageResource(R.drawable.poi_valor0_5);
				break;
			case 0:
				valora_pois.setImageResource(R.drawable.poi_valor0);
				break;
			default:
			}
			
			Log.i("Valor de valor_str",""+valor_str);
			Log.i("Valor de valor",""+valor);

	        return vi;
	        }
	}
