package com.calvezo.app.service.filedownloader;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One download: the id is this app's own, the secondary id the system DownloadManager's (the id
 * itself until one is set). Statuses are DownloadHelper's STATUS_ values.
 */
public class DownloadInfo {

    /**
     * Seeded with the seconds since 2020-01-01 UTC, so ids go on rising across starts and fit the
     * int key of DownloadSchedulerRecord for decades.
     */
    private static final AtomicInteger sNextId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L - 1577836800L));

    private long mId;
    private long mSecondaryId;
    private String mUrl;
    private String mFilePath;
    private int mStatus;
    private long mModificationTime;

    public DownloadInfo(String url, String filePath, int status) {
        mId = sNextId.incrementAndGet();
        mSecondaryId = mId;
        mUrl = url;
        mFilePath = filePath;
        mStatus = status;
        mModificationTime = System.currentTimeMillis();
    }

    public DownloadInfo(DownloadSchedulerRecord record) {
        mId = record.getId();
        mSecondaryId = record.getSecondaryId();
        mUrl = record.getUrl();
        mFilePath = record.getFilePath();
        mStatus = record.getStatus();
        mModificationTime = record.getModificationTime();
    }

    public long getId() {
        return mId;
    }

    public long getSecondaryId() {
        return mSecondaryId;
    }

    public void setSecondaryId(long secondaryId) {
        mSecondaryId = secondaryId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getFileName() {
        return mFilePath != null ? new File(mFilePath).getName() : null;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public long getModificationTime() {
        return mModificationTime;
    }
}
