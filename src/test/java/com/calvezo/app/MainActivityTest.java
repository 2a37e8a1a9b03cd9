/*
 * Checks the main screen against a local TV server. The tests cover the channel list and its
 * icons, logos through the image loader's memory cache, search filtering, and what tapping a row
 * plays. They also cover the refusals from parental control and the network check, the guide and
 * VOD buttons, pausing on screen off, and the login failure toast. Most tests start through
 * launch, which writes the parental level before the activity is built and waits for the list's
 * adapter. The last test sets mServer itself, so tearDown always has a server to stop.
 */
package com.calvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.activity.TvGuideActivity;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.util.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;

import stubs.server.TvServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TvServer mServer;
    private MainActivity mActivity;
    private ExpandableListView mList;

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * The level is committed before buildActivity so that the new activity sees it. "0" is used
     * wherever playback must go through; "8" is used to get the rated channel refused.
     */
    private void launch(String parentalLevel) throws Exception {
        mServer = TestSupport.startServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("parental_level", parentalLevel).commit();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mList = (ExpandableListView) mActivity.findViewById(R.id.main_channels_list);
        TestSupport.waitFor(() -> mList.getExpandableListAdapter() != null);
    }

    private ChannelsAdapter adapter() {
        return (ChannelsAdapter) mList.getExpandableListAdapter();
    }

    private View row(int group, int child) {
        return adapter().getChildView(group, child, false, null, mList);
    }

    /**
     * Reads back which drawable resource the ImageView was created from, so that it can be
     * compared with R.drawable ids.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks by the list's flat position of the packed (group, child) pair. The tests read the
     * video view right after this returns and rely on the trailing wait having let the click take
     * effect.
     */
    private void click(int group, int child) {
        mList.performItemClick(null, mList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        TestSupport.waitFor(() -> true);
    }

    private String playing() {
        return shadowOf((VideoView) mActivity.findViewById(R.id.main_video)).getVideoURIString();
    }

    @Test
    public void listShowsTheServersChannelsWithTheirIcons() throws Exception {
        launch("0");
        // The server's channels used throughout: (0,0) World News 24, (0,2) a VOD channel with id
        // 3, (1,0) Cinema One with id 4, (1,1) a rated channel, (1,3) a channel without a type.
        assertEquals(2, adapter().getGroupCount());
        assertEquals(3, adapter().getChildrenCount(0));
        assertEquals(4, adapter().getChildrenCount(1));
        assertTrue(mList.isGroupExpanded(0));

        View news = row(0, 0);
        assertEquals("World News 24", ((TextView) news.findViewById(R.id.channels_list_item_title)).getText().toString());
        assertEquals(R.drawable.channels_list_item_free, icon(news, R.id.channels_list_item_free_indicator));
        assertEquals(R.drawable.channels_list_item_type_live, icon(news, R.id.channels_list_item_type));
        assertEquals(R.drawable.channels_list_item_tvguide, icon(news, R.id.channels_list_item_tvguide));

        assertEquals(R.drawable.channels_list_item_paid, icon(row(0, 1), R.id.channels_list_item_free_indicator));
        View archive = row(0, 2);
        assertEquals(R.drawable.channels_list_item_type_vod, icon(archive, R.id.channels_list_item_type));
        assertEquals(R.drawable.channels_list_item_vod, icon(archive, R.id.channels_list_item_tvguide));
        assertEquals(R.drawable.channels_list_item_type_vox, icon(row(1, 2), R.id.channels_list_item_type));

        // A channel without a type shows no type icon, and its guide button is disabled and shows
        // the disabled drawable.
        View radio = row(1, 3);
        assertEquals(View.GONE, radio.findViewById(R.id.channels_list_item_type).getVisibility());
        assertEquals(R.drawable.channels_list_item_tvguide_disabled, icon(radio, R.id.channels_list_item_tvguide));
        assertFalse(radio.findViewById(R.id.channels_list_item_tvguide).isEnabled());
    }

    @Test
    public void logosComeFromTheServerThroughTheMemoryCache() throws Exception {
        launch("0");
        String logo = "http://127.0.0.1:" + mServer.getPort() + "/logo/7.png";
        ImageLoader loader = new ImageLoader(mActivity);
        loader.preloadMemoryCache(Arrays.asList(logo));
        ImageView view = new ImageView(mActivity);
        // displayImage is asked again on each poll. The check passes only once the server's logo,
        // not the placeholder, is set on the view.
        TestSupport.waitFor(() -> {
            loader.displayImage(logo, view, R.drawable.channels_list_item_logo);
            // the server's logos are 64 pixels wide, the placeholder 48
            return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 64;
        });

        // After clearCache the same call can only show the placeholder resource at once. The logo
        // seen before therefore came from what clearCache removed.
        loader.clearCache();
        loader.displayImage(logo, view, R.drawable.channels_list_item_logo);
        assertEquals(R.drawable.channels_list_item_logo, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchFiltersAndShowsTheEmptyText() throws Exception {
        launch("0");
        EditText search = (EditText) mActivity.findViewById(R.id.main_search);
        // Matching ignores case: "cinema" finds Cinema One, and the News group is left with no
        // children.
        search.setText("cinema");
        TestSupport.waitFor(() -> adapter().getChildrenCount(0) == 0);
        assertEquals(1, adapter().getChildrenCount(1));
        assertEquals("Cinema One", ((Channel) adapter().getChild(1, 0)).getTitle());

        search.setText("no such channel");
        TestSupport.waitFor(() -> adapter().getChildrenCount(1) == 0);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.channels_list_emptyholder).getVisibility());
    }

    @Test
    public void tappingARowPlaysItsChannel() throws Exception {
        launch("0");
        click(1, 0);
        assertEquals("http://127.0.0.1:" + mServer.getPort() + "/stream/4.m3u8", playing());
        assertTrue(((Channel) adapter().getChild(1, 0)).isSelected());
    }

    @Test
    public void parentalControlRefusesARatedChannel() throws Exception {
        launch("8");
        // At level "8" the rated channel's free indicator shows the parental drawable. Tapping it
        // plays nothing and only shows the refusal toast.
        assertEquals(R.drawable.channels_list_item_parental, icon(row(1, 1), R.id.channels_list_item_free_indicator));
        click(1, 1);
        assertNull(playing());
        assertEquals(mActivity.getString(R.string.play_parental_refused), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkCheckerRefusesWithoutNetwork() throws Exception {
        launch("0");
        ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the check on tap refuses before anything plays and shows the
        // no-network toast.
        shadowOf(manager).setActiveNetworkInfo(null);
        click(0, 0);
        assertNull(playing());
        assertEquals(mActivity.getString(R.string.play_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guideButtonOpensTheGuideAndItsResultPlays() throws Exception {
        launch("0");
        ((ImageButton) row(1, 0).findViewById(R.id.channels_list_item_tvguide)).performClick();
        Intent guide = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TvGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(4, guide.getIntExtra(TvGuideActivity.EXTRA_CHANNEL_ID, 0));

        // A result code of 1 with a "channel" extra of 4 is enough for main to play that channel
        // and mark its row selected.
        shadowOf(mActivity).receiveResult(guide, 1, new Intent().putExtra("channel", 4));
        TestSupport.waitFor(() -> playing() != null);
        assertTrue(playing().endsWith("/stream/4.m3u8"));
        assertTrue(((Channel) adapter().getChild(1, 0)).isSelected());
    }

    @Test
    public void vodButtonOpensTheVodLibrary() throws Exception {
        launch("0");
        ((ImageButton) row(0, 2).findViewById(R.id.channels_list_item_tvguide)).performClick();
        Intent vod = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vod.getAction());
        assertEquals("http://127.0.0.1:" + mServer.getPort() + "/vod/3", vod.getDataString());
    }

    @Test
    public void screenLockPausesPlayback() throws Exception {
        launch("0");
        click(0, 0);
        VideoView video = (VideoView) mActivity.findViewById(R.id.main_video);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The SCREEN_OFF broadcast is sent through the application. The wait ends once the video
        // view's state has turned to PAUSE.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.waitFor(() -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.PAUSE);
    }

    @Test
    public void wrongPasswordIsToldOnTheMainScreen() throws Exception {
        // The server is started with "wrong" as its password, so login fails. The list still gets
        // its adapter, and the failure is shown by a toast.
        mServer = TestSupport.startServer("none", 0, TestSupport.EMAIL, "wrong");
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mList = (ExpandableListView) mActivity.findViewById(R.id.main_channels_list);
        TestSupport.waitFor(() -> mList.getExpandableListAdapter() != null);
        assertEquals(mActivity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }
}
