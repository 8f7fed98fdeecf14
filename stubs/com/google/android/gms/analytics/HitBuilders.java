/*
 * Stand-in for Google Analytics' hit builders (see GoogleAnalytics): each builds the parameter
 * map of one hit.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> map = new HashMap<>();
            // Keys here lack the leading ampersand that the real HitBuilders put on parameter
            // names, such as &t; the Tracker stub ignores the map anyway.
            map.put("t", "screenview");
            return map;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<>();

        public EventBuilder() {
            map.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            map.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            map.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            map.put("el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }

    public static class ExceptionBuilder {
        private final Map<String, String> map = new HashMap<>();

        public ExceptionBuilder() {
            map.put("t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            map.put("exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            map.put("exf", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }
}
