// Stand-in for the YuMe SDK (not available here): only the members the app calls.
package com.yume.android.sdk;

import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public interface YuMeAPIInterface {
    void YuMeSDK_Init(YuMeAdParams params, YuMeAppInterface app) throws YuMeException;

    void YuMeSDK_ModifyAdParams(YuMeAdParams params) throws YuMeException;

    void YuMeSDK_DeInit() throws YuMeException;

    void YuMeSDK_InitAd(YuMeAdBlockType adBlockType) throws YuMeException;

    void YuMeSDK_ShowAd(YuMeAdBlockType adBlockType) throws YuMeException;

    void YuMeSDK_StopAd() throws YuMeException;

    void YuMeSDK_SetParentView(FrameLayout adView, VideoView videoView, MediaController controller) throws YuMeException;

    void YuMeSDK_BackKeyPressed() throws YuMeException;
}
