/*
 * Builds ad banner descriptors from a raw type string, an id and a size. makeBanner is the only
 * way to create one, since the constructor is private, and it returns null rather than throwing
 * when the input is bad.
 */
package com.calvezo.app.api.model;

import android.text.TextUtils;

import java.util.Locale;

public class Banner {

    public enum BannerType {
        HEADER,
        FOOTER,
        CHANNELS_TOP,
        FULLSCREEN
    }

    private BannerType mType;
    private String mId;
    private int mHeight;
    private int mWidth;

    private Banner() {

    }

    public static Banner makeBanner(String type, String id, int width, int height) {
        Banner banner = null;
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(id)) {
            banner = new Banner();
            try {
                // The type text is normalized before the enum lookup, so "channels-top" becomes
                // CHANNELS_TOP. An unknown name makes valueOf throw, and the whole banner then
                // becomes null.
                banner.mType = BannerType.valueOf(type.replace("-", "_").toUpperCase(Locale.US));
                // Zero or negative sizes are stored as -1.
                if (width <= 0) {
                    width = -1;
                }
                if (height <= 0) {
                    height = -1;
                }
                banner.mId = id;
                banner.mWidth = width;
                banner.mHeight = height;
            } catch (Exception e) {
                banner = null;
            }
        }
        return banner;
    }

    public BannerType getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return "Banner: " + getId() + " [type: " + getType().toString() + "]";
    }
}
