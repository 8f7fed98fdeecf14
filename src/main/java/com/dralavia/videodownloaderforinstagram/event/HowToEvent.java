/*
 * Event carrying one count value, set once by its constructor.
 */
package com.dralavia.videodownloaderforinstagram.event;

public class HowToEvent {
    public int count;

    public HowToEvent(int count) {
        this.count = count;
    }
}
