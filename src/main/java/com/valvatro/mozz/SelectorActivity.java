/*
 * Shows three image tiles and, when one is tapped, starts one of three activities by its action
 * string. Whichever activity returns, the embedded server is stopped through JettyHelper. Each
 * tile gets this activity as its click listener in onCreate, so the fields must be set before any
 * click can be matched.
 */
package com.valvatro.mozz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valvatro.mozz.jetty.JettyHelper;

public class SelectorActivity extends Activity implements View.OnClickListener
{
	ImageView galleryImageView;
	ImageView videoGalleryImageView;
	private ImageView imageGalleryImageView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.typeselector);

        galleryImageView = (ImageView)findViewById(R.id.imageView1);
        galleryImageView.setOnClickListener(this);
        
        videoGalleryImageView = (ImageView)findViewById(R.id.imageView2);
        videoGalleryImageView.setOnClickListener(this);
        
        imageGalleryImageView = (ImageView)findViewById(R.id.imageView3);
        imageGalleryImageView.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) 
	{
		// Compares by reference against the views stored in onCreate, so a click from any other
		// view starts nothing.
		if(v == galleryImageView)
        {
			Intent intent = new Intent("com.valvatro.mozz.GalleryView");
			// All three branches use request code 123, so onActivityResult cannot tell which
			// activity returned; it ignores the code and does the same thing for each.
			startActivityForResult(intent, 123);
        }
		else if(v == videoGalleryImageView)
		{
			Intent intent = new Intent("com.valvatro.mozz.IlockCustomVideoGalleryActivity");
			startActivityForResult(intent, 123);
		}
		else if(v == imageGalleryImageView)
		{
			Intent intent = new Intent("com.valvatro.mozz.IlockCustomImageGalleryActivity");
			startActivityForResult(intent, 123);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Stops the embedded server once the launched activity returns.
         JettyHelper.stop();
    }
}
