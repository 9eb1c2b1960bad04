// Stand-in for the analytics SDK's DMOAnalytics: no server and no queue. Each event is written,
// with its context JSON, as one line of the Android log under the tag "DMOAnalytics".
package com.disneymobile.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class DMOAnalytics {

    private static DMOAnalytics sharedManager;

    public DMOAnalytics(Context context, String appKey, String appSecret) {
        sharedManager = this;
    }

    public static DMOAnalytics sharedAnalyticsManager() {
        return sharedManager;
    }

    public void setDebugLogging(boolean enabled) {
        record("debugLogging", String.valueOf(enabled));
    }

    public void setRestrictedTracking(boolean restricted) {
        record("restrictedTracking", String.valueOf(restricted));
    }

    public void logAnalyticsEventAppStart() {
        record("event", "app_start");
    }

    public void logAnalyticsEventAppBackground() {
        record("event", "app_background");
    }

    public void logAnalyticsEventAppForeground() {
        record("event", "app_foreground");
    }

    public void logAnalyticsEventAppEnd() {
        record("event", "app_end");
    }

    public void logAnalyticsEvent(String name) {
        record("event", name);
    }

    public void logAnalyticsEventWithContext(String name, JSONObject context) {
        record("event", name + " " + context);
    }

    private void record(String kind, String value) {
        Log.i("DMOAnalytics", kind + ": " + value);
    }
}
