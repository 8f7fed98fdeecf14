/*
 * Event carrying one int value, set once by its constructor.
 */
package com.dralavia.videodownloaderforinstagram.event;

public class MainTabEvent {
    public int value;

    public MainTabEvent(int value) {
        this.value = value;
    }
}
