package com.raldelin.coachcam;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.obmetia.BugSenseManager;
import com.daldanor.android.DaldaNor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that handles the functionally of the splash screen
 *
 */
public class SplashScreenActivity extends Activity{

    private static final int AGE_VERIFICATION_CODE = -3;
    private static final int SPLASH_SCREEN_TIME = 2000;
    private static final String BUG_SENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";

    private static final String DALDANOR_URL_SCHEME = "coldfx";
    private static final String DALDANOR_EVENT = "User has launched the app.";

    private DaldaNor daldanor;
    private Timer timer;

    /** {@inheritDoc} */
    @Override
    public void onCreate(
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        //Setup Bug Sense
        BugSenseManager.setUpBugSense(this, BUG_SENSE_API_KEY);

        //Go to the next screen after the splash delay
        timer = new Timer();
        // TimerTask runs on the Timer's own background thread, not the UI thread, after
        // SPLASH_SCREEN_TIME (2000 ms).
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                goToNextScreen();
            }
        }, SPLASH_SCREEN_TIME);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();
        // DaldaNor is started in onStart and stopped in onStop, so each start is paired with a
        // stop as the activity becomes visible and hidden.
        daldanor = DaldaNor.start(this, DALDANOR_URL_SCHEME);
        daldanor.notify(DALDANOR_EVENT);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();

        daldanor.stop();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash screen that is gone no longer opens the next one.
        timer.cancel();
    }

    /**
     * Determines and launch the appropriate screen.
     */
    protected void goToNextScreen() {

        // With no stored flag the check returns false, so a first launch always goes to the age
        // verification screen.
        boolean userLegalAge = isUserOfLegalAge();

        if (userLegalAge) {

            launchMainMenuScreen();
        } else {

            Intent intent = new Intent(this, AgeVerificationActivity.class);
            startActivityForResult(intent, AGE_VERIFICATION_CODE);
        }
    }

    private void launchMainMenuScreen() {
        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
    }
    /**
     * Determines if user is over legal age of drinking.
     * @return true if we've already established the user is of age.
     */
    private boolean isUserOfLegalAge() {
        boolean isLegalDrinkingAge;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        String userAcceptedTermsKey = this.getString(R.string.user_of_legal_age);

        // Defaults to false when the key has never been written.
        isLegalDrinkingAge = preferences.getBoolean(userAcceptedTermsKey, false);

        return isLegalDrinkingAge;
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The main menu is opened only when both the request code and the result code match;
        // any other result leaves the splash screen in place.
        if(requestCode == AGE_VERIFICATION_CODE && resultCode == AgeVerificationActivity.RESULT_SUCCESS){
            launchMainMenuScreen();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
