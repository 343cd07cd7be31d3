/*
 * Plays the video at the URL passed in the starting intent, with a standard media controller
 * attached to the view.
 */
package com.valvatro.mozz;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayback extends Activity 
{
	private VideoView video;
    private MediaController ctlr;
    
    @Override
	public void onCreate(Bundle icicle)
    {
      super.onCreate(icicle);
      // The starting intent must carry a String extra named PLAYBACK_URL; it is parsed as a Uri
      // and played at once.
      String playBackUrl = (String)getIntent().getExtras().get("PLAYBACK_URL");
      
      setContentView(R.layout.video_playback);
      video=(VideoView) findViewById(R.id.VideoView);
      Uri vid=Uri.parse(playBackUrl);
      video.setVideoURI(vid);
      ctlr=new MediaController(this);
      ctlr.setMediaPlayer(video);
      video.setMediaController(ctlr);
      video.requestFocus();
      video.start();
    }
}
