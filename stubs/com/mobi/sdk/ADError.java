/*
 * Stand-in for the Altamob SDK (not served): the members the app calls, with no ads behind them.
 * A load answers on the main thread that no ad is available.
 */
package com.mobi.sdk;

public class ADError {

    public static final ADError APP_KEY_ERROR = new ADError("app key error");
    public static final ADError CONFIG_ERROR = new ADError("config error");
    public static final ADError NO_FILL = new ADError("no fill");

    private final String message;

    private ADError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
