/*
 * Holds the ad server settings from the session answer: domain, network and sub-network ids,
 * alias, custom variables, a Brightroll switch and an IP address. Two checks tell whether the
 * settings and the alias can be used, and getters return each value as stored.
 */
package com.calvezo.app.api.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Adtech ad server settings, as the session answer gives them.
 */
public class Adtech {

    private String mDomain;
    private int mNetwork;
    private int mSubNetwork;
    private String mAlias;
    /**
     * Starts as an empty map, so the no-argument constructor leaves it non-null; the full
     * constructor replaces it with the caller's map, which may be null.
     */
    private Map<String, String> mCustomVars = new HashMap<String, String>();
    private boolean mBrightrollEnabled;
    private String mIpAddress;

    public Adtech() {
    }

    public Adtech(String domain, int network, int subNetwork, String alias, Map<String, String> customVars,
                  boolean brightrollEnabled, String ipAddress) {
        mDomain = domain;
        mNetwork = network;
        mSubNetwork = subNetwork;
        mAlias = alias;
        mCustomVars = customVars;
        mBrightrollEnabled = brightrollEnabled;
        mIpAddress = ipAddress;
    }

    /**
     * A domain and a network id above 0 are needed to ask for ads.
     */
    public boolean isValidConfiguration() {
        // TextUtils.isEmpty counts null as empty, so a null or empty domain, or a network of 0 or
        // below, gives false.
        return !TextUtils.isEmpty(mDomain) && mNetwork > 0;
    }

    public boolean isValidAlias() {
        return !TextUtils.isEmpty(mAlias);
    }

    public String getDomain() {
        return mDomain;
    }

    public int getNetwork() {
        return mNetwork;
    }

    public int getSubNetwork() {
        return mSubNetwork;
    }

    public String getAlias() {
        return mAlias;
    }

    public Map<String, String> getCustomVars() {
        // Returns the stored map itself, so a caller's changes to it show up here.
        return mCustomVars;
    }

    public boolean isBrightrollEnabled() {
        return mBrightrollEnabled;
    }

    public String getIpAddress() {
        return mIpAddress;
    }
}
