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

/**
 * Adapter for the promotions list; each row is one offer with its store name.
 */
public class CustomListAdapter2 extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater = null;

	public CustomListAdapter2(Activity a,ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old visibility and text, so each widget is set again below.
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.promociones, null);

		TextView texto_precio = (TextView) vi.findViewById(R.id.pvp); //Texto de los números del precio del producto, después del símbolo de moneda €
		TextView texto_moneda = (TextView) vi.findViewById(R.id.moneda); //Moneda
		TextView texto_barra = (TextView) vi.findViewById(R.id.barra); //Barra para lo de nombre tienda
		TextView texto_oferta = (TextView) vi.findViewById(R.id.textViewoferta);//Texto de la oferta, ejemplo: * p.v.p. IVA inc. excepto Cava DO. Consultar condiciones en tienda.
		TextView unidad_venta = (TextView) vi.findViewById(R.id.unidad_venta); //Unidad de venta
		TextView fecha_fin_oferta = (TextView) vi.findViewById(R.id.fecha_fin_oferta);//Fecha final de la oferta
		TextView nom_tienda = (TextView) vi.findViewById(R.id.nombre_tienda);//Nombre de la tienda
		
		//Tipo de letra:
		Typeface tf = Typeface.createFromAsset(vi.getContext().getAssets(), "Lato-Regular.ttf");
		texto_precio.setTypeface(tf);
		texto_moneda.setTypeface(tf);
		texto_oferta.setTypeface(tf);
		texto_barra.setTypeface(tf);
		unidad_venta.setTypeface(tf);
		fecha_fin_oferta.setTypeface(tf);
		nom_tienda.setTypeface(tf);
		
		ImageView thumb_image = (ImageView) vi.findViewById(R.id.fotoproducto); //Imagen pequeña del producto
		
		ImageView boton_play = (ImageView) vi.findViewById(R.id.boton_play);
		
		HashMap<String, String> resultp1 = new HashMap<String, String>();
		// obtenemos mapa hash
		resultp1 = data.get(position);
		
		// Obtenemos los campos:
		String image = resultp1.get("fotoofer");//Imagen
		String precioneto_str = resultp1.get("precioneto");
		String textoferta = resultp1.get("textoferta");//Descripción de la oferta o del producto
		String uni_venta = resultp1.get("univenta");//Unidad de venta. Kg, litro, gr, etc...
		String fin_oferta = resultp1.get("fin_ofer");//Fecha fin de la oferta en fomato aaaa-mm-dd
		String nomtienda = resultp1.get("nomtienda");//Nombre de la tienda
		String webprod = resultp1.get("webprod");//Url al vídeo de youtube
		
		// The play button shows only when the link contains "youtube" in any letter case; a
		// missing link hides it.
		if (webprod != null)
		{
			if(webprod.toLowerCase().contains("youtube".toLowerCase()))//Si contiene youtube:
			{
				boton_play.setVisibility(View.VISIBLE);
			}else{
				boton_play.setVisibility(View.INVISIBLE);
			}
		} else {
			boton_play.setVisibility(View.INVISIBLE);
		}
		
		// precioneto must parse as a number; an empty string throws NumberFormatException.
		Double precioneto = Double.parseDouble(precioneto_str);
	    Double precio_venta = 0.00;
	    precio_venta = precioneto;//0.00 por defecto

		// No grouping and always two decimals, in the default locale's separator: 7.5 becomes 7.50
		// or 7,50.
		String pattern = "###0.00";
		DecimalFormat formatter = new DecimalFormat(pattern);
		
		String precioventa = formatter.format(precio_venta); //Formatear para que salga dos digitos decimales

		// A zero price also clears the sale unit; INVISIBLE keeps the space of the currency and
		// bar so the layout does not shift.
		if (precio_venta == 0.00) {
			
			precioventa = "";//Si es cero no sale nada.
			uni_venta = "";
			texto_moneda.setVisibility(View.INVISIBLE);									
			texto_barra.setVisibility(View.INVISIBLE);									
		} else {
			texto_moneda.setVisibility(View.VISIBLE);									
			texto_barra.setVisibility(View.VISIBLE);
		}
		
		//Representación fechas de fin de las ofertas:
		if (fin_oferta.equals("")) {
			fecha_fin_oferta.setVisibility(View.INVISIBLE);								
		} else {
			// Rearranges yyyy-MM-dd into dd/MM/yyyy by position: characters 8-9 are the day, 5-6
			// the month, 0-3 the year. Any non-empty value shorter than 10 characters throws.
			String fecha_fin = fin_oferta.substring(8, 10)+"/"+fin_oferta.substring(5, 7)+"/"+fin_oferta.substring(0, 4);
			fecha_fin_oferta.setText(fecha_fin);
			fecha_fin_oferta.setVisibility(View.VISIBLE);
		}
		
		texto_precio.setText(precioventa);
		texto_oferta.setText(textoferta);
		unidad_venta.setText(uni_venta);
		nom_tienda.setText(nomtienda);

		// The offer photo arrives as Base64 image bytes; undecodable bytes leave the image empty.
		byte[] gzipBuff = Base64.decode(image, Base64.DEFAULT);
		ByteArrayInputStream memstream = new ByteArrayInputStream(gzipBuff,0, gzipBuff.length);
		ByteArrayOutputStream memoryByteArrayOutputStream = new ByteArrayOutputStream(gzipBuff.length);
		Bitmap imagebitmap = BitmapFactory.decodeStream(memstream);
		thumb_image.setImageBitmap(imagebitmap);
		
		return vi;
	}
	
}
