/*
 * Shows a live camera preview, with the chosen effect's overlay image as the view's background,
 * and records video to the path that SDCardUtils gives before opening VideoEffectTimingActivity.
 * The record button calls startRecording or stopRecording depending on the recording flag. To
 * start, the preview camera is released, a fresh instance is opened and unlocked, and that
 * instance is handed to a MediaRecorder. If any step fails, or the recorded file comes out empty,
 * the system video capture app is launched instead. Its result is checked for length and copied to
 * the same recorded-video path. The activity's camera field and the inner surface view's camera
 * reference are opened and released across onCreate, onResume, onPause and the surface callbacks.
 */
package com.raldelin.coachcam;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.raldelin.coachcam.application.CoachCamApplication;
import com.raldelin.coachcam.flurry.FlurryLogger;
import com.raldelin.coachcam.sdcard.SDCardUtils;
import com.raldelin.coachcam.util.FileMover;
import com.raldelin.coachcam.video.VideoCompositionInfo;
import com.raldelin.coachcam.video.VideoEffect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VideoRecordActivity extends CoachCamActivity {

    /**
     * Passed to startActivityForResult so that onActivityResult can recognise the result of the
     * system capture app.
     */
    private static final int TAKE_VIDEO_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Shortest recording, in seconds, that stopRecording accepts; below it only a message is shown
     * and the recorder keeps running.
     */
    private static final float VIDEO_MIN_DURATION = 6.0f;

    ImageView effectThumbnailView;
    ImageButton recordVideoButton;
    ImageButton effectsButton;
    SurfaceHolder surfaceHolder;

    private Camera camera;
    private MediaRecorder mediaRecorder;
    private MyCameraSurfaceView cameraSurfaceView;
    private VideoEffect selectedVideoEffect;
    private SDCardUtils sdCardUtils;
    /**
     * Set only after mediaRecorder.start() succeeds, and cleared on stop or pause; it decides what
     * the record button does next.
     */
    boolean recording;
    /**
     * Wall-clock milliseconds taken when recording starts; stopRecording subtracts it to get the
     * duration.
     */
    private long startTime;

    View.OnClickListener effectsButtonOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Closes this screen and returns to the activity below it.
            finish();
        }
    };

    View.OnClickListener recordVideoButtonOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (recording){
                stopRecording();
            } else{
                startRecording();
            }

        }
    };

    @Override
    protected String getOmniturePageName() {
        return "CCC Video Recording";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sdCardUtils = new SDCardUtils(this.getApplicationContext());
        try {
            // If hiding the temporary directory from the media scanner fails, the error is only
            // logged and the screen still opens.
            sdCardUtils.hideTempDirFromMediaScanner();
        } catch (IOException e) {
            Log.e(CoachCamApplication.LOG_TAG, e.getMessage(), e);
        }

        recording = false;
        setContentView(R.layout.video_record_screen);

        // When the camera cannot be opened, getCameraInstance has already called finish, and the
        // surface view is built with a null camera that it tries to open again in surfaceCreated.
        camera = getCameraInstance();
        if (camera == null) {
            Toast.makeText(this, R.string.video_record_umable_to_access_camera_error_message,
                    Toast.LENGTH_LONG).show();
        }

        VideoCompositionInfo videoCompositionInfo =
                getCoachCamApplication().getVideoCompositionInfo();
        selectedVideoEffect = videoCompositionInfo.getVideoEffect();
        // getIdentifier returns 0 when no drawable has the given name.
        int imageID = getResources().getIdentifier(selectedVideoEffect.getOverlayImageName(),
                "drawable", getPackageName());
        int effectThumbnailImageID = getResources().getIdentifier(selectedVideoEffect.getEffectThumbnailImageName(),
                "drawable", getPackageName());

        effectThumbnailView = (ImageView) findViewById(R.id.effect_thumbnail);
        effectThumbnailView.setBackgroundResource(effectThumbnailImageID);

        // imageID becomes the surface view's background, so the overlay image sits behind the
        // preview.
        cameraSurfaceView = new MyCameraSurfaceView(this, camera, imageID);
        RelativeLayout myCameraPreview = (RelativeLayout) findViewById(R.id.videoview);
        myCameraPreview.addView(cameraSurfaceView);

        recordVideoButton = (ImageButton) findViewById(R.id.record_video_btn);
        recordVideoButton.setOnClickListener(recordVideoButtonOnClickListener);

        effectsButton = (ImageButton) findViewById(R.id.effects_btn);
        effectsButton.setOnClickListener(effectsButtonOnClickListener);

    }

    private void startRecording() {
        // The preview camera is released first because prepareMediaRecorder opens a new instance,
        // and Camera.open fails while another instance still holds the camera.
        releaseCamera();        
        try {
            prepareMediaRecorder();
            mediaRecorder.start();
            recordVideoButton.setImageResource(R.drawable.stop_record_video_btn);
            recording = true;
            FlurryLogger.logRecordingStarted();
            startTime = System.currentTimeMillis();
        } catch (Exception e) {        
            Log.e(CoachCamApplication.LOG_TAG, e.getMessage());
            callNativeCamera();
        }
    }

    private void stopRecording() {
        // For example, a start at 10000 ms and a stop at 13500 ms give 3.5 s, which is below 6, so
        // only the message is shown.
        float duration = (System.currentTimeMillis() - startTime) / 1000f;

        if (duration < VIDEO_MIN_DURATION) {
            final Toast display = Toast.makeText(this,
                    R.string.video_record_video_too_short_message, Toast.LENGTH_SHORT);
            display.show();
        } else {
            try {
                // The flag is cleared before stop(), so it no longer reads as recording even when
                // stop throws and the screen finishes.
                recording = false;
                mediaRecorder.stop();
                releaseMediaRecorder();
            } catch (Exception e) {
                Log.e(CoachCamApplication.LOG_TAG, e.getMessage(), e);
                finish();
                return;
            }
            recordVideoButton.setImageResource(R.drawable.record_video_btn);

            // This is the same path that prepareMediaRecorder gave the recorder. A missing or
            // zero-length file means nothing usable was captured.
            File recordedFile = new File(SDCardUtils.getRecordedVideoPath());

            if (!recordedFile.exists() || recordedFile.length() == 0) {
                callNativeCamera();
            } else {
                Intent intent = new Intent(this, VideoEffectTimingActivity.class);
                startActivity(intent);                        
                FlurryLogger.logRecordingStopped();
            }
        }
    }

    /**
     * Camera.open() opens the first back-facing camera and returns null if there is none. On any
     * exception this method also finishes the activity and returns null, so callers must check the
     * result.
     */
    private Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            Log.e(CoachCamApplication.LOG_TAG, e.getMessage(), e);
            finish();
        }
        return c;
    }

    /**
     * The MediaRecorder calls follow the order it requires (camera, sources, profile, output file,
     * preview, prepare); calling them out of order throws IllegalStateException. Any failure is
     * rethrown as a RuntimeException, which startRecording handles.
     */
    private void prepareMediaRecorder() {
        try {
            camera = getCameraInstance();
            // The parameters are read and written back unchanged.
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);

            mediaRecorder = new MediaRecorder();

            // Step 1: Unlock and set camera to MediaRecorder
            camera.unlock();
            mediaRecorder.setCamera(camera);

            // Step 2: Set sources
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Step 3: Set a CamcorderProfile
            mediaRecorder.setProfile(CamcorderProfile
                    .get(CamcorderProfile.QUALITY_HIGH));

            // Step 4: Set output file
            mediaRecorder.setOutputFile(SDCardUtils.getRecordedVideoPath());

            // Step 5: Set the preview output
            mediaRecorder.setPreviewDisplay(cameraSurfaceView.getHolder()
                    .getSurface());

            // Step 6: Prepare configured MediaRecorder
            mediaRecorder.prepare();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate already opens a camera, so this only reopens one after onPause has released it.
        // The new instance is handed to the surface view so that its callbacks can restart the
        // preview.
        if (camera == null){
            camera = getCameraInstance();
            cameraSurfaceView.setCamera(camera);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The recorder is released first because releaseMediaRecorder calls camera.lock(), and
        // releaseCamera sets camera to null.
        releaseMediaRecorder();
        releaseCamera();
        // The released recorder is not resumed, so the screen leaves the recording state.
        recording = false;
        recordVideoButton.setImageResource(R.drawable.record_video_btn);
    }

    /**
     * Opens the recording help screen. Its single View parameter is the signature that a layout
     * click handler needs.
     */
    public void onHelpButtonTapped(View v) {
        Intent intent = new Intent(this, VideoRecordHelpActivity.class);
        startActivity(intent);
    }

    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            // reset clears the recorder's configuration before release frees it, and lock then
            // returns control of the camera to this process.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void callNativeCamera() {

        // In EXTRA_VIDEO_QUALITY, 1 requests high quality and 0 low. The result comes back through
        // onActivityResult under TAKE_VIDEO_ACTIVITY_REQUEST_CODE, and the message shown reuses
        // the too-short text.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, TAKE_VIDEO_ACTIVITY_REQUEST_CODE);
        Toast.makeText(this,
                R.string.video_record_video_too_short_message, Toast.LENGTH_LONG)
                .show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        // Results that are not RESULT_OK, results with another request code, and results without a
        // data URI are ignored, so the user stays on this screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == TAKE_VIDEO_ACTIVITY_REQUEST_CODE
                    && data != null && data.getData() != null) {
                try {

                    Cursor cursor = MediaStore.Video.query(
                            getContentResolver(),
                            data.getData(),
                            new String[] { MediaStore.Video.VideoColumns.DURATION });
                    cursor.moveToFirst();
                    int duration = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    cursor.close();

                    // The DURATION column is in milliseconds. For example, 4800 gives the
                    // too-short message, while 5000 is copied and moves on.
                    if (duration < 5000) {
                        Toast.makeText(
                                this,
                                R.string.video_record_video_too_short_message,
                                Toast.LENGTH_LONG).show();

                    } else {
                        saveVideoFileOnActivityResult(data);

                        Intent intent = new Intent(this,
                                VideoEffectTimingActivity.class);
                        startActivity(intent);
                    }
                } catch (IOException e) {
                    Log.e(CoachCamApplication.LOG_TAG, e.getMessage(), e);
                    finish();
                }
            }
        }
    }

    /**
     * Copies the captured video's content to the path the in-app recorder writes to, so both ways
     * of recording leave the video in the same file.
     */
    private void saveVideoFileOnActivityResult(Intent videoIntent) throws IOException {
        AssetFileDescriptor videoAsset = getContentResolver()
                .openAssetFileDescriptor(videoIntent.getData(), "r");
        FileInputStream fis = videoAsset.createInputStream();

        FileMover fm = new FileMover(fis, SDCardUtils.getRecordedVideoPath());
        fm.moveIt();
    }

    /**
     * Camera preview surface that starts the preview on the camera it holds and releases that
     * camera when the surface is destroyed.
     */
    public class MyCameraSurfaceView extends SurfaceView implements
            SurfaceHolder.Callback {

        private SurfaceHolder mHolder;
        private Camera mCamera;

        public void setCamera(Camera camera){
        	mCamera = camera;
        }
        
        public MyCameraSurfaceView(Context context, Camera camera,
                int imageID) {
            super(context);
            mCamera = camera;

            setBackgroundResource(imageID);
            mHolder = getHolder();
            mHolder.addCallback(this);
            // SURFACE_TYPE_PUSH_BUFFERS is needed for camera preview on older Android versions and
            // is ignored on newer ones.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {

            // Without a surface there is nothing to restart the preview on.
            if (mHolder.getSurface() == null) {
                return;
            }

            try {
                // The preview is stopped before the display is set again; a failure here, or at
                // the restart below, closes the screen.
                mCamera.stopPreview();
				} catch (Exception e){
                finish();
            }

            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();

            } catch (Exception e) {
                finish();
            }

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            
            // Opens its own camera when none was handed in or after one was released.
            if (mCamera == null){
                mCamera = getCameraInstance();
            }

            if (mCamera == null) {
                return;
            }

            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                // The reference is cleared after release so that surfaceDestroyed does not release
                // the same camera again.
                mCamera.release();
                mCamera = null;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releasing the camera when the surface goes away frees it for other users.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }
}
