package com.calvezo.app.activity.helper;

import com.calvezo.app.api.model.Channel;

/**
 * Tells the ads which channel is about to play.
 */
public class AdsHelper {

    private Channel mChannel;

    public AdsHelper(Channel channel) {
        mChannel = channel;
    }

    public int getChannel() {
        return mChannel.getId();
    }

    /**
     * The value of a custom ad variable: channel_id, channel_alias, channel_title or
     * channel_group of the channel. Any other name throws IllegalArgumentException.
     */
    public String getCustomVariableValue(String name) {
        if ("channel_id".equals(name)) {
            return Integer.toString(mChannel.getId());
        } else if ("channel_alias".equals(name)) {
            return mChannel.getAlias();
        } else if ("channel_title".equals(name)) {
            return mChannel.getTitle();
        } else if ("channel_group".equals(name)) {
            return mChannel.getGroup();
        }
        throw new IllegalArgumentException("Unknown custom variable: " + name);
    }
}
