/*
 * Shows a shop's website inside the app. The address comes in the "param1" extra and the title in
 * "param2". The page loads in a WebView whose client keeps followed links inside it. The back key
 * moves back through the page history before it leaves the screen.
 */
package com.lannemex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class WebtiendaActivity extends Activity 
{
	private WebView browser;
	protected TextView cabecera;
 	private ImageView boton_retro;

	/**
	 * Extras from the launching intent; web_recib defaults to an empty string when the extra is
	 * missing.
	 */
	String web_recib = "";
	String nombre_tienda = "";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_webtienda);
		
		browser = (WebView) findViewById(R.id.webtienda1);
	    browser.setWebViewClient(new MyBrowser());

		cabecera = (TextView) findViewById(R.id.cabecera_apli_web);
		boton_retro = (ImageView) findViewById(R.id.boton_retro_web);

 		Typeface font1 = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
 		cabecera.setTypeface(font1);

 		//Recoger valor recibidos
		Intent i = this.getIntent();
		Bundle b = i.getExtras();

		if (b!= null) {	
			// The address has an empty-string default; the title has none.
			web_recib = b.getString("param1", "");
			nombre_tienda = b.getString("param2");
		}

		cabecera.setText(nombre_tienda);
		
		String laweb;
		// Addresses starting with "http" (which covers "https") load as given; anything else gets
		// the "http:\\" prefix.
		if(web_recib.startsWith("http")) laweb = web_recib;
		else laweb = "http:\\" + web_recib;
		
	    // JavaScript and images are enabled, and zoom and wide viewport are set after loadUrl;
	    // they still apply to the page being loaded.
	    browser.getSettings().setLoadsImagesAutomatically(true);
	    browser.getSettings().setJavaScriptEnabled(true);
	    browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    browser.loadUrl(laweb);
	    browser.getSettings().setBuiltInZoomControls(true);
		browser.getSettings().setSupportZoom(true);

	    browser.getSettings().setUseWideViewPort(true);
		  
   	    boton_retro.setOnClickListener(new View.OnClickListener() 
   	    {
			public void onClick(View v) 
			{
			 	finish();
	        }
	    });

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean superval=false;
        // Back steps through the WebView history while there is any; only with none left does the
        // default handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && browser.canGoBack()) 
        {
        	browser.goBack();
        	superval = true;
        } 
        else  
        {
        	superval =  super.onKeyDown(keyCode, event);

        }
		return superval;   
    }

	
	/**
	 * Reloads the received address, always prefixing "http:\\" without the "http" check that
	 * onCreate does.
	 */
	public void open(View view)
	{
	    browser.getSettings().setLoadsImagesAutomatically(true);
	    browser.getSettings().setJavaScriptEnabled(true);
	    browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    browser.loadUrl("http:\\" + web_recib);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webtienda, menu);
		return true;
	
	}

/**
 * Loads every clicked link in this same WebView and returns true, so no external browser is
 * opened.
 */
private class MyBrowser extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
	
}

/**
 * Same in-view link handling as MyBrowser, with onPageStarted passing straight through to the base
 * class.
 */
public class myWebClient extends WebViewClient
{
   @Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) 
  	{
           super.onPageStarted(view, url, favicon);
	}
   // Override page so it's load on my view only       
	   @Override
  	public boolean shouldOverrideUrlLoading(WebView view, String url)  
  	{
	    view.loadUrl(url);
  		return true;
      }
}

}
