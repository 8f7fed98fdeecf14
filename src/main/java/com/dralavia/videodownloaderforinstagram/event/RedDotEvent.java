/*
 * Event carrying one boolean flag, set once by its constructor.
 */
package com.dralavia.videodownloaderforinstagram.event;

public class RedDotEvent {
    public boolean flag;

    public RedDotEvent(boolean flag) {
        this.flag = flag;
    }
}
