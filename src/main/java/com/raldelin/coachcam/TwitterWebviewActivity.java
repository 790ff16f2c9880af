/*
 * Shows a web page for Twitter authentication and returns the OAuth verifier to the calling
 * activity. The start URL comes from the intent's "URL" extra, so the caller must supply it. When
 * the page navigates to a URL containing the twitter_callback string, the verifier is read from
 * that URL's query, set as the RESULT_OK result, and the screen finishes.
 */
package com.raldelin.coachcam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Implements the screen responsible for authenticating
 * the app with twitter.
 *
 */
public class TwitterWebviewActivity
    extends Activity {

    /** {@inheritDoc} */
    @Override
    public void onCreate(
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_webview);

        String url = (String) getIntent().getExtras().get("URL");

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {

            /** {@inheritDoc} */
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    String url) {

                boolean result = false;
                // Returning true for the callback URL stops the WebView from loading it, while any
                // other URL returns false and loads normally. A callback without an oauth_verifier
                // parameter yields a null extra.
                if (url.contains(getResources().getString(R.string.twitter_callback))) {
                    Uri uri = Uri.parse(url);

                    String oauth_verifier = uri.getQueryParameter("oauth_verifier");
                    Intent responseIntent = new Intent();
                    responseIntent.putExtra("oauth_verifier", oauth_verifier);
                    setResult(RESULT_OK, responseIntent);
                    finish();

                    result = true;
                }

                return result;
            }

        });
        webView.loadUrl(url);
    }
}
