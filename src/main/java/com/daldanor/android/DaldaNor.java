package com.daldanor.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Entry point of the DaldaNor android SDK. The target activity <strong>must declare</strong> an {@code <intent-filter>}
 * in the {@code AndroidManifest.xml} file:
 * <pre>{@code <intent-filter>
 *   <action android:name="android.intent.action.VIEW"/>
 *   <category android:name="android.intent.category.DEFAULT"/>
 *   <category android:name="android.intent.category.BROWSABLE"/>
 *   <data android:scheme="your-app-schemes" android:host="daldanor" />
 * </intent-filter>
 * }</pre>
 *
 * <p/>We also recommend checking that following permissions are granted:
 * <ul>
 * <li>ACCESS_NETWORK_STATE</li>
 * <li>ACCESS_WIFI_STATE</li>
 * <li>INTERNET</li>
 * <li>READ_PHONE_STATE</li>
 * </ul>
 */
public class DaldaNor {

    /**
     * INTENT_HOST and INTENT_BIND together form the landing link that initialize() builds and
     * handleIntent() matches.
     */
    public static final String INTENT_BIND = "/bind";

    public static final String INTENT_HOST = "daldanor";

    public static final String CLICK = "http://click.tracker.example";

    // shared preference keys
    public static final String DALDANOR_IC = "x-daldanor-ic";
    /**
     * initialized() only checks whether this key is present; once it is stored, later starts skip
     * the online initialization.
     */
    public static final String DALDANOR_USER_ID = "x-daldanor-user-id";
    private static final String DALDANOR_LAST_ATTEMPT = "x-daldanor-attempt";


    /**
     * Use this method to start tracking. It is recommended to place it into {@code onCreate()} method of your target activity.
     *
     * @param activity      the targeted {@code activity}, used to access shared preferences and to handle its intent
     * @param intentScheme the scheme of the landing link used for binding
     * @return {@link DaldaNor} to be able to stop tracking using {@link DaldaNor#stop()} method.
     */
    public static DaldaNor start(Activity activity, String intentScheme) {
        return new DaldaNor(activity, intentScheme);
    }

    /**
     * Use this method to stop tracking.
     */
    public void stop() {
        // This only interrupts the tracker thread; that thread writes the queued events to disk as
        // it exits.
        tracker.shutdown();
    }

    private final Activity context;
    private final String intentScheme;
    private Tracker tracker;

    public DaldaNor(Activity context, String intentScheme) {
        if (context == null || intentScheme == null) {
            throw new IllegalArgumentException("context and intentScheme must be provided");
        }
        this.intentScheme = intentScheme;
        this.context = context;
        // we have to init tracker before handleIntent is applied
        this.tracker = new Tracker(CLICK + "/app/event", context);
        tracker.start();
        try {
            handleIntent();
            if (initialized()) {
                notify("start");
            } else {
                // initialize() goes online, which the main thread may not do
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            initialize();
                        } catch (Exception e) {
                            Utils.Log.e(e);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Utils.Log.e(e);
        }
    }

    private void handleIntent() {
        Intent intent = context.getIntent();
        // Only VIEW intents for the daldanor host are handled; any other intent the activity was
        // started with is left alone.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (INTENT_HOST.equals(uri.getHost())) {
                // A bind link stores the user and ic values that Tracker.send() reads later; any
                // other path on this host is reported as an ad event with its query parameters.
                if (INTENT_BIND.equals(uri.getPath())) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    // A missing query parameter yields null, and putString with null removes the
                    // key, so a link without user leaves the SDK uninitialized.
                    editor.putString(DALDANOR_USER_ID, uri.getQueryParameter("user"));
                    editor.putString(DALDANOR_IC, uri.getQueryParameter("ic"));
                    editor.commit();
                } else {
                    notify("ad", Utils.queryToMap(uri));
                }
            }
        }
    }

    private void initialize() throws NoSuchAlgorithmException {
        // This needs a 2xx answer from the tracker host and at least a minute since the last
        // attempt.
        if (online() && initializationAllowed()) {
            Map<String, String> params = new HashMap<String, String>();
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                params.put("mobile-id-sha1", Utils.hash(manager.getDeviceId(), "SHA"));
                params.put("mobile-id-md5", Utils.hash(manager.getDeviceId(), "MD5"));
            }
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                String mac = wifiManager.getConnectionInfo().getMacAddress();
                params.put("mac-id-sha1", Utils.hash(mac, "SHA"));
                params.put("mac-id-md5", Utils.hash(mac, "MD5"));
            }
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null) {
                params.put("platform-id-sha1", Utils.hash(id, "SHA"));
                params.put("platform-id-md5", Utils.hash(id, "MD5"));
            }
            params.put("app", context.getPackageName());
            params.put("target", context.getPackageName());
            params.put("landing", intentScheme + "://" + INTENT_HOST + INTENT_BIND);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CLICK + "/app/conv?" + Utils.mapToQuery(params)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // remember the attempt so initializationAllowed() can throttle repeated launches
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong(DALDANOR_LAST_ATTEMPT, System.currentTimeMillis()).commit();
            // The attempt is recorded before the browser is launched, so a failed launch is still
            // throttled.
            context.startActivity(intent);
        }
    }

    private boolean initializationAllowed() {
        // Example: a last attempt at 1,000,000 ms allows the next one only after 1,060,000 ms.
        // With no stored attempt, the default 0 always passes.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(DALDANOR_LAST_ATTEMPT, 0) + DateUtils.MINUTE_IN_MILLIS < System.currentTimeMillis();
    }

    public void notify(String event) {
        notify(event, Collections.<String, String>emptyMap());
    }

    public void notify(String event, Map<String, String> p) {
        // The copy lets callers pass immutable maps, such as the empty map from notify(String),
        // which would reject put().
        Map<String, String> params = new HashMap<String, String>(p);
        params.put("event", event);
        tracker.notify(params);
    }

    private boolean initialized() {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(DALDANOR_USER_ID);
    }

    private boolean online() {
        boolean result = false;
        if (Utils.isConnected(context)) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response = client.execute(new HttpGet(CLICK));
                // Any 2xx status counts as online; exceptions and other statuses leave the result
                // false.
                result = response.getStatusLine().getStatusCode() > 199 && response.getStatusLine().getStatusCode() < 300;
            } catch (Exception e) {
                Utils.Log.e(e);
            } finally {
                client.getConnectionManager().shutdown();
            }
        }
        return result;
    }

}
