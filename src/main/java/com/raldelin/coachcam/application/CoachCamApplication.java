package com.raldelin.coachcam.application;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;

import com.raldelin.coachcam.video.VideoCompositionInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.IOUtils;

public class CoachCamApplication extends Application implements AppState.AppStateChangeListener {

    public static final String LOG_TAG = "CCCA";

    private static final String APP_STATE_FILE = "APP_STATE_FILE";

    private static final String DEFAULT_FONT = "HelveticaNeueLTStd-Bd.otf";

    /**
     * Represents the state of the app and containes all of the objects needed
     * to keep state of the app.
     */
    private AppState appState;

    /**
     * A convenience method for getting the composition info.
     */
    public VideoCompositionInfo getVideoCompositionInfo() {
        // Throws NullPointerException when no state was ever saved and none is kept, because
        // readAppState then returns null.
        return readAppState().getVideoCompositionInfo();
    }

    /**
     * Keeps the given state and writes it to the app's private storage.
     * 
     * @param appState
     */
    public void saveAppState(AppState appState) {

        Log.d(LOG_TAG, "Saving app state.");

        // Kept in memory first, so later reads return this object even when writing fails.
        this.appState = appState;

        FileOutputStream fileOutputStream = null;
        try {
            // Overwrites the previous file.
            fileOutputStream = openFileOutput(APP_STATE_FILE, MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(this.appState);

            objectOutputStream.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Returns the kept state, reading it from the app's private storage if
     * none is kept yet.
     */
    public AppState readAppState() {

        Log.d(LOG_TAG, "Reading app state.");

        // The file is read only once; after that the kept object is returned, even if the file
        // changes.
        if (appState == null) {

            FileInputStream fileInputStream = null;
            try {
                fileInputStream = openFileInput(APP_STATE_FILE);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);

                appState = (AppState) objectInputStream.readObject();

                objectInputStream.close();

            } catch (Exception e) {
                // Any read failure, including a missing file on first run, leaves the state null.
                Log.e(LOG_TAG, e.getMessage(), e);
            } finally {
                IOUtils.closeQuietly(fileInputStream);
                // The listener is reattached because it is transient and lost in serialization.
                if (appState != null) {
                    appState.setAppStateListener(this);
                }
            }

        }

        return appState;
    }

    /**
     * Automatically called when the app's state changes (when video composition
     * info changes).
     * 
     */
    @Override
    public void onStateChange(AppState appState) {
        saveAppState(appState);
    }

    /**
     * Retrieves the default font used by CoachCamApplication.
     * 
     * @return default font used by CoachCamApplication.
     */
    public Typeface getDefaultTextFont() {
        // Creates a new Typeface from the asset on every call.
        return Typeface.createFromAsset(getAssets(), DEFAULT_FONT);
    }
}
