/*
 * Maps a recording to a row of the local_dvr table through ORMLite: built from a server Dvr plus
 * the current user, and read back through getters. The owner column stores the user's email passed
 * through API.md5, not the email itself.
 */
package com.calvezo.app.localrecordings;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.User;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A recording kept on this device; the id is the server's DVR id and the download URL the local
 * file's path.
 */
@DatabaseTable(tableName = "local_dvr")
public class DvrDatabaseRecord {

    /**
     * Primary key taken from Dvr.getId, so each DVR id has at most one row.
     */
    @DatabaseField(id = true, columnName = "_id")
    private int mId;
    @DatabaseField(columnName = "user_login")
    private String mUserLogin;
    @DatabaseField(columnName = "channel_id")
    private int mChannelId;
    @DatabaseField(columnName = "title")
    private String mTitle;
    @DatabaseField(columnName = "start_time")
    private long mStartTime;
    @DatabaseField(columnName = "duration")
    private String mDuration;
    @DatabaseField(columnName = "download_url")
    private String mDownloadUrl;

    DvrDatabaseRecord() {
        // for ORMLite
    }

    public DvrDatabaseRecord(User user, Dvr dvr) {
        mId = dvr.getId();
        // A null user leaves the owner column null instead of failing.
        mUserLogin = user != null ? API.md5(user.getEmail()) : null;
        mChannelId = dvr.getChannelId();
        mTitle = dvr.getTitle();
        mStartTime = dvr.getStartTime();
        mDuration = dvr.getDuration();
        // Copies the URL the Dvr holds at this moment; the Dvr's status and channel name are not
        // stored in this row.
        mDownloadUrl = dvr.getDownloadUrl();
    }

    public int getId() {
        return mId;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public String getDuration() {
        return mDuration;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }
}
