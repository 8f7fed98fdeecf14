package com.dralavia.videodownloaderforinstagram.vo;

import android.content.Context;
import android.text.TextUtils;

import com.dralavia.videodownloaderforinstagram.download.MediaTools;

import java.util.ArrayList;

/**
 * What HtmlParser found on a post page.
 */
public class HtmlVo {

    public String url;
    public String imageUrl;
    // the video link, or for a carousel the JSON array of its notes
    public String videoUrl;
    public String title;
    public String hashTag;
    public String resLink;
    public ArrayList<Note> noteArray = new ArrayList<>();

    /**
     * 8 for a carousel, 1 for a video post, otherwise 0 (an image post).
     */
    public int getType() {
        if (noteArray != null && noteArray.size() > 0) {
            return 8;
        }
        if (!TextUtils.isEmpty(videoUrl)) {
            return 1;
        }
        return 0;
    }

    public String getImagePath(Context context) {
        return MediaTools.getImagePath(context, imageUrl);
    }

    public String getVideoPath(Context context) {
        return MediaTools.getVideoPath(context, videoUrl);
    }
}
