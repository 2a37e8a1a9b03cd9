/*
 * Shows a full-screen MoPubView banner in the activity's ads holder and reports a close or a
 * failure to an AdsListener as completion. All setup happens in the constructor. The ad view is
 * built, and the object enabled, only when the API's Mopub settings have a full-screen banner and
 * the holder view exists. play() attaches both listeners and loads the ad. stop() detaches them,
 * so a later close or failure reaches no listener.
 */
package com.calvezo.app.util.ads;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Banner;
import com.calvezo.app.api.model.Mopub;
import com.calvezo.app.api.util.Log;
import com.mopub.mobileads.MoPubView;

public class AdsMopubImpl implements Ads {
    private MainActivity mActivity;

    private AdsListener mListener;

    private boolean mEnabled;
    private LinearLayout mAdsLayoutHolder;
    private RelativeLayout mAdsHolder;
    private MoPubView mAdView;

    /**
     * Closed and failed both end in onComplete, so the listener cannot tell which happened.
     */
    private MoPubView.OnAdClosedListener mMopubClosedListener = new MoPubView.OnAdClosedListener() {
        @Override
        public void OnAdClosed(MoPubView view) {
            if (mListener != null)
                mListener.onComplete();
        }
    };

    private MoPubView.OnAdFailedListener mMopubFailedListener = new MoPubView.OnAdFailedListener() {
        @Override
        public void OnAdFailed(MoPubView view) {
            if (mListener != null)
                mListener.onComplete();
        }
    };

    /**
     * Each construction replaces the holder's content with a new MATCH_PARENT ad view whose ad
     * unit id comes from the full-screen banner.
     */
    public AdsMopubImpl()
    {
        mActivity = MainActivity.getInstance();

        mEnabled = false;

        final Mopub mopub = API.getInstance().getMopub();
        if (mopub.isFullscreenExists())
        {
            final Banner fullscreen = mopub.getBanner(Banner.BannerType.FULLSCREEN);
            if (fullscreen != null)
            {

                mAdsLayoutHolder = (LinearLayout)mActivity.findViewById(R.id.videoplayer_ads_holder);
                mAdsHolder = (RelativeLayout)mActivity.findViewById(R.id.videoplayer_ads);

                if (mAdsHolder != null)
                {
                    // An ad view that an earlier player session left is destroyed, not only detached.
                    if (mAdsHolder.getChildAt(0) instanceof MoPubView)
                        ((MoPubView) mAdsHolder.getChildAt(0)).destroy();
                    mAdsHolder.removeAllViews();

                    mAdView = new MoPubView(mActivity.getContext());
                    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    if (layout != null)
                        mAdView.setLayoutParams(layout);

                    mAdsHolder.addView(mAdView);

                    mAdView.setAdUnitId(fullscreen.getId());

                    mEnabled = true;
                }
            }
        }
    }

    @Override
    public boolean isEnabled()
    {
        return mEnabled;
    }

    @Override
    public boolean play()
    {
        boolean result = false;

        // True means only that loadAd() did not throw; the listeners report the outcome later.
        if (mEnabled)
        {
            if (mAdView != null)
            {
                try
                {
                    mAdView.setOnAdClosedListener(mMopubClosedListener);
                    mAdView.setOnAdFailedListener(mMopubFailedListener);
                    mAdView.loadAd();
                    result = true;
                } catch (Exception e)
                {
                    Log.d("MoPub SDK load error: " + e.getMessage());
                }
            }
        }

        return result;
    }

    @Override
    public void stop()
    {
        if (mEnabled)
        {
            if (mAdView != null)
            {
                try
                {
                    mAdView.setOnAdClosedListener(null);
                    mAdView.setOnAdFailedListener(null);
                } catch (Exception e)
                {
                    Log.d("MoPub SDK stop error: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void setVisibleAdsControl(int visibility)
    {
        if (mAdsLayoutHolder != null)
        {
            mAdsLayoutHolder.setVisibility(visibility);
        }

        if (mAdsHolder != null)
        {
            mAdsHolder.setVisibility(visibility);
        }

        if (mAdView != null)
            mAdView.setVisibility(visibility);
    }

    @Override
    public void setListener(AdsListener listener)
    {
        mListener = listener;
    }

    @Override
    public void resize(int width, int height)
    {
        // do nothing
    }
}
