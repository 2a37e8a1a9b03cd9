/*
 * Wraps one YuMe SDK object behind a lazily created singleton that also serves as the SDK's app
 * interface. It supplies the activity context, records the latest ad event and passes each event
 * to an optional YumeEventListener. The SDK object is static and is created in the constructor
 * only on FROYO or later. Every wrapper method checks it and does nothing, returning false where
 * there is a result, when it is null. An expired-ad event triggers a new pre-roll prefetch, and
 * deInitYuMeSDK drops the SDK object, after which isEnabled() is false.
 */
package com.calvezo.app.util.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.api.util.Log;
import com.yume.android.sdk.YuMeAPIInterface;
import com.yume.android.sdk.YuMeAPIInterfaceImpl;
import com.yume.android.sdk.YuMeAdBlockType;
import com.yume.android.sdk.YuMeAdEvent;
import com.yume.android.sdk.YuMeAdParams;
import com.yume.android.sdk.YuMeAppInterface;
import com.yume.android.sdk.YuMeException;

public class YumeInterface implements YuMeAppInterface
{
    private String TAG = "YumeSDK";
    /**
     * Static, so it outlives cleanUp(): an instance built after cleanUp reuses it, and only
     * deInitYuMeSDK clears it.
     */
    private static YuMeAPIInterface mYumeAPI = null;

    private static YumeInterface mInstance;
    private MainActivity homeView;

    /**
     * The last event seen by YuMeSDK_EventListener; null until the first event arrives.
     */
    private YuMeAdEvent mCurrentEvent;

    private YumeEventListener mListener;

    public interface YumeEventListener
    {
        public void onEvent(YuMeAdBlockType blockType,YuMeAdEvent adEvent, String eventInfo);
    }

