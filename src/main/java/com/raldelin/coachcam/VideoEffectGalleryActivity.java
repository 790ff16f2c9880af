/*
 * Lets the user browse video effects in a horizontal Gallery and choose one to record with.
 * onCreate restores the saved position, loads the effect list from the video_effects raw JSON
 * resource and binds it through the inner adapter, which maps each effect's gallery image name to
 * a drawable. Selection events zoom the centred item and track its position, which is saved and
 * restored across recreation. The Continue button and a tap on the already centred item both go
 * through selectEffect, which wraps the effect in a new composition and opens the
 * get-ready-to-record screen.
 */
package com.raldelin.coachcam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelin.coachcam.application.AppState;
import com.raldelin.coachcam.flurry.FlurryLogger;
import com.raldelin.coachcam.video.VideoCompositionInfo;
import com.raldelin.coachcam.video.VideoEffect;
import com.raldelin.coachcam.video.VideoEffectsList;

import java.util.List;

/**
 * Implements the Video Gallery activity screen.
 *
 */
public class VideoEffectGalleryActivity
    extends CoachCamActivity
    implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    /**
     * Bundle key for the gallery position kept across activity recreation.
     */
    private static final String CURRENTLY_SELECTED_POSITION_KEY = "CURRENTLY_SELECTED_POSITION_KEY";

    private Gallery gallery;
    /**
     * Updated on every selection event; stays 0 when nothing was saved.
     */
    private int currentlySelectedPosition;
    private TextView titleBarTextView;
    private Button selectButton;
    /**
     * Holds the view that last received the zoom animation, so that animation can be cleared when
     * another item is selected.
     */
    private View previouslySelectedView;
    private List<VideoEffect> videoEffects;
    private Animation zoomInAnimation;

    /** {@inheritDoc} */
    @Override
    protected String getOmniturePageName() {
        return "CCC Video Gallery";
    }

    @Override
    protected void onCreate(
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs before the layout is set, so only the field is restored here; the gallery selection
        // itself is reapplied in onRestoreInstanceState.
        restoreState(savedInstanceState);

        setContentView(R.layout.video_effect_gallery_screen);

        titleBarTextView = (TextView) findViewById(R.id.title_bar_text_view);
        titleBarTextView.setText(R.string.video_gallery_title);
        selectButton = (Button) findViewById(R.id.continue_button);
        setupFonts();

        // The effect list is parsed from the raw JSON resource each time the activity is created,
        // and its order defines the gallery positions.
        VideoEffectsList videoEffectsList = VideoEffectsList.createFromJson(getResources().openRawResource(R.raw.video_effects));
        videoEffects = videoEffectsList.getVideoEffects();

        setupGallery();
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.video_effect_gallery_zoom_in);
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(
            Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt(CURRENTLY_SELECTED_POSITION_KEY, currentlySelectedPosition);
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
        // Called after onCreate, so the gallery already exists when the restored position is
        // applied without animation.
        gallery.setSelection(currentlySelectedPosition, false);
    }

    private void restoreState(
            Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            currentlySelectedPosition = savedInstanceState.getInt(CURRENTLY_SELECTED_POSITION_KEY, 0);
        }
    }

    private void setupFonts() {
        Typeface textFont = getCoachCamApplication().getDefaultTextFont();
        titleBarTextView.setTypeface(textFont);
        selectButton.setTypeface(textFont);
    }

    private void setupGallery() {
        gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new VideoEffectGalleryImageAdapter(this, videoEffects));
        gallery.setOnItemSelectedListener(this);
        gallery.setOnItemClickListener(this);
    }

    /**
     * Called when user touches in the help button.
     * @param view current button view.
     */
    public void onHelpButtonTapped(
            View view) {

        Intent helpIntent = new Intent(this, VideoEffectGalleryHelpActivity.class);
        startActivity(helpIntent);
    }

    /**
     * Called when user touches in the home button.
     * @param v current button view.
     */
    public void onHomeButtonTapped(
            View v) {
        Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * This method should be called when user explicitly selects a effect.
     */
    public void selectEffect() {

        // Reads the position from the gallery itself rather than the tracked field; it indexes
        // videoEffects correctly because the adapter was built from the same list.
        int selectedVideoEffectIndex = gallery.getSelectedItemPosition();
        VideoEffect selectedVideoEffect = videoEffects.get(selectedVideoEffectIndex);
        VideoCompositionInfo videoCompositionInfo = new VideoCompositionInfo();
        videoCompositionInfo.setVideoEffect(selectedVideoEffect);
        // A fresh AppState is given the application as listener and the new composition, the
        // record screen is then started, and the effect name is logged after the launch.
        AppState newAppState = new AppState();
        newAppState.setAppStateListener(getCoachCamApplication());
        newAppState.setVideoCompositionInfo(videoCompositionInfo);
        Intent intent = new Intent(this, GetReadyToRecordActivity.class);
        startActivity(intent);

        FlurryLogger.logVideoEffectSelected(selectedVideoEffect.getName());
    }

    /**
     * Called when user touches in the continue button.
     * @param view current button view.
     */
    public void onContinueButtonTapped(
            View view) {
        selectEffect();
    }

    /** {@inheritDoc} */
    @Override
    public void onItemSelected(
            AdapterView<?> adapterView,
            View view,
            int pos,
            long id) {

        currentlySelectedPosition = pos;
        if (previouslySelectedView != null) {
            previouslySelectedView.clearAnimation();
        }
        // The same Animation instance serves every item; clearing it from the previous view first
        // leaves only the newest item zoomed.
        view.startAnimation(zoomInAnimation);
        previouslySelectedView = view;
    }

    /** {@inheritDoc} */
    @Override
    public void onItemClick(
            AdapterView<?> adapterView,
            View view,
            int pos,
            long id) {

        // A tap on any other item only centres it, which raises onItemSelected, so a second tap on
        // that item is needed to choose it.
        if (pos == currentlySelectedPosition) {
            // Clicking the already selected item chooses it.
            selectEffect();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onNothingSelected(
            AdapterView<?> adapterView) {
        // do nothing
    }

    /**
     * This adapter loads images from drawables.
     *
     *
     */
    private class VideoEffectGalleryImageAdapter
        extends BaseAdapter {

        private List<VideoEffect> videoEffects;
        private Context context;

        public VideoEffectGalleryImageAdapter(
                Context context,
                List<VideoEffect> videoEffects) {

            this.context = context;
            this.videoEffects = videoEffects;
        }

        /**
         * Looks up a drawable by name in this package at runtime; getIdentifier returns 0 when no
         * drawable has that name.
         */
        private int getDrawableIdentifier(
                String drawableName){

            return getResources().getIdentifier(drawableName, "drawable",
                getPackageName());
        }

        /** {@inheritDoc} */
        @Override
        public int getCount() {

            return videoEffects.size();
        }

        /** {@inheritDoc} */
        @Override
        public Object getItem(
                int pos) {

            // The position serves as both item and id; selectEffect indexes the effect list
            // directly instead of calling getItem.
            return pos;
        }

        /** {@inheritDoc} */
        @Override
        public long getItemId(
                int pos) {

            return pos;
        }

        /** {@inheritDoc} */
        @Override
        public View getView(
                int pos,
                View reusableView,
                ViewGroup parent) {

            // Each call inflates a new item layout and sets its image from the drawable named by
            // the effect at pos.
            LinearLayout galleryItemLayout = (LinearLayout) LinearLayout.inflate(context, R.layout.video_effect_gallery_item, null);
            VideoEffect videoEffect = videoEffects.get(pos);
            int resId = getDrawableIdentifier(videoEffect.getGalleryImageName());
            ImageView galleryItemImage = (ImageView) galleryItemLayout.findViewById(R.id.video_effect_gallery_image);
            galleryItemImage.setImageResource(resId);
            return galleryItemLayout;
        }
    }
}
