package com.cc.promote;

import android.content.Context;
import android.content.Intent;

import com.cc.promote.prefs.AdChannelUtils;
import com.cc.promote.service.DownloadService;

public class PromoteStarter {

    /**
     * The server address and code are saved before the time check, so they are stored even when
     * no download starts.
     */
    public static void startPromote(final Context context, String serverUrl, String code) {
        AdChannelUtils.saveServerUrl(context, serverUrl);
        AdChannelUtils.saveCode(context, code);

        // Only start downloading once the scheduled time has passed
        if (System.currentTimeMillis() - AdChannelUtils.getNextTime(context) > 0)
            context.startService(new Intent(context, DownloadService.class));
    }
}
