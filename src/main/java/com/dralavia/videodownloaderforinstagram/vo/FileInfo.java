package com.dralavia.videodownloaderforinstagram.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A history row as the screens show it; travels between screens as the "fileInfo" extra.
 * File types: 0 image post, 1 video post, 2 web video, 3 web image, 4 audio, 5 apk, 6 archive,
 * 7 document, 8 carousel, 100 other, 1000 an ad row of the history list.
 */
public class FileInfo implements Serializable {

    private String filePath = "";
    private String fileName = "";
    private String imageLink = "";
    private String videoLink = "";
    // the post link, or the file link of a web download
    private String downloadLink = "";
    private String title = "";
    private String hashTag = "";
    private long date;
    private int fileType;
    private int downloadState;
    public ArrayList<Note> noteArray = new ArrayList<>();

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public void setVideoLink(String videoLink) {
        this.videoLink = videoLink;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHashTag() {
        return hashTag;
    }

    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }
}
