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
	ImageView fileImageView;
	private ImageView customImageGalleryActivity;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.typeselector);

        galleryImageView = (ImageView)findViewById(R.id.imageView1);
        galleryImageView.setOnClickListener(this);
        
        fileImageView = (ImageView)findViewById(R.id.imageView2);
        fileImageView.setOnClickListener(this);
        
        customImageGalleryActivity = (ImageView)findViewById(R.id.imageView3);
        customImageGalleryActivity.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) 
	{
		if(v == galleryImageView)
        {
			Intent intent = new Intent("com.valvatro.mozz.GalleryView");
			startActivityForResult(intent, 123);
        }
		else if(v == fileImageView)
		{
			Intent intent = new Intent("com.valvatro.mozz.IlockCustomVideoGalleryActivity");
			startActivityForResult(intent, 123);
		}
		else if(v == customImageGalleryActivity)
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