    /** Returns the instance of the YumeInterface. */
    public static synchronized YumeInterface getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new YumeInterface();
        }

        return mInstance;
    }

    /** Overriding clone to prevent cloning. */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    /** This is a constructor which is marked private to prevent instantiation. */
    private YumeInterface()
    {
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
        {
            if (mYumeAPI == null)
            {
                mYumeAPI = new YuMeAPIInterfaceImpl();
            }
        }
        else
        {
            Log.d(TAG, "Android API Level < 8 or Yume disabled. Hence, not instantiating YuMe SDK.");
        }
    }

    /**
     * Only forgets the singleton; it neither de-initialises the SDK nor clears the listener on the
     * old instance.
     */
    public void cleanUp()
    {
        mInstance = null;
    }

    public boolean isEnabled()
    {
        return mYumeAPI != null;
    }

    public void setHomeView(MainActivity homeView) {
        this.homeView = homeView;
    }

    public YuMeAdEvent getCurrentEvent() {
        return mCurrentEvent;
    }

    @Override
    public void YuMeSDK_EventListener(YuMeAdBlockType yuMeAdBlockType, YuMeAdEvent yuMeAdEvent, String eventInfo) {
        Log.d(TAG, "YuMeAdBlockType: " + yuMeAdBlockType + ", YuMeAdEvent: " + yuMeAdEvent + ", Event Info: " +eventInfo);
        mCurrentEvent = yuMeAdEvent;

        if (mListener != null)
            mListener.onEvent(yuMeAdBlockType, yuMeAdEvent, eventInfo);

        if ( yuMeAdEvent == YuMeAdEvent.YUME_ADEVENT_ADEXPIRED )
        {
            prefetchAd();
        }
    }

    @Override
    public Context getActivityContext() {
        // Both context callbacks return null until setHomeView has been called.
        return (homeView != null) ? homeView.getContext() : null;
    }

    @Override
    public Context getApplicationContext() {
        return (homeView != null) ? homeView.getContext().getApplicationContext() : null;
    }

    @Override
    public int getStatusBarAndTitleBarHeight() {
        return 0;
    }

    /**
     * This function returns a YuMeAdParams object with test values,
     * used when no params are given
     */
    private YuMeAdParams getYumeTestParams()
    {
        YuMeAdParams yumeTestParams = new YuMeAdParams();
        yumeTestParams.adServerUrl = "http://shadow01.yumenetworks.com/"; // The URL of the YuMe ad server
        yumeTestParams.domainId = "YOUR_YUME_DOMAIN_ID";

        return yumeTestParams;
    }

    public void setListener(YumeEventListener listener)
    {
        mListener = listener;
    }

    public boolean initYuMeSDK()
    {
        return initYuMeSDK(null);
    }


    /** Initializes the YuMe SDK, or modifies its ad params if already initialized */
    public boolean initYuMeSDK(YuMeAdParams yumeAdParams)
    {
        boolean result = false;

        if (mYumeAPI != null)
        {
            if (yumeAdParams == null)
            {
                // Without params, the built-in test params are used.
                yumeAdParams = getYumeTestParams();
            }

            try
            {
                yumeAdParams.storageSize = 10; //Amount of disk storage to be used for caching Ad assets
                yumeAdParams.adTimeout = 8; //Ad level timeout
                yumeAdParams.videoTimeout = 8; //Video level timeout
                yumeAdParams.bEnableFileLogging = false; //Enable logging to a file
                yumeAdParams.bEnableConsoleLogging = false; //Enable logging to console

                try
                {
                    mYumeAPI.YuMeSDK_Init(yumeAdParams, this);
                }
                catch (YuMeException yux)
                {
                    mYumeAPI.YuMeSDK_ModifyAdParams(yumeAdParams);
                }
                result = true;
            }
            catch (Exception e)
            {
                Log.d(TAG, "initYuMeSDK(): " + e.getMessage());
            }
        }

        return result;
    }

    /** De-initializes the YuMe SDK */
    public void deInitYuMeSDK()
    {
        if (mYumeAPI != null)
        {
            try
            {
                mYumeAPI.YuMeSDK_DeInit();
            }
            catch (Exception e)
            {
                Log.d(TAG, "deInitYuMeSDK(): " + e.getMessage());
            }

            mYumeAPI = null;
        }
    }

    /** Prefetches a pre-roll Ad */
    public boolean prefetchAd()
    {
        boolean result = false;

        if (mYumeAPI != null)
        {
            final YuMeAdBlockType yumeAdBlockType = YuMeAdBlockType.YUME_ADBLOCKTYPE_PREROLL;

            try
            {
                mYumeAPI.YuMeSDK_InitAd(yumeAdBlockType);
                result = true;
            } catch (Exception e)
            {
                Log.d(TAG, "prefetchAd(): " + e.getMessage());
            }
        }

        return result;
    }

    /** Displays a pre-roll Ad */
    public boolean displayAd()
    {
        boolean result = false;

        if (mYumeAPI != null)
        {
            final YuMeAdBlockType yumeAdBlockType = YuMeAdBlockType.YUME_ADBLOCKTYPE_PREROLL;

            try
            {
                mYumeAPI.YuMeSDK_ShowAd(yumeAdBlockType);
                result = true;
            } catch (Exception e)
            {
                Log.d(TAG, "displayAd(): " + e.getMessage());
            }
        }

        return result;
    }

    /** Stops the Ad */
    public void hideAd()
    {
        if (mYumeAPI != null)
        {
            try
            {
                mYumeAPI.YuMeSDK_StopAd();
            }
            catch (Exception e)
            {
                Log.d(TAG, "hideAd(): " + e.getMessage());
            }
        }
    }

    /** Sets the views for the SDK to display the Ad in */
    public void setParentView(FrameLayout adView, VideoView videoView, MediaController mediaController)
    {
        if (mYumeAPI != null)
        {
            try
            {
                mYumeAPI.YuMeSDK_SetParentView(adView, videoView, mediaController);
            }
            catch (Exception e)
            {
                Log.d(TAG, "setParentView(): " + e.getMessage());
            }
        }
    }

    /** Passes a back key press from the host app to the SDK */
    public void backKeyPressed()
    {
        if (mYumeAPI != null)
        {
            try
            {
                mYumeAPI.YuMeSDK_BackKeyPressed();
            } catch (Exception e)
            {
                Log.d(TAG, "backKeyPressed(): " + e.getMessage());
            }
        }
    }
}
