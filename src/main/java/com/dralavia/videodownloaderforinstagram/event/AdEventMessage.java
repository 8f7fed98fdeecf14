/*
 * Bus message with a progress value; HistoryFragment re-places ads on zero.
 */
package com.dralavia.videodownloaderforinstagram.event;

public class AdEventMessage {
    public int progress;

    public AdEventMessage(int progress) {
        this.progress = progress;
    }
}
