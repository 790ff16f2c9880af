/*
 * Lets the user choose where in the recorded video a fixed 5.3-second effect starts, by dragging a
 * pin along a ruler while the video seeks to match. The VideoView prepares the file and hands over
 * its MediaPlayer. The whole-second duration then sets the width of the effect band and the
 * farthest point the pin may reach, and touches on the transparent draggable view move the pin.
 * Each seek goes through SeekVideoAsyncTask, which waits until playback passes 150 ms or one
 * second elapses, then seeks to the pin's time; the seek-complete listener pauses the player. On
 * continue, the pin's start time and the video size go into the shared VideoCompositionInfo before
 * the processing screen opens.
 */
package com.raldelin.coachcam;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.raldelin.android.SupportAsyncTask;
import com.raldelin.coachcam.application.CoachCamApplication;
import com.raldelin.coachcam.flurry.FlurryLogger;
import com.raldelin.coachcam.sdcard.SDCardUtils;
import com.raldelin.coachcam.video.VideoCompositionInfo;

import java.util.Timer;
import java.util.TimerTask;

public class VideoEffectTimingActivity extends CoachCamActivity {

	
	/**
	 * Effect length in seconds; it sets the band's width on the ruler and, at the right end, makes
	 * the start time the duration minus this value.
	 */
	private static final float VIDEO_EFFECT_DURATION = 5.3f;
	/**
	 * Start times of this many milliseconds or less are rounded down to 0.
	 */
	private static final int MINIMUM_START_TIME = 200;
	
    private ImageView sliderRulerView;
	private MediaPlayer mediaPlayer;
	private ImageView pinImageView;
	private View sliderRightFrameView;
	/**
	 * Video length in whole seconds (milliseconds divided by 1000, truncated); it stays 0 until
	 * the player is prepared.
	 */
	private int videoDuration;
	/**
	 * Raw screen x of the last touch event, so each move applies only the change since the
	 * previous event.
	 */
	private int startLocationX;
	/**
	 * Largest left margin the pin may have: the right frame's width minus the band width, which
	 * keeps the band inside the ruler.
	 */
	private int rulerRightBoundary;
	
	
	@Override
	protected String getOmniturePageName() {
		return "CCC Video Timing";
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_effect_timing_screen);
				
		sliderRulerView = (ImageView) findViewById(R.id.slider_ruler);
		sliderRightFrameView = findViewById(R.id.slider_right_frame);
		
