/*
 * Static helpers that report app usage events to FlurryAgent. Each public method sends one fixed
 * event name. Methods grouped by screen or choice go through a private helper that attaches a
 * one-entry parameter map, whose key and value come from the constants below. Event names,
 * parameter keys and parameter values are all public constants, so every call for a given action
 * sends the same strings.
 */
package com.raldelin.coachcam.flurry;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for logging to flurry
 *
 */
public class FlurryLogger {
	
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	/**
	 * These values are what FlurryAgent receives as event names; changing one changes the name the
	 * event is reported under.
	 */
	public static final String FLURRY_EVENT_AGE_VERIFIED 			= "Age_Verified";
	public static final String FLURRY_EVENT_PATH_SELECTED			= "Path_Selected";
	/**
	 * Each *_KEY constant is a parameter name, and the constants after it are the values sent
	 * under that key; e.g. logVideoPathSelected sends Path_Selected with {path=video}.
	 */
	public static final String FLURRY_EVENT_PATH_SELECTED_KEY		= "path";
	public static final String FLURRY_EVENT_PATH_SELECTED_VIDEO		= "video";
	public static final String FLURRY_EVENT_PATH_SELECTED_PHOTO		= "photo";
	
	public static final String FLURRY_EVENT_VIDEO_EFFECT_SELECTED	   	= "Video_Effect_Selected";
	/**
	 * The video and photo effect events both use the key "effect"; they are told apart only by
	 * event name.
	 */
	public static final String FLURRY_EVENT_VIDEO_EFFECT_SELECTED_KEY 	= "effect";
	
	public static final String FLURRY_EVENT_PHOTO_EFFECT_SELECTED	   	= "Photo_Effect_Selected";
	public static final String FLURRY_EVENT_PHOTO_EFFECT_SELECTED_KEY 	= "effect";
	
	public static final String FLURRY_EVENT_RECORDING_STARTED		= "Recording_Started";
	public static final String FLURRY_EVENT_RECORDING_STOPPED		= "Recording_Stopped";
	public static final String FLURRY_EVENT_TIMING_ADJUSTED			= "Timing_Adjusted";
	
	public static final String FLURRY_EVENT_VIDEO_PROCESSED			= "Video_Processed";
	
	public static final String FLURRY_EVENT_VIDEO_VIEWED			= "Video_Viewed";
	
	public static final String FLURRY_EVENT_PHOTO_SHARED 			= "Photo_Shared";
	/**
	 * The photo and video share events both use the key "method"; again, only the event name
	 * separates them.
	 */
	public static final String FLURRY_EVENT_PHOTO_SHARED_KEY		= "method";
	public static final String FLURRY_EVENT_PHOTO_SHARED_FACEBOOK	= "facebook";
	public static final String FLURRY_EVENT_PHOTO_SHARED_TWITTER	= "twitter";
	
	public static final String FLURRY_EVENT_VIDEO_SHARED 			= "Video_Shared";
	public static final String FLURRY_EVENT_VIDEO_SHARED_KEY		= "method";
	public static final String FLURRY_EVENT_VIDEO_SHARED_EMAIL		= "email";
	/**
	 * Saving to the gallery is recorded as a Video_Shared event with method camera_roll, not as an
	 * event of its own.
	 */
	public static final String FLURRY_EVENT_VIDEO_SHARED_CAMERA_ROLL= "camera_roll";
	public static final String FLURRY_EVENT_VIDEO_SHARED_FACEBOOK	= "facebook";
	
	public static final String FLURRY_EVENT_HELP_VIEWED 			= "Help_Viewed";
	public static final String FLURRY_EVENT_HELP_VIEWED_KEY			= "screen";
	public static final String FLURRY_EVENT_HELP_VIEWED_MAIN		= "main";
	public static final String FLURRY_EVENT_HELP_VIEWED_EFFECTS		= "effects";
	public static final String FLURRY_EVENT_HELP_VIEWED_RECORDING	= "recording";
	public static final String FLURRY_EVENT_HELP_VIEWED_TIMING		= "timing";
	public static final String FLURRY_EVENT_HELP_VIEWED_PREVIEW		= "preview";
	public static final String FLURRY_EVENT_HELP_VIEWED_PHOTO		= "photo";
	
	/***************************** age check **************************************/
	
	public static void logAgeVerified() {
		// Sent without parameters, as are the recording, timing, processing and viewing events
		// below.
		FlurryAgent.logEvent(FLURRY_EVENT_AGE_VERIFIED);
	}
	
	/***************************** path **************************************/
	
	private static void logPathSelected(String path) {
		// A new map is built on each call and holds a single entry keyed "path".
		Map<String, String> params = new HashMap<String, String>();
		params.put(FLURRY_EVENT_PATH_SELECTED_KEY, path);
		
		FlurryAgent.logEvent(FLURRY_EVENT_PATH_SELECTED, params);
	}
	
	public static void logVideoPathSelected() {
		logPathSelected(FLURRY_EVENT_PATH_SELECTED_VIDEO);
	}
	
	public static void logPhotoPathSelected() {
		logPathSelected(FLURRY_EVENT_PATH_SELECTED_PHOTO);
	}
	
