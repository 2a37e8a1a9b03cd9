package com.calvezo.app.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel group. The expanded flag keeps the group open or closed as the user left it.
 */
public class Group {

    private String mTitle;
    private String mLogo;
    private List<Channel> mChannels = new ArrayList<Channel>();
    private boolean mExpanded;

    public Group(String title, String logo) {
        mTitle = title;
        mLogo = logo;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getLogo() {
        return mLogo;
    }

    public List<Channel> getChannels() {
        return mChannels;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }
}
