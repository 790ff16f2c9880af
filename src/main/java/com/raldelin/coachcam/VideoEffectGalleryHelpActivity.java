/*
 * Shows the help screen for the video effect gallery, supplying the base help activity with its
 * layout and title and logging a view event each time it is created.
 */
package com.raldelin.coachcam;

import android.os.Bundle;

import com.raldelin.coachcam.flurry.FlurryLogger;

/**
 * Implements the functionality of the Video Effects Help Screen
 *
 */
public class VideoEffectGalleryHelpActivity
    extends HelpActivity {

    /** {@inheritDoc} */
    @Override
    protected void onCreate(
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FlurryLogger.logEffectsHelpViewed();
    }
    /** {@inheritDoc} */
    @Override
    protected int getContentViewId() {
        return R.layout.help_screen_video_effect_gallery;
    }

    /** {@inheritDoc} */
    @Override
    protected int getTitleStringId() {
        return R.string.help_screen_video_effect_gallery_title;
    }

    /** {@inheritDoc} */
    @Override
    protected String getOmniturePageName() {
        // No page name is reported for this screen.
        return null;
    }
}
