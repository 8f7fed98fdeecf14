/*
 * Event carrying one string value, set once by its constructor.
 */
package com.dralavia.videodownloaderforinstagram.event;

public class ClipboardUrlEvent {
    public String value;

    public ClipboardUrlEvent(String value) {
        this.value = value;
    }
}
