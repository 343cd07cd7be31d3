/*
 * Stand-in for the analytics service's client, com.google.android.apps.analytics.GoogleAnalyticsTracker,
 * which no registry serves. It takes the calls the app makes and sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker instance;

    public static GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    /**
     * Empty here, while the library's tracker starts a session that dispatches tracked hits.
     */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    }

    public void trackPageView(String pageUrl) {
    }

    public void stopSession() {
    }
}
