/*
 * Keeps at most one banner per banner type, so adding a second banner of the same type replaces
 * the first, and null banners are ignored. getBanners hands out the live map, so changes made
 * through it, or by reset, affect this object.
 */
package com.calvezo.app.api.model;

import java.util.HashMap;
import java.util.Map;

public class Mopub {

    private Map<Banner.BannerType, Banner> mBanners;

    public Mopub() {
        mBanners = new HashMap<>();
    }

    public void reset() {
        mBanners.clear();
    }

    public void addBanner(Banner banner) {
        if (banner != null ) {
            mBanners.put(banner.getType(), banner);
        }
    }

    public Banner getBanner(Banner.BannerType type) {
        return mBanners.get(type);
    }

    public Map<Banner.BannerType, Banner> getBanners() {
        return mBanners;
    }

    public boolean isFullscreenExists() {
        Banner fullscreenBanner = mBanners.get(Banner.BannerType.FULLSCREEN);
        return fullscreenBanner != null;
    }

    @Override
    public String toString() {
        return "MOPUB: " + mBanners.toString();
    }

}
