/*
 * Shows a bundled HTML page in a WebView with JavaScript, zoom and file access enabled, and gives
 * the screen two buttons. The page is loaded only when external storage reports as mounted;
 * otherwise a debug line is logged and the WebView stays blank. One button opens ShowPhoto with a
 * fixed image name and a title from resources. The other opens a map search for the default city
 * in one specific maps app.
 */
package com.dalvinor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class WebviewActivity extends Activity {
	
	WebView subwaymap;
	
	private Button btnfare;
	private Button btnmap;
	
	private OnClickListener btnfareListener = null;
	private OnClickListener btnmapListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {   
        super.onCreate(savedInstanceState);   
        setContentView(R.layout.map);
        
        subwaymap = (WebView)findViewById(R.id.subwaymap);
        btnfare = (Button) findViewById(R.id.btnfare);
        btnmap = (Button) findViewById(R.id.btnmap);
        
        WebSettings webSettings = subwaymap.getSettings();
        //设置WebView属性，能够执行Javascript脚本   
        webSettings.setJavaScriptEnabled(true);   
        //设置支持缩放，可以访问文件   
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
    	webSettings.setSavePassword(false); 
    	webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        //加载需要显示的网页   
        if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
        	Log.d("iSubway","No SDCARD");
        else
        	subwaymap.loadUrl("file:///android_asset/isubway.html");   
        
        btnfareListener = new OnClickListener() {
    		public void onClick(View v) {
    			// The started activity receives the image file name under "image" and the
    			// localized title under "pictitle".
    			Bundle parabundlep = new Bundle();
    			parabundlep.putString("image", "fare.png");
    			String MetroFare = (String)getText(R.string.metrofare);  
    			parabundlep.putString("pictitle", MetroFare);
    			Intent intent = new Intent(WebviewActivity.this, ShowPhoto.class);
    			intent.putExtras(parabundlep);
    			startActivity(intent);
    		}
    	};
    	btnfare.setOnClickListener(btnfareListener);
    	
    	btnmapListener = new OnClickListener() {
    		public void onClick(View v) {
    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?hl=en&q="+ getText(R.string.defaultcity)));  
    			i.addFlags(0);    
    			// setClassName makes the intent explicit, so only that package's activity can open
    			// it; if that app is absent, startActivity throws ActivityNotFoundException, which
    			// nothing here catches.
    			i.setClassName( "com.google.android.apps.maps", "com.google.android.maps.MapsActivity");    
    			startActivity(i); 
    		}
    	};
    	btnmap.setOnClickListener(btnmapListener);
}
}
