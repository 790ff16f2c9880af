/*
 * Holds the inputs for one composition: the source video path with its derived name and extension,
 * the frame size, the chosen effect and its start offset, plus the final output path. It is
 * Serializable, but the change listener is transient, so it is lost on serialization and must be
 * set again. Setters never notify by themselves; callers call notifyStateChange, which does
 * nothing while no listener is set.
 */
package com.raldelin.coachcam.video;

import java.io.Serializable;

/**
 * This class holds all relevant information about the FFMPEG video composition
 * engine:
 * 
 * Video Path.
 * 
 * Video Width/Height.
 * 
 * Selected Video Effect.
 * 
 * Video Effect Start Position.
 * 
 * Video Effect Duration Time.
 * 
 */
public class VideoCompositionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String videoPath;

	private String videoFileName;

	private String videoFileExtension;

	private int videoWidth;

	private int videoHeight;

	private VideoEffect videoEffect;

	private int videoEffectPositionInMillis;

	private transient VideoCompositionInfoChangeListener videoCompositionInfoChangeListener;

	public interface VideoCompositionInfoChangeListener {
		void onStateChange(VideoCompositionInfo sender);
	}

	private String finalVideoPath;

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
		// Example: "/sdcard/tmp/original_video.mp4" gives the name "/original_video" (the slash is
		// kept) and the extension "mp4"; without a slash the name starts at the first character.
		int lastSlashPosition = videoPath.lastIndexOf("/");
		if(lastSlashPosition < 0) {
			lastSlashPosition = 0;
		}
		// The path must have a dot after its last slash; otherwise substring gets a negative or
		// reversed range and throws.
		int dotPosition = videoPath.lastIndexOf(".");
		videoFileName = videoPath.substring(lastSlashPosition, dotPosition);
		videoFileExtension = videoPath.substring(dotPosition + 1);
	}

	public String getVideoFileName() {
		return videoFileName;
	}

	public String getVideoFileExtension() {
		return videoFileExtension;
	}

	public VideoEffect getVideoEffect() {
		return videoEffect;
	}

	public void setVideoEffect(VideoEffect videoEffect) {
		this.videoEffect = videoEffect;
	}

	public int getVideoEffectPositionInMillis() {
		return videoEffectPositionInMillis;
	}

	public void setVideoEffectPositionInMillis(int videoEffectPositionInMillis) {
		this.videoEffectPositionInMillis = videoEffectPositionInMillis;
	}

	public void setFinalVideoPath(String finalVideoPath) {
		this.finalVideoPath = finalVideoPath;

	}

	public String getFinalVideoPath() {
		return finalVideoPath;
	}

	public String getVideoEffectStartingTime() {
		return VideoUtils.getTimePositionAsString(this.videoEffectPositionInMillis);
	}

	public String getVideoEffectDurationTime() {
		// Needs an effect set first; with a null videoEffect this call throws.
		return VideoUtils.getTimePositionAsString(this.videoEffect.getDurationInMillis());
	}

	public void setVideoCompositionInfoListener(VideoCompositionInfoChangeListener videoCompositionInfoChangeListener) {
		this.videoCompositionInfoChangeListener = videoCompositionInfoChangeListener;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public float getVideoAspectRatio() {
		// Float division does not throw: 640 by 480 gives about 1.333, a zero height gives
		// Infinity, and zero by zero gives NaN.
		return ((float) videoWidth)/videoHeight;
	}
	
	public void notifyStateChange() {
		if(videoCompositionInfoChangeListener != null) {
			videoCompositionInfoChangeListener.onStateChange(this);
		}
	}
}
