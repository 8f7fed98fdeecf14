/*
 * Stand-in for Facebook Audience Network (not served in the form the app calls): the members the
 * app calls, with no ads behind them. A load answers on the main thread that no ad is available.
 */
package com.facebook.ads;

public class AdError {

    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}
