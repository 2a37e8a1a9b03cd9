package com.calvezo.app.api.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.calvezo.app.CalveZoTV;

import java.util.Random;

/**
 * Brightroll targeting values. The site id comes from the server; the rest describe this device.
 */
public class Brightroll {

    private int mSiteId;

    public Brightroll(int siteId) {
        mSiteId = siteId;
    }

    public int getSiteId() {
        return mSiteId;
    }

    /**
     * A fresh random number on each call, so ad responses are not served from a cache.
     */
    public String getCacheRandom() {
        return Integer.toString(new Random().nextInt(Integer.MAX_VALUE));
    }

    public String getDeviceId() {
        String id = Settings.Secure.getString(CalveZoTV.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public String getDeviceIdType() {
        return "android_id";
    }

    public String getAppUrl() {
        return "market://details?id=" + CalveZoTV.getInstance().getPackageName();
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent != null ? agent : "";
    }

    /**
     * "wifi", "mobile", or "none" without a connection.
     */
    public String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) CalveZoTV.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
