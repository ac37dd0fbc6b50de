// Stand-in for the YouTube Android Player API's YouTubePlayerView: it plays nothing, but keeps
// the developer key it was given, the video it was asked to play and whether full screen, and shows
// the video's id as text.
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider, YouTubePlayer {

	private String developerKey;
	private String videoId;
	private boolean fullscreen;

	public YouTubePlayerView(Context context) {
		super(context);
	}

	@Override
	public void initialize(String developerKey, OnInitializedListener listener) {
		this.developerKey = developerKey;
		if (developerKey == null || developerKey.length() == 0) {
			listener.onInitializationFailure(this, YouTubeInitializationResult.INVALID_APPLICATION_SIGNATURE);
		} else {
			listener.onInitializationSuccess(this, this, false);
		}
	}

	@Override
	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	@Override
	public void loadVideo(String videoId) {
		this.videoId = videoId;
		setText(videoId);
	}

	public String getDeveloperKey() {
		return developerKey;
	}

	public String getVideoId() {
		return videoId;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}
}
