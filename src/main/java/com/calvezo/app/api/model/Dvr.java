/*
 * Carries one recording as the server lists it, with its status both as text and as a number. The
 * download URL and the local flag can change after construction; every other value is fixed by the
 * constructor.
 */
package com.calvezo.app.api.model;

/**
 * One recording of the user's: on the server, or kept on this device (local) once downloaded.
 * The start time is in device seconds.
 */
public class Dvr {

    /**
     * Each constant pairs a status text with a numeric code; Dvr itself keeps the text and code as
     * plain fields and does not check them against this enum.
     */
    public enum Status {
        STATUS_SCHEDULED("scheduled", 0),
        STATUS_RECORDING("recording", 1),
        STATUS_RECORDED("recorded", 2);

        private final String mValue;
        private final int mCode;

        Status(String value, int code) {
            mValue = value;
            mCode = code;
        }

        public String getValue() {
            return mValue;
        }

        public int getCode() {
            return mCode;
        }
    }

    private int mId;
    private int mChannelId;
    private String mTitle;
    private long mStartTime;
    /**
     * Kept as the text it was given, not parsed into a number.
     */
    private String mDuration;
    private String mStatusValue;
    /**
     * Stored as passed; nothing here makes it agree with the status text.
     */
    private int mStatusCode;
    private String mChannelName;
    private String mDownloadUrl;
    /**
     * False until setLocal is called, since the constructor never sets it.
     */
    private boolean mLocal;

    public Dvr(int id, int channelId, String title, long startTime, String duration, String statusValue,
               int statusCode, String channelName, String downloadUrl) {
        mId = id;
        mChannelId = channelId;
        mTitle = title;
        mStartTime = startTime;
        mDuration = duration;
        mStatusValue = statusValue;
        mStatusCode = statusCode;
        mChannelName = channelName;
        mDownloadUrl = downloadUrl;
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

    public String getStatusValue() {
        return mStatusValue;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * DvrDatabaseRecord copies whatever value is current here at the moment it is built.
     */
    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    public boolean isLocal() {
        return mLocal;
    }

    public void setLocal(boolean local) {
        mLocal = local;
    }
}
