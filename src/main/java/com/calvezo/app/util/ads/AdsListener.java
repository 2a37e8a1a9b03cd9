package com.calvezo.app.util.ads;

public interface AdsListener {
    /**
     * The ad has ended, played through or failed.
     */
    void onComplete();
}
