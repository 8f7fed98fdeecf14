/*
 * Stand-in for Facebook Audience Network (not served in the form the app calls): the members the
 * app calls, with no ads behind them. A load answers on the main thread that no ad is available.
 */
package com.facebook.ads;

public class AdError {

    public static final AdError NO_FILL = new AdError("No fill");

    private final String message;

    private AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
