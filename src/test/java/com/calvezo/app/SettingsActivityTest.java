/*
 * Checks the defaults that SettingsActivity shows, then checks that account, parental and
 * time-format settings changed after opening it from MainActivity's menu take effect once
 * MainActivity gets the result back. The second test starts the stub server logged out, edits the
 * preferences in the settings screen, and then shows the effects: a new channels adapter, a login,
 * a parental indicator with a refused play, and 24-hour times in the TV guide.
 */
package com.calvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.activity.SettingsActivity;
import com.calvezo.app.activity.TvGuideActivity;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.adapter.TvguideAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.TVGuideItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import stubs.server.TvServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private TvServer mServer;

    @After
    public void tearDown() {
        // The defaults test never starts a server, so the field can be null here.
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void preferencesShowEveryEntryWithItsDefault() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no saved preferences, the server URL falls back to a local address on port 8080.
        assertEquals("http://localhost:8080", ((EditTextPreference) settings.findPreference("server_url")).getText());
        assertTrue(settings.findPreference("email") instanceof EditTextPreference);
        assertTrue(settings.findPreference("password") instanceof EditTextPreference);
        assertTrue(((CheckBoxPreference) settings.findPreference("wifi_checker")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("show_only_channels_list")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("tvguide_24format")).isChecked());
        ListPreference parental = (ListPreference) settings.findPreference("parental_level");
        // The parental level defaults to "0", chosen from four entry values.
        assertEquals("0", parental.getValue());
        assertEquals(4, parental.getEntryValues().length);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsChangedThereApplyOnReturn() throws Exception {
        // An empty email and password leave the app logged out, which is the state the settings
        // change is meant to alter.
        mServer = TestSupport.startServer("none", 0, "", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.main_channels_list);
        TestSupport.waitFor(() -> list.getExpandableListAdapter() != null);
        assertFalse(API.getInstance().isLoggedIn());

        // Menu item 2 opens the settings screen, and the intent it starts is captured so it can be
        // replayed into SettingsActivity and handed back as the result.
        shadowOf(main).clickMenuItem(2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((EditTextPreference) settings.findPreference("email")).setText(TestSupport.EMAIL);
        ((EditTextPreference) settings.findPreference("password")).setText(TestSupport.PASSWORD);
        ((ListPreference) settings.findPreference("parental_level")).setValue("8");
        ((CheckBoxPreference) settings.findPreference("tvguide_24format")).setChecked(true);
        settings.finish();

        // The current adapter is kept so the wait below can detect that a reload replaced it.
        ChannelsAdapter before = (ChannelsAdapter) list.getExpandableListAdapter();
        // Even a canceled result makes MainActivity reload with the new settings, which the login
        // and the new adapter then confirm.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor(() -> list.getExpandableListAdapter() != before);
        assertTrue(API.getInstance().isLoggedIn());

        ChannelsAdapter adapter = (ChannelsAdapter) list.getExpandableListAdapter();
        ImageView indicator = (ImageView) adapter.getChildView(1, 1, false, null, list)
                .findViewById(R.id.channels_list_item_free_indicator);
        // With the parental level raised to "8", this child row shows the parental indicator.
        assertEquals(R.drawable.channels_list_item_parental, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        main.playChannel(5);
        // The refused channel leaves the video view without a URI, and a toast explains the
        // refusal.
        assertNull(shadowOf((VideoView) main.findViewById(R.id.main_video)).getVideoURIString());
        assertEquals(main.getString(R.string.play_parental_refused), ShadowToast.getTextOfLatestToast());

        TimeZone zone = TimeZone.getDefault();
        // Programme times are shown in the default time zone, so UTC is forced to make the sixth
        // row read 20.00; the original zone is restored afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class,
                new Intent().putExtra(TvGuideActivity.EXTRA_CHANNEL_ID, 1)).setup().get();
        ListView guideList = (ListView) guide.findViewById(R.id.tvguide_list);
        TestSupport.waitFor(() -> guideList.getAdapter() != null);
        TvguideAdapter guideAdapter = (TvguideAdapter) guideList.getAdapter();
        // The 24-hour format set in the settings shows here as "20.00" instead of a 12-hour time.
        assertEquals("20.00", ((TextView) guideAdapter.getView(5, null, guideList)
                .findViewById(R.id.tvguide_list_item_time)).getText().toString());
        // The guide item also records that the user is now logged in.
        assertTrue(((TVGuideItem) guideAdapter.getItem(5)).isUserLogged());
        TimeZone.setDefault(zone);
        guide.finish();
    }
}
