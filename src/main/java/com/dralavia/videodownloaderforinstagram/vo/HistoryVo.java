package com.dralavia.videodownloaderforinstagram.vo;

/**
 * One row of the download history: a post saved from its page, or a file downloaded from the web.
 * FinalDb stores it through the getters and setters named after the fields.
 */
public class HistoryVo {

    private int id;
    private String url;
    private String imgUrl;
    // a single video link, or for a carousel (type 8) the JSON array of its notes
    private String videoUrl;
    private String title;
    private String hashTags;
    private String resLink;
    private int type;
    private long date;
    // download state: 1 downloading, 2 finished or stopped
    private int backInt1;
    // file name of a web download
    private String backStr4;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHashTags() {
        return hashTags;
    }

    public void setHashTags(String hashTags) {
        this.hashTags = hashTags;
    }

    public String getResLink() {
        return resLink;
    }

    public void setResLink(String resLink) {
        this.resLink = resLink;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getBackInt1() {
        return backInt1;
    }

    public void setBackInt1(int backInt1) {
        this.backInt1 = backInt1;
    }

    public String getBackStr4() {
        return backStr4;
    }

    public void setBackStr4(String backStr4) {
        this.backStr4 = backStr4;
    }

    public int getDownloadState() {
        return backInt1;
    }

    public void setDownloadState(int downloadState) {
        this.backInt1 = downloadState;
    }

    public String getFileName() {
        return backStr4;
    }

    public void setFileName(String fileName) {
        this.backStr4 = fileName;
    }
}
