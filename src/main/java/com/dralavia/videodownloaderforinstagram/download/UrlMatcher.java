package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Tells whether two links name the same file.
 */
public class UrlMatcher {

    private static UrlMatcher instance;

    public static synchronized UrlMatcher getInstance() {
        if (instance == null) {
            instance = new UrlMatcher();
        }
        return instance;
    }

    /**
     * The same link apart from letter case of scheme and host, a fragment or a trailing slash.
     */
    public boolean isSameUrl(Context context, String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return false;
        }
        return strip(a, true).equals(strip(b, true));
    }

    /**
     * The same host and path, whatever the scheme, a leading "www." and the query.
     */
    public boolean isEquivalentUrl(Context context, String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return false;
        }
        return strip(a, false).equals(strip(b, false));
    }

    private static String strip(String url, boolean keepSchemeAndQuery) {
        Uri uri = Uri.parse(url.trim());
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (keepSchemeAndQuery) {
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            String query = uri.getQuery() == null ? "" : "?" + uri.getQuery();
            return scheme + "://" + host + path + query;
        }
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host + path;
    }
}
