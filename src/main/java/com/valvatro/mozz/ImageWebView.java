/*
 * Displays one decrypted picture file in a WebView by loading its file URL.
 */
package com.valvatro.mozz;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows a decrypted picture; GalleryView hands it the temporary copy in TEMP_IMAGE_FILE and deletes
 * that copy when this activity returns.
 */
public class ImageWebView extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagewebview);

		File imageFile = (File)getIntent().getSerializableExtra("TEMP_IMAGE_FILE");
		WebView webView = (WebView)findViewById(R.id.webview);
		webView.loadUrl(Uri.fromFile(imageFile).toString());
	}
}
