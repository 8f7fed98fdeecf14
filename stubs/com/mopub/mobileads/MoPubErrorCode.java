/*
 * Stand-in for the MoPub SDK (not served): the custom-event banner contract the app's adapters
 * implement. The SDK that would load them by class name is not part of the app.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_NO_FILL, ADAPTER_CONFIGURATION_ERROR, INTERNAL_ERROR
}
