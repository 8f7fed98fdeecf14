/*
 * Runs one fetch per start on a new background thread, and when that thread ends it posts stopSelf
 * back to the main thread, whether the fetch succeeded or threw. fetch builds the request from the
 * saved server and code, and downloads the answer with get. It stores each promoted app's two
 * images through saveImage, then writes the config, the list and the next fetch time through
 * AdChannelUtils. An exception in the main download or in the parsing ends the fetch before any of
 * these saves.
 */
package com.cc.promote.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cc.promote.prefs.AdChannelUtils;
import com.cc.promote.utils.Md5Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the promotion data from the saved server address with the saved app code, off the main
 * thread, then stops itself. The answer is one JSON object: the config (update, funny_chance,
 * show_really_ad, interstitialad_*, ad_order, ...), "promote" (the list of apps, whose icon and
 * cover are saved as local files) and "next_fetch_hours" (24 when absent).
 */
public class DownloadService extends Service {

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    });
                }
            }
        }).start();
        // START_NOT_STICKY: if the process is killed mid-fetch, the service is not recreated until
        // it is started again.
        return START_NOT_STICKY;
    }

    private void fetch() throws Exception {
        String server = AdChannelUtils.getServerUrl(this);
        // With no server saved, nothing is fetched and the stored next time stays as it was.
        if (server.equals("")) {
            return;
        }
        // A server with no query string gets ?code=, and one that already has a query gets &code=;
        // the code is URL-encoded as UTF-8.
        String link = server + (server.contains("?") ? "&" : "?") + "code="
                + URLEncoder.encode(AdChannelUtils.getCode(this), "UTF-8");
        byte[] body = get(link);
        if (body == null) {
            return;
        }
        // Malformed JSON throws here and ends the fetch before anything is stored.
        JSONObject config = new JSONObject(new String(body, "UTF-8"));
        JSONArray list = config.optJSONArray("promote");
        // The list is taken out so that the saved config holds only the settings.
        config.remove("promote");
        JSONArray saved = new JSONArray();
        if (list != null) {
            File dir = new File(getFilesDir(), "promote");
            dir.mkdirs();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String icon = saveImage(dir, item.optString("app_icon", ""));
                String cover = saveImage(dir, item.optString("app_cover", ""));
                // An app is kept only when both images were saved, and its links are then replaced
                // by the local paths; an empty or absent list still saves [].
                if (icon != null && cover != null) {
                    item.put("app_icon", icon);
                    item.put("app_cover", cover);
                    saved.put(item);
                }
            }
        }
        AdChannelUtils.saveServerConfig(this, config.toString());
        AdChannelUtils.savePromoteList(this, saved.toString());
        // optLong returns a long, so the product is computed in long: 24 hours adds 86,400,000 ms
        // to now.
        AdChannelUtils.saveNextTime(this, System.currentTimeMillis()
                + config.optLong("next_fetch_hours", 24) * 3600 * 1000);
    }

    /**
     * The local path of the downloaded image, or null.
     */
    private String saveImage(File dir, String link) {
        if (link.equals("")) {
            return null;
        }
        try {
            byte[] data = get(link);
            if (data == null) {
                return null;
            }
            File file = new File(dir, new Md5Util().md5(link));
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The body of a 200 answer, else null. 10 s to connect, 30 s to read.
     */
    private static byte[] get(String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
