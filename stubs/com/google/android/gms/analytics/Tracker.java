/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): it takes the hits and sends
 * nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void setSampleRate(double sampleRate) {
    }

    public void send(Map<String, String> params) {
    }
}
