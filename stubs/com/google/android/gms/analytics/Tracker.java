/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): hits are kept in memory, with the
 * current screen name added to each, and never sent.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private double sampleRate = 100d;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("tid", trackingId);
        hit.put("sf", String.valueOf(sampleRate));
        if (screenName != null) {
            hit.put("cd", screenName);
        }
        hits.add(hit);
    }
}
