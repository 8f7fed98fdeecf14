package com.dralavia.videodownloaderforinstagram.vo;

import android.content.Context;

import com.dralavia.videodownloaderforinstagram.download.MediaTools;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One item of a carousel post: its image and, for a video item, its video.
 */
public class Note implements Serializable {

    private String imageUrl = "";
    private String videoUrl = "";
    private boolean video;

    /**
     * Reads one child node of the page's sidecar JSON.
     */
    public void parseJsonFromHtml(JSONObject node) {
        imageUrl = node.optString("display_url", "");
        video = node.optBoolean("is_video", false);
        videoUrl = node.optString("video_url", "");
    }

    /**
     * The form kept in the history row; fromJsonObj reads it back.
     */
    public JSONObject toJsonObj() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("image_url", imageUrl);
            obj.put("is_video", video);
            obj.put("video_url", videoUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static Note fromJsonObj(JSONObject obj) {
        Note note = new Note();
        note.imageUrl = obj.optString("image_url", "");
        note.video = obj.optBoolean("is_video", false);
        note.videoUrl = obj.optString("video_url", "");
        return note;
    }

    public boolean isVideo() {
        return video;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getImagePath(Context context) {
        return MediaTools.getImagePath(context, imageUrl);
    }

    public String getVideoPath(Context context) {
        return MediaTools.getVideoPath(context, videoUrl);
    }
}
