package com.raldelin.coachcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/** Provides basic functionality for activities that support sharing. */
public abstract class ShareActivity extends CoachCamActivity {
    /** Dialog id used for showing the content warning dialog. */
    private static final int CONTENT_WARNING_DIALOG_ID = 99;

    /**
     * Shows the content warning dialog and performs an action if the user clicks OK.
     */
    public void showContentWarningDialog() {
        // The dialog is built once by onCreateDialog and then reused by the Activity on later
        // calls, so the message is fixed after the first show.
        showDialog(CONTENT_WARNING_DIALOG_ID);
    }

    @Override
    protected String getOmniturePageName() {
    	return null;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case CONTENT_WARNING_DIALOG_ID:
            AlertDialog.Builder builder = createContentWarningDialog(R.string.share_warning_message);
            dialog = builder.create();
            break;
        default:
            // Ids other than the warning go to the superclass, so subclasses' own dialogs still
            // get created.
            dialog = super.onCreateDialog(id);
            break;

        }

        return dialog;
    }

    /**
     * Creates the content warning dialog.
     * @param messageStringId string id for the message that will be displayed on the share warning 
     * dialog.
     */
    private AlertDialog.Builder createContentWarningDialog(int messageStringId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(messageStringId);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click is posted as a Runnable to the UI thread, so dismissal and share() run
                // after the click handler returns.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Dismissing rather than removing keeps the cached dialog for the next
                        // share, and it happens before share() so the warning is closed first.
                        dismissDialog(CONTENT_WARNING_DIALOG_ID);
                        share();
                    }
                });
            }
        });

        return dialog;
    }

    /** Performs the desired share functionality. */
    protected abstract void share();
}
