/*
 * Binds a list of string maps, one per product, to rows built from the product list layout.
 * getView reuses a recycled row when one is given, sets the Lato typeface on every text view, then
 * reads the row's map to show or hide the play button, the price with its currency and the offer
 * text. It then sets the thumbnail from a Base64 image, taking the offer image when "oferta" is
 * "SI" and the product image otherwise.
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

public class CustomListAdapter1 extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Taken from the activity given to the constructor and used only in getView to inflate new
	 * rows.
	 */
	private LayoutInflater inflater = null;

	public CustomListAdapter1(Activity a,ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the row's whole map, while getItemId returns just its position.
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row keeps the visibility and text of the row it showed before, so every
		// branch below sets them again.
		if (convertView == null)
			vi = inflater.inflate(R.layout.listaproductostiendas, null);

		TextView texto_descrip = (TextView) vi.findViewById(R.id.descrip); //Texto de la descripcion del producto
		TextView texto_precio = (TextView) vi.findViewById(R.id.pvp); //Texto de los números del precio del producto, después del símbolo de moneda €
		TextView texto_moneda = (TextView) vi.findViewById(R.id.moneda_prod);
		TextView texto_oferta = (TextView) vi.findViewById(R.id.texto_oferta_tien);//Texto de la oferta, ejemplo: * p.v.p. IVA inc. excepto Cava DO. Consultar condiciones en tienda.
		TextView nombreproducto = (TextView) vi.findViewById(R.id.nombre_producto);
		
		Typeface tf = Typeface.createFromAsset(vi.getContext().getAssets(), "Lato-Regular.ttf");
		texto_descrip.setTypeface(tf);
		texto_precio.setTypeface(tf);
		texto_moneda.setTypeface(tf);
		texto_oferta.setTypeface(tf);
		nombreproducto.setTypeface(tf);
		
		
		ImageView thumb_image = (ImageView) vi.findViewById(R.id.fotoproducto); //Imagen pequeña del producto
		
		ImageView boton_play = (ImageView) vi.findViewById(R.id.boton_play);
		
		HashMap<String, String> resultp1 = new HashMap<String, String>();
		// obtenemos mapa hash
		resultp1 = data.get(position);
		
		// Identificadores:
		String currenttitle = resultp1.get("nombre");
		String descripci = resultp1.get("descrip");
		String image = resultp1.get("fotoprodu");
		String image2 = resultp1.get("fotoofer");
		String precioneto_str = resultp1.get("precioneto");
		String oferta = resultp1.get("oferta");
		String textoferta = resultp1.get("textoferta");
		String webprod = resultp1.get("webprod");
		
		if (webprod != null)
		{
			// Both sides are lowercased, so "YouTube" or "YOUTUBE" anywhere in webprod also shows
			// the button.
			if(webprod.toLowerCase().contains("youtube".toLowerCase()))//Si contiene youtube:
			{
				boton_play.setVisibility(View.VISIBLE);
			}else{
				boton_play.setVisibility(View.INVISIBLE);
			}
		} else {
			boton_play.setVisibility(View.INVISIBLE);
		}
		
		// precioneto must hold a number such as "12.5", which ends up shown as "12.50".
		Double precioneto = Double.parseDouble(precioneto_str);
	    Double precio_venta = 0.00;
	    precio_venta = precioneto;//0.00 por defecto

		// At least one integer digit and exactly two decimals, with no grouping: 0.5 gives "0.50"
		// and 1234.567 gives "1234.57". The decimal mark follows the default locale, so a Spanish
		// locale prints "1234,57".
		String pattern = "###0.00";
		DecimalFormat formatter = new DecimalFormat(pattern);
		
		String precioventa = formatter.format(precio_venta); //Formatear para que salga dos digitos decimales

		// The Double is unboxed for the compare, so only an exact zero hides the price. GONE also
		// frees the currency's space in the row.
		if (precio_venta == 0.00) {
			
			precioventa = "";//Si es cero no sale nada.
			texto_moneda.setVisibility(View.GONE);//Si está a cero no sale la moneda.
		} else {
			texto_moneda.setVisibility(View.VISIBLE);
		}
		
		texto_precio.setText(precioventa);
		
		//Oferta introducida por 1 solo campo:
		if(textoferta.equals("")) {
			texto_oferta.setVisibility(View.GONE);
		} else {
			texto_oferta.setVisibility(View.VISIBLE);
			texto_oferta.setText(textoferta);
		}
		
		nombreproducto.setText(currenttitle);
		texto_descrip.setText(descripci);
				
		// The match is exact and case sensitive, so "si" shows the product image.
		if (oferta.equals("SI")) {
			byte[] gzipBuff = Base64.decode(image2, Base64.DEFAULT);
			ByteArrayInputStream memstream = new ByteArrayInputStream(gzipBuff, 0,gzipBuff.length);
			ByteArrayOutputStream memoryByteArrayOutputStream = new ByteArrayOutputStream(gzipBuff.length);
			// BitmapFactory returns null when the bytes are not an image, and the thumbnail is
			// then left empty.
			Bitmap imagebitmap = BitmapFactory.decodeStream(memstream);
			thumb_image.setImageBitmap(imagebitmap);

		} else {

			byte[] gzipBuff = Base64.decode(image, Base64.DEFAULT);
			ByteArrayInputStream memstream = new ByteArrayInputStream(gzipBuff,0, gzipBuff.length);
			ByteArrayOutputStream memoryByteArrayOutputStream = new ByteArrayOutputStream(gzipBuff.length);

			Bitmap imagebitmap = BitmapFactory.decodeStream(memstream);

			thumb_image.setImageBitmap(imagebitmap);

		}
		return vi;
	}
}
