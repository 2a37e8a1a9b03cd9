package com.calvezo.app.service.filedownloader;

/**
 * Told by DownloadScheduler when a download reaches a final status.
 */
public interface IDownloadStateListener {
    void downloadStateChanged(DownloadInfo downloadInfo);
}
