/*
 * This activity finishes as soon as it is created, so it never shows a screen of its own.
 */
package com.raldelin.coachcam;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        finish();
      }
}
