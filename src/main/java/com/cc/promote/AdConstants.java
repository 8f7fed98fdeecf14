package com.cc.promote;

public class AdConstants {

    /**
     * The ad networks a banner can come from.
     */
    public enum AdNetwork {
        ADMOB_NATIVE, FAN_NATIVE, ALTAMOB, MOBVISTA_NATIVE
    }
}
