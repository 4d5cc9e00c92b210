/*
 * Stand-in for a Google Analytics tracker: each hit is stored with the tracker's fields in hits,
 * unless the app opted out.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<>();

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mFields.put("&tid", trackingId);
    }

    public void setAnonymizeIp(boolean anonymize) {
        mFields.put("&aip", anonymize ? "1" : "0");
    }

    public void setAppName(String appName) {
        mFields.put("&an", appName);
    }

    /**
     * Ignored in this stub, unlike Google Analytics, where it sets how long the app may stay in
     * the background before a new session starts.
     */
    public void setSessionTimeout(long seconds) {
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        if (!mAnalytics.getAppOptOut()) {
            Map<String, String> hit = new HashMap<>(mFields);
            hit.putAll(params);
            hits.add(hit);
        }
    }
}
