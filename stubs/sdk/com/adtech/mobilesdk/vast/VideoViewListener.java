// Stand-in for the Adtech mobile SDK (not available here): only the members the app calls.
package com.adtech.mobilesdk.vast;

public interface VideoViewListener {
    void onPrepared();

    void onError();

    void onCompletion();
}
