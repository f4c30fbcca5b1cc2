/*
 * The VideoView fills the activity and gets its playback controls before the source is set.
 */
package com.velvotro.android.THN.tools;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays the video of the "videoURL" extra full screen. */
public class PMVideoPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView video = new VideoView(this);
		video.setMediaController(new MediaController(this));
		setContentView(video);
		// The extra must be present; playback starts right away, without waiting for buffering.
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("videoURL")));
		video.start();
	}
}
