// Stand-in for the Adtech mobile SDK (not available here): holds the ad request's settings.
package com.adtech.mobilesdk.vast;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdtechVideoConfiguration {

    private final String mAppName;
    private AdType mLinearAdTypes;
    private String mDomain;
    private int mNetworkId;
    private int mSubnetworkId;
    private String mAlias;
    private final Map<String, String> mKeyValues = new LinkedHashMap<String, String>();

    public AdtechVideoConfiguration(String appName) {
        mAppName = appName;
    }

    public void setLinearAdTypes(AdType type) {
        mLinearAdTypes = type;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setNetworkId(int networkId) {
        mNetworkId = networkId;
    }

    public int getNetworkId() {
        return mNetworkId;
    }

    public void setSubnetworkId(int subnetworkId) {
        mSubnetworkId = subnetworkId;
    }

    public int getSubnetworkId() {
        return mSubnetworkId;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public String getAlias() {
        return mAlias;
    }

    public void addKeyValueParameter(String key, String value) {
        mKeyValues.put(key, value);
    }

    public void clearKeyValueParameters() {
        mKeyValues.clear();
    }

    public Map<String, String> getExtraKeyValueParams() {
        return mKeyValues;
    }

    @Override
    public String toString() {
        return mAppName + " " + mLinearAdTypes + " " + mDomain + "/" + mNetworkId + "/" + mSubnetworkId;
    }
}
