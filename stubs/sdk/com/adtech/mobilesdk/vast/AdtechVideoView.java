// Stand-in for the Adtech mobile SDK (not available here): a view that shows nothing; play()
// reports the ad's end on the main thread at once.
package com.adtech.mobilesdk.vast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdtechVideoView extends View {

    private AdtechVideoConfiguration mConfiguration;
    private VideoViewListener mListener;

    public AdtechVideoView(Context context) {
        super(context);
    }

    public void setVideoConfiguration(AdtechVideoConfiguration configuration) {
        mConfiguration = configuration;
    }

    public AdtechVideoConfiguration getConfiguration() {
        return mConfiguration;
    }

    public void setVideoURI(String uri) {
    }

    public void setVideoViewListener(VideoViewListener listener) {
        mListener = listener;
    }

    public void play() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onCompletion();
                }
            }
        });
    }

    public void stop() {
    }

    public void destroy() {
        mListener = null;
    }
}
