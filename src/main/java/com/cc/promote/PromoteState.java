package com.cc.promote;

/**
 * The states an interstitial of the promotion library goes through.
 */
public class PromoteState {

    public enum State {
        UNKNOW, LOADED, SHOWN, CLOSED, FAILED
    }
}
