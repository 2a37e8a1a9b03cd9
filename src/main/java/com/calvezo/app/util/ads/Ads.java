package com.calvezo.app.util.ads;

/**
 * A pre-roll ad shown in the player's ads holder before a channel starts.
 */
public interface Ads {

    boolean isEnabled();

    /**
     * Returns false when no ad could be started; the listener is then not called.
     */
    boolean play();

    void stop();

    void setVisibleAdsControl(int visibility);

    void setListener(AdsListener listener);

    void resize(int width, int height);
}
