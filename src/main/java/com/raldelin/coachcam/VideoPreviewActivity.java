/*
 * Plays back the processed video with home, help, timing, play and share buttons that show while
 * paused and hide while playing. Once the VideoView prepares the file, the player is started and
 * sought to 0. The first seek completion pauses it so the screen opens still, with buttons shown.
 * firstPlayback guards that pause and is reset in onStop, so the next seek completion after a stop
 * pauses again. Touching the video toggles playback, reaching the end restores the buttons, and
 * gaining focus clears the success notification posted by the processing screen.
 */
package com.raldelin.coachcam;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.raldelin.coachcam.flurry.FlurryLogger;
import com.raldelin.coachcam.sdcard.SDCardUtils;

public class VideoPreviewActivity extends ShareActivity implements OnCompletionListener, OnTouchListener {

	private Button homeButton;
	private ImageButton helpButton;
	private ImageButton timingButton;
	private ImageButton playButton;
	private Button shareButton;
	
	private VideoView videoView;
	private MediaPlayer mediaPlayer;
	/**
	 * True until the first seek completes after preparation or after a stop; while it is true, a
	 * completed seek pauses the video.
	 */
	private boolean firstPlayback;
	
	@Override
	protected String getOmniturePageName() {
		return "CCC Video Preview Screen";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_preview_screen);

		homeButton = (Button)findViewById(R.id.home_button);
		helpButton = (ImageButton)findViewById(R.id.help_button);
		timingButton = (ImageButton)findViewById(R.id.timing_btn);
		playButton = (ImageButton)findViewById(R.id.play_btn);
		shareButton = (Button)findViewById(R.id.share_btn);
		
		setupVideoView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pauseVideo();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Re-arms the pause for the next seek completion.
		firstPlayback = true;
	}
	
	private void setupVideoView() {
		videoView = (VideoView)findViewById(R.id.video_view);
		videoView.setOnCompletionListener(this);
		videoView.setOnTouchListener(this);
		videoView.setVideoPath(SDCardUtils.getTempProcessedVideoPath());
		firstPlayback = true;
		
		videoView.setOnPreparedListener(new OnPreparedListener() {
        	
            public void onPrepared(MediaPlayer mp)
            {
            	mediaPlayer = mp;
            	mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {			
            		@Override
            		public void onSeekComplete(MediaPlayer mp) {
            			if(firstPlayback) {
	    					pauseVideo();
	    					firstPlayback = false;
            			}
    				}
    			});
            	// Starting and then seeking to 0 fires the seek-complete callback, which pauses on
            	// the opening frame while firstPlayback is set.
            	mediaPlayer.start();
            	mediaPlayer.seekTo(0);
            }
            
        });	
	}

	/**
	 * Decides from the VideoView's own playing state.
	 */
	private void playAndPauseVideo() {
		if(videoView.isPlaying()) {
			pauseVideo();
		}
		else {
			playVideo();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			// cancel the notification instance that has been fired by the VideoProcessingActivity upon success so it does not stays in the status bar
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Same id the processing screen passes to notify, so only that notification is
			// removed.
			notificationManager.cancel(R.string.video_processing_service_success_msg);
		}
	}
	
	private void showAllButtons() {
		homeButton.setVisibility(View.VISIBLE);
		helpButton.setVisibility(View.VISIBLE);
		timingButton.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.VISIBLE);
	}
	
	private void hideAllButtons() {
		homeButton.setVisibility(View.GONE);
		helpButton.setVisibility(View.GONE);
		timingButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
	}
	
	/**
	 * Buttons are hidden for playback and shown again in pauseVideo, which keeps them off the
	 * picture while it plays.
	 */
	private void playVideo() {
		hideAllButtons();
		videoView.start();
	}
	
	private void pauseVideo() {
		showAllButtons();
		videoView.pause();
	}

	public void onPlayButtonTapped(View v) {
		playVideo();
	}
	
	
	public void onHomeButtonTapped(View v) {
		Intent intent = new Intent(this, MainMenuActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	
	public void onHelpButtonTapped(View v) {
		Intent intent = new Intent(this, VideoPreviewHelpActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * Finishes this screen; the processing screen has already finished itself when it opened this
	 * one.
	 */
	public void onTimingButtonTapped(View v) {
		finish();
	}

	public void onShareButtonTapped(View v) {
		// Goes through the inherited content warning dialog; the share override below is what
		// opens the share screen.
		showContentWarningDialog();
	}

	@Override
	protected void share() {
		Intent intent = new Intent(this, ShareMovieDialogActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only the buttons are restored at the end; playback resumes from the play button or a
		// touch.
		showAllButtons();
		FlurryLogger.logPlayerReachedTheEnd();
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		playAndPauseVideo();
		// Every event that reaches this listener toggles playback; returning false lets the view
		// handle the event too.
		return false;
	}
}
