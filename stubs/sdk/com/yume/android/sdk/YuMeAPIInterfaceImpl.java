// Stand-in for the YuMe SDK (not available here): shows no ad; ShowAd reports the ad completed to
// the app on the main thread at once.
package com.yume.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class YuMeAPIInterfaceImpl implements YuMeAPIInterface {

    private YuMeAppInterface mApp;

    @Override
    public void YuMeSDK_Init(YuMeAdParams params, YuMeAppInterface app) throws YuMeException {
        if (mApp != null) {
            throw new YuMeException("already initialized");
        }
        mApp = app;
    }

    @Override
    public void YuMeSDK_ModifyAdParams(YuMeAdParams params) throws YuMeException {
        checkInit();
    }

    @Override
    public void YuMeSDK_DeInit() throws YuMeException {
        checkInit();
        mApp = null;
    }

    @Override
    public void YuMeSDK_InitAd(YuMeAdBlockType adBlockType) throws YuMeException {
        checkInit();
    }

    @Override
    public void YuMeSDK_ShowAd(final YuMeAdBlockType adBlockType) throws YuMeException {
        checkInit();
        final YuMeAppInterface app = mApp;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.YuMeSDK_EventListener(adBlockType, YuMeAdEvent.YUME_ADEVENT_ADCOMPLETED, "");
            }
        });
    }

    @Override
    public void YuMeSDK_StopAd() throws YuMeException {
        checkInit();
    }

    @Override
    public void YuMeSDK_SetParentView(FrameLayout adView, VideoView videoView, MediaController controller) throws YuMeException {
        checkInit();
    }

    @Override
    public void YuMeSDK_BackKeyPressed() throws YuMeException {
        checkInit();
    }

    private void checkInit() throws YuMeException {
        if (mApp == null) {
            throw new YuMeException("not initialized");
        }
    }
}
