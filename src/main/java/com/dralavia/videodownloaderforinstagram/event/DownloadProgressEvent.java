/*
 * Copies a download task's id, path, status, byte counts and speed into plain fields for posting.
 * A null task leaves every field at its default of zero or null.
 */
package com.dralavia.videodownloaderforinstagram.event;

import com.liulishuo.filedownloader.BaseDownloadTask;

public class DownloadProgressEvent {
    public int id;
    public String fileName;
    public byte status;
    public int soFarBytes;
    public int totalBytes;
    public int speed;


    public DownloadProgressEvent(BaseDownloadTask downloadTask) {
        if (downloadTask != null) {
            id = downloadTask.getId();
            fileName = downloadTask.getPath();
            status = downloadTask.getStatus();
            soFarBytes = downloadTask.getSmallFileSoFarBytes();
            totalBytes = downloadTask.getSmallFileTotalBytes();
            // The task's speed is multiplied by 1024, so a reported 5 becomes 5120.
            speed = downloadTask.getSpeed() * 1024;
        }
    }
}
