package com.calvezo.app.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.calvezo.app.R;

/**
 * The preferences of res/xml/preferences.xml, which Settings reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
