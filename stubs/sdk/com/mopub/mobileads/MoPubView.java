// Stand-in for the MoPub SDK (not available here): a view that shows nothing; loadAd() reports
// the ad closed on the main thread at once.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MoPubView extends View {

    public interface OnAdClosedListener {
        void OnAdClosed(MoPubView view);
    }

    public interface OnAdFailedListener {
        void OnAdFailed(MoPubView view);
    }

    private String mAdUnitId;
    private OnAdClosedListener mClosedListener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setOnAdClosedListener(OnAdClosedListener listener) {
        mClosedListener = listener;
    }

    public void setOnAdFailedListener(OnAdFailedListener listener) {
    }

    public void destroy() {
        mClosedListener = null;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mClosedListener != null) {
                    mClosedListener.OnAdClosed(MoPubView.this);
                }
            }
        });
    }
}
