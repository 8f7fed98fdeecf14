/*
 * Event carrying one name string, set once by its constructor.
 */
package com.dralavia.videodownloaderforinstagram.event;

public class ShareUrlEvent {
    public String name;

    public ShareUrlEvent(String name) {
        this.name = name;
    }
}
