/*
 * Presents a dialog-styled screen that offers several ways to hand off the recorded movie:
 * Facebook, email, saving to the gallery, or cancelling. The Facebook path first shows a progress
 * dialog. It then shares at once if a user is logged in, or starts a login whose success listener
 * runs the same share. Every share or login outcome ends in performOnFacebookShareCompleted, which
 * shows a toast, hides the progress dialog and closes the screen. Email and Facebook send the
 * temporary processed video, while gallery saving copies the composition's final video path.
 */
package com.raldelin.coachcam;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.raldelin.android.SharingOption;
import com.raldelin.android.sharing.FacebookSharing;
import com.raldelin.coachcam.flurry.FlurryLogger;
import com.raldelin.coachcam.sdcard.SDCardUtils;
import com.raldelin.coachcam.video.VideoCompositionInfo;

import java.io.IOException;

/**
 * Implements the Share Content Dialog screen
 *
 */
public class ShareMovieDialogActivity
    extends CoachCamActivity {

    /**
     * Id passed to showDialog and dismissDialog; onCreateDialog builds a progress dialog only for
     * this value and defers any other id to the superclass.
     */
    private static final int LOADING_DIALOG_ID = 1;

    /**
     * Created in onCreate before any button can be tapped; its listeners drive the whole Facebook
     * flow, and it receives every activity result.
     */
    private SharingOption facebookSharingOption;
    /**
     * Shared composition state taken from the application object; only its final video path is
     * read here, for gallery saving.
     */
    private VideoCompositionInfo videoCompositionInfo;
    private SDCardUtils sdCardUtils;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_movie_dialog);

        videoCompositionInfo = getCoachCamApplication().getVideoCompositionInfo();
        sdCardUtils = new SDCardUtils(getApplicationContext());
        initializeFacebookSharing();
    }

    /** {@inheritDoc} */
    @Override
    protected String getOmniturePageName() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // Back closes the screen the same way Cancel does, with a fade instead of the default exit
        // animation.
        dismiss();
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code, so the sharing option can handle
        // results of flows it started from this activity, such as login.
        facebookSharingOption.callback(requestCode, resultCode, data);
    }

    private void initializeFacebookSharing() {
        facebookSharingOption = new FacebookSharing(this);
        // A failed share and a failed login both end in the same failure message and close the
        // screen.
        facebookSharingOption.setShareListener(new SharingOption.ShareListener() {
            /** {@inheritDoc} */
            @Override
            public void onShareSucceded() {
                performOnFacebookShareCompleted(R.string.share_movie_facebook_success);
            }

            /** {@inheritDoc} */
            @Override
            public void onShareFail(String errorMessage) {
                performOnFacebookShareCompleted(R.string.share_movie_facebook_failure);
            }
        });
        facebookSharingOption.setUserLoginListener(new SharingOption.UserLoginListener() {
            /** {@inheritDoc} */
            @Override
            public void onLoginSucceded() {
                // After a login started from the Facebook button succeeds, the share runs here, so
                // the loading dialog shown earlier stays up until the share listener reports back.
                facebookSharingOption.share(SDCardUtils.getTempProcessedVideoPath(), SharingOption.ShareContent.VIDEO);
            }

            /** {@inheritDoc} */
            @Override
            public void onLoginFailed(String errorMessage) {
                performOnFacebookShareCompleted(R.string.share_movie_facebook_failure);
            }
        });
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
     * Called when user touches in the help button.
     * @param v current button view.
     */
    public void onHelpButtonTapped(
            View v) {
    }

    /**
     * Called when user touches the facebook button.
     * @param v current button view.
     */
    public void onFacebookButtonTapped(
            View v) {
        // The dialog is shown before either branch so it covers both login and share; it is
        // removed only in performOnFacebookShareCompleted.
        showLoadingDialog();

        if(facebookSharingOption.isUserLoggedIn()) {
            facebookSharingOption.share(SDCardUtils.getTempProcessedVideoPath(), SharingOption.ShareContent.VIDEO);
        } else {
            facebookSharingOption.login(this);
        }
    }

    /**
     * Called when user touches the email button.
     * @param v current button view.
     */
    public void onEmailButtonTapped(
            View v) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_movie_dialog_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_movie_dialog_email_body));
        Uri uri = Uri.parse("file://" + SDCardUtils.getTempProcessedVideoPath());
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.share_movie_dialog_email_title)));
        FlurryLogger.logShareVideoByEmail();
    }

    /**
     * Called when user touches the save to gallery button.
     * @param v current button view.
     */
    public void onSaveToGalleryButtonTapped(
            View v) {

        try {
            // If the copy throws IOException, the success toast and the save event log are skipped
            // and the failure toast is shown instead.
            sdCardUtils.saveMovieIntoGallery(videoCompositionInfo.getFinalVideoPath());
            Toast.makeText(this, R.string.share_movie_save_to_gallery_success, Toast.LENGTH_SHORT).show();
            FlurryLogger.logSaveToGallery();
        } catch (IOException e) {
            // The screen stays open after either a successful or a failed save.
            Log.e("CCCA", e.getMessage(), e);
            Toast.makeText(this, R.string.share_movie_save_to_gallery_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called when user touches the cancel button.
     * @param v current button view.
     */
    public void onCancelButtonTapped(
            View v) {
        dismiss();
    }

    /**
     * Closes the screen and swaps the default exit animation for a fade; overridePendingTransition
     * is called right after finish so it applies to this exit.
     */
    private void dismiss() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(
            int dialogId) {
        Dialog dialog;

        if (dialogId == LOADING_DIALOG_ID) {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.please_wait));
        } else {
            dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    private void performOnFacebookShareCompleted(
            final int message) {

        // Posting to the UI thread lets the toast, dialog dismissal and finish run on it whichever
        // thread invokes the sharing listener.
        runOnUiThread(new Runnable() {

            /** {@inheritDoc} */
            @Override
            public void run() {
                showMessage(message);
                dismissLoadingDialog();
                dismiss();
            }
        });
    }

    private void showMessage(
            int message) {

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showLoadingDialog() {
        showDialog(LOADING_DIALOG_ID);
    }

    /**
     * dismissDialog throws if the dialog was never shown through showDialog; any such error is
     * swallowed so the screen still closes.
     */
    private void dismissLoadingDialog() {
        try {
            dismissDialog(LOADING_DIALOG_ID);
        } catch (Throwable t) {
            // Failures to dismiss the dialog are ignored.
        }
    }
}
