/*
 * Plays, full screen, the YouTube video whose id arrives as the "param1" extra. onCreate reads the
 * id, shows a player view and starts its initialization, after which the library calls back one of
 * the two listener methods. Success loads the video and failure logs the error and closes the
 * screen.
 */
package com.lannemex;

import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

// Reproduce a pantalla completa el video de YouTube del extra "param1"
public class FullscreenVideoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

	private String video_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			video_id = extras.getString("param1");
		}
		YouTubePlayerView playerView = new YouTubePlayerView(this);
		setContentView(playerView);
		playerView.initialize(DeveloperKey.DEVELOPER_KEY, this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		player.setFullscreen(true);
		// A restored player already holds its video, so loading it again would restart playback.
		if (!wasRestored) {
			player.loadVideo(video_id);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		Log.e("FullscreenVideoActivity", "No se puede reproducir el video: " + result);
		finish();
	}
}
