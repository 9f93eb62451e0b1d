// Stand-in for the analytics agent (its SDK needs an API key that the app lacks): an in-memory
// session that records the events and properties it is given in the log; nothing is sent anywhere.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class a {
    private static final String TAG = "Analytics";
    private static boolean active;

    private a() {
    }

    /** Starts the session and tells the listener that it has started. */
    public static synchronized void a(b listener) {
        active = true;
        Log.i(TAG, "session started");
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session is active. */
    public static synchronized boolean a() {
        return active;
    }

    /** Logs an event with its parameters. */
    public static synchronized void a(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    /** Sets a session property. */
    public static synchronized void a(String key, String value) {
        Log.i(TAG, "property " + key + "=" + value);
    }

    /** Ends the session. */
    public static synchronized void b() {
        active = false;
        Log.i(TAG, "session ended");
    }
}
