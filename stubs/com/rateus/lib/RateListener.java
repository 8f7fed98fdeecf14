/*
 * Stand-in for the rate-us library's answer listener (see RateDialog).
 */
package com.rateus.lib;

public interface RateListener {
    void onRated();

    void onFeedback();

    /** Declined, or the dialog was dismissed. */
    void onDeclined();

    void onShown();
}
