package com.raldelin.coachcam.application;

import com.raldelin.coachcam.video.VideoCompositionInfo;

import java.io.Serializable;

/**
 * This class represents the state of the CoachCam application. When the app is
 * killed (the user hits the home button, or the OS kills it for some reason),
 * the app can be re-started and the application will read the latest state of
 * the model.
 * 
 * 
 */
public class AppState implements Serializable, VideoCompositionInfo.VideoCompositionInfoChangeListener {
    private static final long serialVersionUID = 1L;

    private VideoCompositionInfo videoCompositionInfo;

    /**
     * Transient: a listener is not serialized, so after a read it must be set again, which
     * readAppState does.
     */
    private transient AppStateChangeListener appStateListener;

    /**
     * The video composition info tracks the composition of the video. This is
     * serializable, so the last state of the video is kept when the app is
     * killed.
     * 
     */
    public void setVideoCompositionInfo(VideoCompositionInfo videoCompositionInfo) {
        // Registers this state as the info's listener so any later change in the info is saved
        // too.
        this.videoCompositionInfo = videoCompositionInfo;
        this.videoCompositionInfo.setVideoCompositionInfoListener(this);

        // Setting new info counts as a state change and triggers a save when a listener is set.
        notifyStateChange();
    }

    public VideoCompositionInfo getVideoCompositionInfo() {
        return videoCompositionInfo;
    }

    /**
     * Sets a listener that is notified any time the state changes.
     * 
     */
    public void setAppStateListener(AppStateChangeListener appStateListener) {
        this.appStateListener = appStateListener;
    }

    /**
     * Does nothing until a listener is set, so changes before that are not saved.
     */
    private void notifyStateChange() {
        if (appStateListener != null) {
            appStateListener.onStateChange(this);
        }
    }

    /**
     * Receives notifications when a video composition info object changes. When
     * a video composition info object changes, the state of the application
     * changes.
     * 
     */
    @Override
    public void onStateChange(VideoCompositionInfo videoCompositionInfo) {
        notifyStateChange();
    }

    /**
     * Notified when the state of the the app changes. When the state changes,
     * the app will most likely save or write the app state.
     * 
     */
    public static interface AppStateChangeListener {
        void onStateChange(AppState appState);
    }
}
