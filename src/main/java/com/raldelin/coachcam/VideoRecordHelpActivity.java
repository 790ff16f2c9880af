/*
 * Shows the video-recording help screen: it supplies the layout and title to HelpActivity, logs a
 * view event when created, and gives no tracking page name.
 */
package com.raldelin.coachcam;

import android.os.Bundle;

import com.raldelin.coachcam.flurry.FlurryLogger;

public class VideoRecordHelpActivity extends HelpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FlurryLogger.logRecordingHelpViewed();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.help_screen_video_recording;
    }

    @Override
    protected int getTitleStringId() {
        return R.string.help_screen_video_recording_title;
    }

    @Override
    protected String getOmniturePageName() {
        return null;
    }
}
