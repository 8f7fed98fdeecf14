/*
 * Carries one history record; HistoryFragment inserts it at the front when non-null.
 */
package com.dralavia.videodownloaderforinstagram.event;

import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;

public class HistoryEvent {
    public HistoryVo history;

    public HistoryEvent(HistoryVo history) {
        this.history = history;
    }
}
