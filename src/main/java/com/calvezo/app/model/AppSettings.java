/*
 * Holds three user preferences in memory with plain getters and setters: the Wi-Fi checker is on
 * by default, while channels-list-only mode and 24-hour time in the TV guide are off by default.
 */
package com.calvezo.app.model;

public class AppSettings {

    private boolean mEnableWifiChecker = true;
    private boolean mShowOnlyChannelsList = false;
    private boolean mTvguide24format = false;

    public boolean isEnableWifiChecker() {
        return mEnableWifiChecker;
    }

    public void setEnableWifiChecker(boolean enableWifiChecker) {
        mEnableWifiChecker = enableWifiChecker;
    }

    public boolean isShowOnlyChannelsList() {
        return mShowOnlyChannelsList;
    }

    public void setShowOnlyChannelsList(boolean showOnlyChannelsList) {
        mShowOnlyChannelsList = showOnlyChannelsList;
    }

    public boolean isTvguide24format() {
        return mTvguide24format;
    }

    public void setTvguide24format(boolean tvguide24format) {
        mTvguide24format = tvguide24format;
    }

}
