// Stand-in for the YuMe SDK (not available here): only the members the app sets.
package com.yume.android.sdk;

public class YuMeAdParams {
    public String adServerUrl;
    public String domainId;
    public int storageSize;
    public int adTimeout;
    public int videoTimeout;
    public boolean bEnableFileLogging;
    public boolean bEnableConsoleLogging;
}
