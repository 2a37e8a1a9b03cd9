// Stand-in for the YuMe SDK (not available here): what the SDK asks of the app.
package com.yume.android.sdk;

import android.content.Context;

public interface YuMeAppInterface {
    void YuMeSDK_EventListener(YuMeAdBlockType adBlockType, YuMeAdEvent adEvent, String eventInfo);

    Context getActivityContext();

    Context getApplicationContext();

    int getStatusBarAndTitleBarHeight();
}
