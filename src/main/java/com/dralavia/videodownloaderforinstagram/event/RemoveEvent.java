/*
 * Names a removed entry by date and path; HistoryFragment matches dates only.
 */
package com.dralavia.videodownloaderforinstagram.event;

public class RemoveEvent {
    public long date;
    public String path;

    public RemoveEvent(long date, String path) {
        this.date = date;
        this.path = path;
    }
}
