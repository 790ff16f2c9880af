/*
 * Package-internal helpers behind DaldaNor: a log wrapper whose lines all carry one tag,
 * conversion between a URI's query and a string map in each direction, a hex digest, a
 * connectivity check, and a close that swallows IOException. The methods share no state. Each is a
 * static call that callers combine as they need.
 */
package com.daldanor.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * For internal purposes.
 */
class Utils {

    static class Log {
        /**
         * Resolves to "DaldaNor", the tag LaunchTest reads back, so lines from both d and e can be
         * filtered under one name.
         */
        private static final String TAG = DaldaNor.class.getSimpleName();

        static void d(String message) {
            // String.valueOf logs a null message as the text "null" instead of passing null on.
            android.util.Log.d(TAG, String.valueOf(message));
        }

        static void e(Throwable throwable) {
            // The throwable must not be null, because its message is read first; a null message is
            // logged as "null" with the stack trace attached.
            android.util.Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
        }
    }

    static Map<String, String> queryToMap(Uri uri) {
        Map<String, String> map = new HashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameter returns the first value of a repeated name, so ?a=1&a=2 maps a to
            // "1"; values arrive already decoded.
            map.put(name, uri.getQueryParameter(name));
        }
        return map;
    }

    static String mapToQuery(Map<String, String> map) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // The separator goes only between pairs, so an empty map yields an empty string.
                if (query.length() > 0) {
                    query.append('&');
                }
                // URLEncoder writes spaces as '+', so "User has launched the app." becomes
                // "User+has+launched+the+app."; a null value is sent as the text "null", and pairs
                // follow the map's iteration order.
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected; it is
            // rethrown unchecked to keep the signature free of checked exceptions.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    static String hash(String value, String algorithm) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(value.getBytes())) {
            // %02x formats a negative byte as its unsigned value, so -1 gives "ff" and every byte
            // gives exactly two characters; a 20-byte digest yields 40 hex characters. An unknown
            // algorithm name throws NoSuchAlgorithmException from getInstance.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // A failed close is ignored and null is accepted, so this can sit in a finally
                // block without masking an earlier exception.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