		setupVideoView();
	}

	
	private void setupVideoView() {
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setVideoPath(SDCardUtils.getRecordedVideoPath());      
        videoView.requestFocus();
        videoView.setOnPreparedListener(new OnPreparedListener() {
        	
            public void onPrepared(MediaPlayer mp) {
            	// Kept so that seeking, the time calculations and the continue handler can reach
            	// the player; it is null until this callback runs.
            	mediaPlayer = mp;
            	mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {			
	    				@Override
	    				public void onSeekComplete(MediaPlayer mp) {
	    					// Every finished seek leaves the video paused, so it shows a still
	    					// frame at the chosen start.
	    					mediaPlayer.pause();
	    				}
    				});
            	// Playback starts so the async task sees the position advance before it seeks;
            	// otherwise its wait lasts until the one-second timeout.
            	mediaPlayer.start();
            	// Truncated to whole seconds, e.g. a 12,800 ms clip gives 12.
            	videoDuration = mediaPlayer.getDuration() / 1000;

        		// Must come after videoDuration is set, because the band width is derived from it.
        		setupSlider();
        		
        		new SeekVideoAsyncTask().execute();
            }                
        });	
	}
	
	
	/**
	 * Resizes the effect band to its computed width and returns its layout params, whose width
	 * setupSlider reuses for the drag area and the right boundary.
	 */
	private RelativeLayout.LayoutParams getEffectDurationLayoutParams() {
		RelativeLayout effectDurationView = (RelativeLayout)findViewById(R.id.video_effect_duration);
		RelativeLayout.LayoutParams effectDurationLayoutParams = (RelativeLayout.LayoutParams) effectDurationView.getLayoutParams();
		effectDurationLayoutParams.width = getVideoEffectDurationViewWidth();
		effectDurationView.setLayoutParams(effectDurationLayoutParams);
		
		return effectDurationLayoutParams;		
	}
	
	
	private void moveSlider(View view, MotionEvent event) {
		
		if(view.getId() == R.id.transparent_draggable_view) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startLocationX = (int)event.getRawX();
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				RelativeLayout.LayoutParams pinLayoutParams = (RelativeLayout.LayoutParams)pinImageView.getLayoutParams();
				// Delta since the previous event; startLocationX is updated right after so the
				// next move does not apply it again.
				int offsetX = (int)(event.getRawX() - startLocationX);
				startLocationX = (int)event.getRawX();
				pinLayoutParams.leftMargin = getNewPinLeftMargin(pinLayoutParams.leftMargin + offsetX);
				pinImageView.setLayoutParams(pinLayoutParams);
				
				// implementation of 'slider's aim and fire' and video seeks on Move
				long currentTimeInMillis = System.currentTimeMillis();
				int seekingTimeInterval = 150;
				int seekingTimeIntervalTolerance = 10;
				// Throttles seeks during a drag: a move seeks only when the time since the gesture
				// began is within 10 ms past a multiple of 150 ms, e.g. 305 ms leaves 5 and seeks,
				// 320 ms leaves 20 and does not.
				if((currentTimeInMillis - event.getDownTime()) % seekingTimeInterval <= seekingTimeIntervalTolerance) {
					int effectStartTimeInMillis = getEffectStartTimeInMillis();
					seekVideoToTime(effectStartTimeInMillis);
				}
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Release always seeks, so the video ends on the pin's final position even if no
				// move fell inside the throttle window.
				int effectStartTimeInMillis = getEffectStartTimeInMillis();
				Log.i("CCCA", "******* Action UP: seeking to : " + effectStartTimeInMillis);
				seekVideoToTime(effectStartTimeInMillis);
			}

		}
		
	}

	
	
	
	/**
	 * Gives the draggable area the band's width, routes its touches to moveSlider and fixes
	 * rulerRightBoundary; it reads view widths, which are 0 before layout.
	 */
	private void setupSlider() {
		
		RelativeLayout.LayoutParams effectDurationLayoutParams = getEffectDurationLayoutParams();
				
		View draggableView = findViewById(R.id.transparent_draggable_view);
		RelativeLayout.LayoutParams draggableViewLayoutParams = (RelativeLayout.LayoutParams) draggableView.getLayoutParams();
		draggableViewLayoutParams.width = effectDurationLayoutParams.width;
		draggableView.setLayoutParams(draggableViewLayoutParams);

		draggableView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				moveSlider(view, event);	
				// Consuming the down event keeps the following move and up events coming to this
				// listener.
				return true;
			}
		});
	
		pinImageView = (ImageView)findViewById(R.id.slider_pin);
		View rightFrameView = findViewById(R.id.slider_right_frame);
		rulerRightBoundary = rightFrameView.getWidth() - effectDurationLayoutParams.width;
				
	}
	
	
	/**
	 * Clamps a proposed left margin to 0..rulerRightBoundary, e.g. with a boundary of 400, -12
	 * becomes 0 and 430 becomes 400.
	 */
	private int getNewPinLeftMargin(int slideX) {
		int newPinLeftMargin = slideX;
		
		if(newPinLeftMargin < 0) {
			newPinLeftMargin = 0;
		}
		else if(newPinLeftMargin > rulerRightBoundary) {
			newPinLeftMargin = rulerRightBoundary;
		}
		
		return newPinLeftMargin;
	}
	
	
	/**
	 * Maps 5.3 s onto the ruler as 5.3 × frame width / duration, truncated, e.g. 5.3 × 600 / 20 =
	 * 159 px; while the duration is still 0 the width stays 0.
	 */
	private int getVideoEffectDurationViewWidth() {
		float videoEffectDuration = 0.0f;
		if(videoDuration > 0) {
			float rulerWidth = sliderRightFrameView.getWidth();
			videoEffectDuration = (VIDEO_EFFECT_DURATION * rulerWidth) / videoDuration;
		}
		
		return (int)videoEffectDuration;
	}


	/**
	 * Converts the pin's margin to a start time: at or past the boundary it is the duration minus
	 * 5.3 s, otherwise margin × duration / ruler image width. E.g. 150 px on a 600 px ruler of a
	 * 20 s clip gives 5000 ms, while 6 px gives 200 ms, which becomes 0.
	 */
	private int getEffectStartTimeInMillis() {
		
		int pinImageViewLeftMargin = ((RelativeLayout.LayoutParams)pinImageView.getLayoutParams()).leftMargin;
		
		int timeInMillis = 0;
		if(pinImageViewLeftMargin >= rulerRightBoundary) {
			// The band then ends at the video's end, e.g. a 20 s clip gives about 14700 ms.
			timeInMillis = (int)((videoDuration - VIDEO_EFFECT_DURATION) * 1000);
		}
		else {
			
			float pinVideoPositionInPixels = (float)videoDuration * pinImageViewLeftMargin;
			float rulerWidth = sliderRulerView.getWidth();
			float timeInSeconds = pinVideoPositionInPixels / rulerWidth;
			timeInMillis = (int)(timeInSeconds * 1000);
			if(timeInMillis <= MINIMUM_START_TIME) {
				timeInMillis = 0;
			}
		}
		
		return timeInMillis;
	}
	
	
	/**
	 * The task reads the pin's time itself when its wait ends; the player is restarted first if an
	 * earlier seek paused it.
	 */
	private void seekVideoToTime(int timeToSeek) {
		if(!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
		
		// call an asyncTask that will stop playing the video 
		// as soon as the seek is complete 
		new SeekVideoAsyncTask().execute();
	}
	
	
	public void onContinueButtonTapped(View v) {
		// Until the video is prepared there is neither a pin position nor a video size to store.
		if(mediaPlayer == null) {
			return;
		}
    	
		// Stores the recorded file path, the effect start in ms and the video's pixel size in the
		// shared object, then calls notifyStateChange after all four setters.
		CoachCamApplication coachCamApplication = getCoachCamApplication();
		VideoCompositionInfo videoCompositionInfo = coachCamApplication.getVideoCompositionInfo();
		videoCompositionInfo.setVideoPath(SDCardUtils.getRecordedVideoPath());
		videoCompositionInfo.setVideoEffectPositionInMillis( getEffectStartTimeInMillis() );		
		videoCompositionInfo.setVideoWidth(mediaPlayer.getVideoWidth());
		videoCompositionInfo.setVideoHeight(mediaPlayer.getVideoHeight());
		videoCompositionInfo.notifyStateChange();
		
		Log.v("CCCA", "video size: "+videoCompositionInfo.getVideoWidth()+"x"+videoCompositionInfo.getVideoHeight());
		
		// This screen is not finished, so it stays beneath the processing screen.
		Intent intent = new Intent(this, VideoProcessingActivity.class);
		startActivity(intent);
		FlurryLogger.logTimingAdjusted();
	}
	
	
	public void onReRecordButtonTapped(View v) {
		finish();
	}
	
	
	public void onHelpButtonTapped(View v) {
    	Intent intent = new Intent(this, VideoEffectTimingHelpActivity.class);
    	startActivity(intent);
    }
	
	
	/**
	 * Waits off the calling path until playback passes 150 ms or a second elapses, then in
	 * onResult seeks to the pin's current start time; the seek-complete listener then pauses the
	 * player.
	 */
	private class SeekVideoAsyncTask extends SupportAsyncTask<Void, Void, Void> {

		/**
		 * Written by the timer thread and read by the polling loop, so it is volatile for the loop
		 * to see the change.
		 */
		private volatile boolean expired;
		
		/**
		 * Upper bound on the wait, in milliseconds.
		 */
		private static final int SEEK_VIDEO_ASYNC_TASK_TIMEOUT = 1000;
		
		@Override
		protected Void doExecuteInBackground(Void... params) throws Exception {

			// A one-shot timer sets expired after the timeout, so the polling loop ends even if
			// the position never reaches 150 ms; it is cancelled whichever way the loop ends.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					expired = true;
				}
			}, SEEK_VIDEO_ASYNC_TASK_TIMEOUT);
			
	        while((mediaPlayer.getCurrentPosition() < 150) && !expired) {};
	        timer.cancel();
			
			return null;
		}

		@Override
		protected void onResult(Void result) {
			
			try {
				// The time is read now rather than when the task began, so it reflects the pin's
				// latest position; failures are only logged.
				mediaPlayer.seekTo(getEffectStartTimeInMillis());
			} catch (Exception e) {
				Log.e("CCCA", e.getMessage(), e);
			} 
			
		}	
	}
}