	/*************************** video effects ************************************/
	
	public static void logVideoEffectSelected(String effectSelected) {
		// effectSelected is sent unchanged, so the reported value is whatever label the caller
		// passes; it is not checked against any fixed list.
		Map<String, String> params = new HashMap<String, String>();
		params.put(FLURRY_EVENT_VIDEO_EFFECT_SELECTED_KEY, effectSelected);
		
		FlurryAgent.logEvent(FLURRY_EVENT_VIDEO_EFFECT_SELECTED, params);
	}
	
	/*************************** photo effects ************************************/
	
	public static void logPhotoEffectSelected(String effectSelected) {
		// Same shape as the video effect event; only the event name differs.
		Map<String, String> params = new HashMap<String, String>();
		params.put(FLURRY_EVENT_PHOTO_EFFECT_SELECTED_KEY, effectSelected);
		
		FlurryAgent.logEvent(FLURRY_EVENT_PHOTO_EFFECT_SELECTED, params);
	}
	
	/***************************** recording **************************************/
	
	public static void logRecordingStarted() {
		FlurryAgent.logEvent(FLURRY_EVENT_RECORDING_STARTED);
	}
	
	public static void logRecordingStopped() {
		FlurryAgent.logEvent(FLURRY_EVENT_RECORDING_STOPPED);
	}
	
	/***************************** timing **************************************/
	
	public static void logTimingAdjusted() {
		FlurryAgent.logEvent(FLURRY_EVENT_TIMING_ADJUSTED);
	}
	
	/***************************** video processing **************************************/
	
	public static void logVideoProcessed() {
		FlurryAgent.logEvent(FLURRY_EVENT_VIDEO_PROCESSED);
	}
	
	/*************************** video playback ****************************************/
	
	public static void logPlayerReachedTheEnd() {
		// Reports the Video_Viewed event, whose name differs from the method name, so trace
		// reports through the constant rather than the method.
		FlurryAgent.logEvent(FLURRY_EVENT_VIDEO_VIEWED);
	}
	
	/**************************** photo share ******************************************/
	private static void logPhotoShared(String shareMethod) {
		// Shared by the Facebook and Twitter photo methods; each passes one of the two photo share
		// values.
		Map<String, String> params = new HashMap<String, String>();
		params.put(FLURRY_EVENT_PHOTO_SHARED_KEY, shareMethod);
		
		FlurryAgent.logEvent(FLURRY_EVENT_PHOTO_SHARED, params);
	}
	
	public static void logFacebookPhotoShared() {
		logPhotoShared(FLURRY_EVENT_PHOTO_SHARED_FACEBOOK);
	}
	
	public static void logTwitterPhotoShared() {
		logPhotoShared(FLURRY_EVENT_PHOTO_SHARED_TWITTER);
	}
	
	/**************************** video share ******************************************/
	private static void logVideoShared(String shareMethod) {
		// Shared by the three video share methods, which send facebook, email or camera_roll under
		// the key "method".
		Map<String, String> params = new HashMap<String, String>();
		params.put(FLURRY_EVENT_VIDEO_SHARED_KEY, shareMethod);
		
		FlurryAgent.logEvent(FLURRY_EVENT_VIDEO_SHARED, params);
	}
	
	public static void logFacebookVideoShared() {
		logVideoShared(FLURRY_EVENT_VIDEO_SHARED_FACEBOOK);
	}
	
	public static void logShareVideoByEmail() {
		logVideoShared(FLURRY_EVENT_VIDEO_SHARED_EMAIL);
	}
	
	/**
	 * Recorded as a share with method camera_roll, e.g. Video_Shared {method=camera_roll}.
	 */
	public static void logSaveToGallery() {
		logVideoShared(FLURRY_EVENT_VIDEO_SHARED_CAMERA_ROLL);
	}
	
	/**************************** help ******************************************/
	public static void logMainMenuHelpViewed() {
		logHelpViewed(FLURRY_EVENT_HELP_VIEWED_MAIN);
	}
	
	public static void logEffectsHelpViewed() {
		logHelpViewed(FLURRY_EVENT_HELP_VIEWED_EFFECTS);
	}
	
	public static void logRecordingHelpViewed() {
		logHelpViewed(FLURRY_EVENT_HELP_VIEWED_RECORDING);
	}
	
	public static void logTimingHelpViewed() {
		logHelpViewed(FLURRY_EVENT_HELP_VIEWED_TIMING);
	}
	
	public static void logVideoPreviewHelpViewed() {
		logHelpViewed(FLURRY_EVENT_HELP_VIEWED_PREVIEW);
	}
	
	public static void logPhotoHelpViewed() {
		logHelpViewed(FLURRY_EVENT_HELP_VIEWED_PHOTO);
	}
	
	private static void logHelpViewed(String screen) {
		// All six help methods route through here, each passing one screen value; e.g.
		// logTimingHelpViewed sends Help_Viewed with {screen=timing}.
		Map<String, String> params = new HashMap<String, String>();
		params.put(FLURRY_EVENT_HELP_VIEWED_KEY, screen);
		
		FlurryAgent.logEvent(FLURRY_EVENT_HELP_VIEWED, params);
	}
	
}
