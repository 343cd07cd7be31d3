/*
 * Groups a TextView and an ImageView so both travel as one object.
 */
package com.valvatro.mozz;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder 
{
	protected TextView text;
	protected ImageView icon;
}
