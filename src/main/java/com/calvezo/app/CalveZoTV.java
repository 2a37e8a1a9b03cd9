package com.calvezo.app;

import android.app.Application;

/**
 * The application object; the rest of the app reaches the application context through it.
 */
public class CalveZoTV extends Application {

    private static CalveZoTV mInstance;

    public static CalveZoTV getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }
}
