/*
 * Stores one DownloadInfo as a row of the downloads table through ORMLite; DownloadInfo's second
 * constructor rebuilds a download from these getters.
 */
package com.calvezo.app.service.filedownloader;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Database row of DownloadScheduler. Each save stamps the modification time.
 */
@DatabaseTable(tableName = "downloads")
public class DownloadSchedulerRecord {

    /**
     * Holds DownloadInfo's long id narrowed to int.
     */
    @DatabaseField(id = true, columnName = "_id")
    private int mId;
    @DatabaseField(columnName = "secondary_id")
    private long mSecondaryId;
    @DatabaseField(columnName = "url")
    private String mUrl;
    @DatabaseField(columnName = "file_path")
    private String mFilePath;
    /**
     * One of DownloadHelper's STATUS_ values, stored as given.
     */
    @DatabaseField(columnName = "status")
    private int mStatus;
    @DatabaseField(columnName = "modification_time")
    private long mModificationTime;

    DownloadSchedulerRecord() {
        // for ORMLite
    }

    public DownloadSchedulerRecord(DownloadInfo info) {
        mId = (int) info.getId();
        mSecondaryId = info.getSecondaryId();
        mUrl = info.getUrl();
        mFilePath = info.getFilePath();
        mStatus = info.getStatus();
        // Takes the current time instead of info's modification time, so every record built, and
        // each save made from it, carries a fresh time.
        mModificationTime = System.currentTimeMillis();
    }

    public int getId() {
        return mId;
    }

    public long getSecondaryId() {
        return mSecondaryId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getStatus() {
        return mStatus;
    }

    public long getModificationTime() {
        return mModificationTime;
    }
}
