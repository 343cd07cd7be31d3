/*
 * A list screen that only shows the welcome layout and sets no list data.
 */
package com.valvatro.mozz;

import android.app.ListActivity;
import android.os.Bundle;

public class DirectoryListActivity extends ListActivity {

	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.welcome);
	    }
}
