package com.cc.promote;

import android.content.Context;
import android.content.Intent;

import com.cc.promote.prefs.AdChannelUtils;
import com.cc.promote.service.DownloadService;

public class PromoteStarter {

    /**
     * Channel and code are saved before the time check, so they are stored even when no download
     * starts.
     */
    public static void startPromote(final Context context, String channel, String code) {
        AdChannelUtils.saveChannel(context, channel);
        AdChannelUtils.saveCode(context, code);

        // Only start downloading once the scheduled time has passed
        if (System.currentTimeMillis() - AdChannelUtils.getNextTime(context) > 0)
            context.startService(new Intent(context, DownloadService.class));
    }
}
