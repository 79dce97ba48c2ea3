// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics, which needs a
// Firebase project configuration and Google's servers). Events are kept in memory instead of being
// sent; getLoggedEvents() is a test hook, not in the real API.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/** Logs analytics events. */
public final class FirebaseAnalytics {

    /** Names of events the app logs. */
    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";

        private Event() {
        }
    }

    /** Names of event parameters the app sets. */
    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";

        private Param() {
        }
    }

    private static final String TAG = "FA";
    /** 1 to 40 letters, digits and underscores, starting with a letter. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,39}");
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};

    private static final List<Pair<String, Bundle>> LOGGED = new ArrayList<>();
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Records an event with a copy of its parameters. A name that is not a valid event name is
     * dropped with an error in the log, as the real SDK does.
     */
    public void logEvent(String name, Bundle params) {
        if (name == null || !NAME.matcher(name).matches() || isReserved(name)) {
            Log.e(TAG, "Invalid event name, event dropped: " + name);
            return;
        }
        synchronized (LOGGED) {
            LOGGED.add(Pair.create(name, params == null ? new Bundle() : new Bundle(params)));
        }
        Log.v(TAG, "Logging event: " + name + ", params: " + params);
    }

    private static boolean isReserved(String name) {
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Test hook (not in the real API): the events logged so far, oldest first. */
    public static List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (LOGGED) {
            return Collections.unmodifiableList(new ArrayList<>(LOGGED));
        }
    }
}
