/*
 * Plays Cinema One under each ads configuration the local TV server can be started with. Each test
 * checks what the player's ads holder holds before the channel starts, then that the stream
 * follows once the ad ends. Every test goes through tapCinemaOne, which starts the server and the
 * activity and taps the row, so mServer is always set by the time tearDown stops it.
 */
package com.calvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.VideoView;

import com.adtech.mobilesdk.vast.AdtechVideoConfiguration;
import com.adtech.mobilesdk.vast.AdtechVideoView;
import com.calvezo.app.activity.MainActivity;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.server.TvServer;

/** The pre-roll ad before a channel, for each of the server's three ads configurations. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private TvServer mServer;
    private MainActivity mActivity;

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Taps Cinema One (id 4, group Movies) and returns the ads holder before the ad ends. */
    private ViewGroup tapCinemaOne(String ads) throws Exception {
        mServer = TestSupport.startServer(ads, 0, TestSupport.EMAIL, TestSupport.PASSWORD);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) mActivity.findViewById(R.id.main_channels_list);
        TestSupport.waitFor(() -> list.getExpandableListAdapter() != null);
        // Packed position (1, 0) is the first child of the second group, Cinema One.
        // performItemClick takes a flat list position, so the packed pair is converted first.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        // The video view has no URI yet, so the stream is held back until the ad completes. The
        // tests below rely on this to inspect the holder while the ad is still on.
        assertNull("the channel waits for the ad", playing());
        return (ViewGroup) mActivity.findViewById(R.id.videoplayer_ads);
    }

    private String playing() {
        return shadowOf((VideoView) mActivity.findViewById(R.id.main_video)).getVideoURIString();
    }

    /**
     * Waits until a stream has been set, then checks that it is channel 4's and that the ads
     * holder was hidden again.
     */
    private void assertChannelPlaysAfterTheAd() {
        TestSupport.waitFor(() -> playing() != null);
        assertTrue(playing().endsWith("/stream/4.m3u8"));
        assertEquals(View.GONE, mActivity.findViewById(R.id.videoplayer_ads_holder).getVisibility());
    }

    @Test
    public void adtechAdIsConfiguredForTheChannel() throws Exception {
        ViewGroup holder = tapCinemaOne("adtech");
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.videoplayer_ads_holder).getVisibility());
        AdtechVideoConfiguration configuration = ((AdtechVideoView) holder.getChildAt(0)).getConfiguration();
        assertEquals("adserver.calvezo.test", configuration.getDomain());
        assertEquals(1234, configuration.getNetworkId());
        assertEquals(5, configuration.getSubnetworkId());
        assertEquals("calvezo-preroll-4", configuration.getAlias());
        Map<String, String> values = configuration.getExtraKeyValueParams();
        assertEquals("4", values.get("kvchannel"));
        assertEquals("Movies", values.get("kvgroup"));
        // An unknown custom variable must not reach the extra key-value parameters; only the
        // recognised keys asserted around it are passed on.
        assertFalse("unknown custom variable", values.containsKey("kvbad"));
        assertEquals("4321", values.get("siteId"));
        assertEquals("127.0.0.1", values.get("br_ip"));
        assertEquals(mActivity.getString(R.string.app_name), values.get("br_appname"));

        assertChannelPlaysAfterTheAd();
        // Once the ad has ended, its view has been taken out of the holder again.
        assertEquals(0, holder.getChildCount());
    }

    @Test
    public void mopubAdShowsTheFullscreenUnit() throws Exception {
        ViewGroup holder = tapCinemaOne("mopub");
        assertEquals("mopub-fullscreen-unit", ((MoPubView) holder.getChildAt(0)).getAdUnitId());
        assertChannelPlaysAfterTheAd();
    }

    @Test
    public void yumeAdEndStartsTheChannelWithoutOtherAds() throws Exception {
        // With the "none" configuration nothing is added to the holder. The channel still waits
        // for the end of an ad before playing, as tapCinemaOne asserts.
        ViewGroup holder = tapCinemaOne("none");
        assertEquals(0, holder.getChildCount());
        assertChannelPlaysAfterTheAd();
    }
}
