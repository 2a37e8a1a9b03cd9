package com.calvezo.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvezo.app.model.AppSettings;
import com.calvezo.app.model.ParentalControl;

/**
 * Reads the user's settings from the default shared preferences, under the keys of
 * res/xml/preferences.xml. Every call reads them again, so a change in SettingsActivity shows at
 * once.
 */
public class Settings {

    private static Settings mInstance;

    public static synchronized Settings getInstance() {
        if (mInstance == null) {
            mInstance = new Settings();
        }
        return mInstance;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(CalveZoTV.getInstance());
    }

    public AppSettings getApplication() {
        SharedPreferences preferences = getPreferences();
        AppSettings settings = new AppSettings();
        settings.setEnableWifiChecker(preferences.getBoolean("wifi_checker", true));
        settings.setShowOnlyChannelsList(preferences.getBoolean("show_only_channels_list", false));
        settings.setTvguide24format(preferences.getBoolean("tvguide_24format", false));
        return settings;
    }

    public ParentalControl getParentalControl() {
        ParentalControl parentalControl = new ParentalControl();
        parentalControl.setAllowedContentRating(Integer.parseInt(getPreferences().getString("parental_level", "0")));
        return parentalControl;
    }

    public String getServerUrl() {
        return getPreferences().getString("server_url",
                CalveZoTV.getInstance().getString(R.string.settings_server_default));
    }

    public String getEmail() {
        return getPreferences().getString("email", "");
    }

    public String getPassword() {
        return getPreferences().getString("password", "");
    }
}
