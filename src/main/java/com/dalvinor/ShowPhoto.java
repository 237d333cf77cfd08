/*
 * Shows a full-screen picture whose file path and title arrive as intent extras, "image" and
 * "pictitle".
 */
package com.dalvinor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowPhoto extends Activity{
	ImageView showimg;
	TextView pictitle;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showphoto);
		showimg = (ImageView) this.findViewById(R.id.showimg);
		
		Intent thisIntent= getIntent();
		Bundle parabunde = thisIntent.getExtras();
		// Both extras are expected, since a missing bundle or "image" value is not checked before
		// use.
		String imagefile = parabunde.getString("image");
		setTitle(parabunde.getString("pictitle"));

        // The name "fare.png" selects the bundled drawable instead of a file on disk.
        if (!imagefile.equals("fare.png")){
	        BitmapFactory.Options options = new BitmapFactory.Options();           
	        Bitmap bitmap = BitmapFactory.decodeFile(imagefile, options);
		    showimg.setImageBitmap(bitmap);
        } else {
		    showimg.setImageResource(R.drawable.fare);
        }
	}

}
