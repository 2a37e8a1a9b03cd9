/*
 * Tests the model and helper classes without a server. The tests cover Channel's parental checks
 * and byte round trip, Session's URL building, banner parsing into Mopub, and TV guide separators
 * and the programme on air. They also cover the channel filter, the download scheduler and the
 * per-user local recordings database. Several of these keep state beyond a test, in shared
 * preferences, in Session's static state or in singletons. The tests therefore put back the level
 * or session, or delete the downloads and recordings they added.
 */
package com.calvezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.model.Banner;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.api.model.Mopub;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.model.TVGuideItem;
import com.calvezo.app.api.model.User;
import com.calvezo.app.localrecordings.DvrDatabaseHelper;
import com.calvezo.app.service.filedownloader.DownloadHelper;
import com.calvezo.app.service.filedownloader.DownloadInfo;
import com.calvezo.app.service.filedownloader.DownloadScheduler;
import com.calvezo.app.service.filedownloader.IDownloadStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static Channel channel(int id, int rating, String group, String title) {
        return new Channel(id, rating, false, true, true, false, group, title, "alias" + id, "", "", "live",
                "http://x/" + id, "");
    }

    /**
     * The level is stored as a string under "parental_level", which is where isWatchable picks it
     * up.
     */
    private static void setParentalLevel(int level) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("parental_level", Integer.toString(level)).commit();
    }

    @Test
    public void parentalControlComparesLevelAndFlagBits() {
        setParentalLevel(0);
        assertTrue(channel(1, 16, "g", "t").isWatchable());

        setParentalLevel(8);
        assertFalse(channel(1, 16, "g", "t").isWatchable());
        assertTrue(channel(1, 8, "g", "t").isWatchable());
        assertTrue("unknown rating", channel(1, 0, "g", "t").isWatchable());
        // only the highest level bit counts: 0x0C is level 8
        assertTrue(channel(1, 0x0C, "g", "t").isWatchable());

        // Above the low byte the values carry flag bits. 0x0108 and 0x0104 share 0x0100, so the
        // channel is refused even though its level 4 is below 8. With 0x0208 no flag is shared,
        // and level 4 passes.
        setParentalLevel(0x0108);
        assertFalse("shared flag", channel(1, 0x0104, "g", "t").isWatchable());
        setParentalLevel(0x0208);
        assertTrue(channel(1, 0x0104, "g", "t").isWatchable());
        setParentalLevel(0);
    }

    @Test
    public void channelBytesRoundTrip() {
        Channel in = new Channel(7, 4, true, true, false, true, "Movies", "Cinema", "cin", "logo", "big", "vod",
                "http://u", "http://v");
        Channel out = new Channel();
        // fromByteArray fills a Channel made with the no-argument constructor. It must give back
        // every int, boolean and string checked below, as written by toByteArray.
        out.fromByteArray(in.toByteArray());
        assertEquals(7, out.getId());
        assertEquals(4, out.getContentRating());
        assertTrue(out.isAdultContent());
        assertTrue(out.isFreeSdMode());
        assertFalse(out.isFree());
        assertEquals("Movies", out.getGroup());
        assertEquals("Cinema", out.getTitle());
        assertEquals("big", out.getLogoBig());
        assertTrue(out.isVod());
        assertEquals("http://u", out.getUrl());
    }

    @Test
    public void sessionBuildsUrls() {
        // Session.url is static and uses the key of the last Session created. The base URL set
        // here carries over to the Session made next in this test.
        Session session = new Session("");
        session.setBaseUrl("http://host");
        // With an empty key no query is added: the path's own "?x=1" is dropped and its leading
        // slash is not doubled.
        assertEquals("http://host/api/channels", Session.url("/channels?x=1"));

        session = new Session("k y");
        // The key is form-encoded, so "k y" becomes "k+y", and affid follows it once an affiliate
        // is set.
        assertEquals("http://host/api/channels?session_key=k+y", Session.url("channels"));
        session.setAffiliateId("77");
        assertEquals("http://host/api/channels?session_key=k+y&affid=77", Session.url("channels"));

        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("channel_id", "5");
        params.put("session_key", "other");
        // url with a table drops session_key from the caller's table and puts the session's own
        // key first, then the remaining params, then affid. getParams afterwards sees only
        // channel_id.
        assertEquals("http://host/api/tvguide?session_key=k+y&channel_id=5&affid=77", Session.url("tvguide", params));
        assertFalse(params.containsKey("session_key"));
        assertEquals("channel_id=5", Session.getParams(params));
        assertEquals("", Session.getParams(null));
        session.setAffiliateId("");
        new Session("");
    }

    @Test
    public void bannerIsMadeFromTypeNames() {
        // A width of 0 comes back as -1, the height is kept, and the type is found from its
        // hyphenated name.
        Banner banner = Banner.makeBanner("channels-top", "unit", 0, 50);
        assertEquals(Banner.BannerType.CHANNELS_TOP, banner.getType());
        assertEquals(-1, banner.getWidth());
        assertEquals(50, banner.getHeight());
        assertEquals("unit", banner.getId());
        assertNull(Banner.makeBanner("popup", "unit", 1, 1));
        assertNull(Banner.makeBanner("fullscreen", "", 1, 1));

        Mopub mopub = new Mopub();
        mopub.addBanner(Banner.makeBanner("popup", "unit", 1, 1));
        mopub.addBanner(banner);
        assertFalse(mopub.isFullscreenExists());
        mopub.addBanner(Banner.makeBanner("fullscreen", "first", 1, 1));
        // Type names match regardless of case, and a banner of a type already held replaces the
        // older one. Only the channels-top and the "second" fullscreen banners remain; the null
        // from "popup" added nothing.
        mopub.addBanner(Banner.makeBanner("FULLSCREEN", "second", 1, 1));
        assertTrue(mopub.isFullscreenExists());
        assertEquals(2, mopub.getBanners().size());
        assertEquals("second", mopub.getBanner(Banner.BannerType.FULLSCREEN).getId());
    }

    /**
     * Unix seconds for the given hour sharp, dayOffset days from today, in the default zone.
     */
    private static long at(int dayOffset, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    private static TVGuideItem item(int id, long start, long end) {
        return new TVGuideItem(id, 1, 0, start, end, "p" + id, "60", "Show " + id, "Show", "", "", "", true, true);
    }

    @Test
    public void guideMarksDaySeparatorsAndTheProgrammeOnAir() {
        new Session("k", Session.getUserTime());
        TVGuide guide = new TVGuide();
        guide.addItem(item(1, at(0, 10), at(0, 11)));
        guide.addItem(item(2, at(0, 11), at(0, 12)));
        guide.addItem(item(3, at(1, 10), at(1, 11)));
        // The first item opens a day, so it is a separator. Item 2 starts later the same day and
        // is not. Item 3, a day later, starts a new day again.
        assertTrue(guide.getItem(1).isSeparator());
        assertFalse(guide.getItem(2).isSeparator());
        assertTrue(guide.getItem(3).isSeparator());

        long now = Session.getUserTime();
        TVGuide live = new TVGuide();
        // Item 1 ended 61 seconds ago, while item 2 runs from a minute ago to a minute ahead. Only
        // item 2 contains now, so getActiveRecord returns 2.
        live.addItem(item(1, now - 3600, now - 61));
        live.addItem(item(2, now - 60, now + 60));
        assertEquals(2, live.getActiveRecord());
        assertTrue(live.getItem(2).isActive());
        assertFalse(live.getItem(1).isActive());
        new Session("");
    }

    @Test
    public void filterKeepsMatchingChannelsAndShowsEmptyText() {
        View main = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.main, null);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.main_channels_list);
        List<Group> groups = Arrays.asList(new Group("News", ""), new Group("Movies", ""));
        groups.get(0).getChannels().add(channel(1, 0, "News", "World"));
        groups.get(1).getChannels().add(channel(2, 0, "Movies", "Cinema"));
        groups.get(1).getChannels().add(channel(3, 0, "Movies", "Thrillers"));
        List<List<Channel>> children = new ArrayList<List<Channel>>();
        for (Group group : groups) {
            children.add(group.getChannels());
        }
        ChannelsAdapter adapter = new ChannelsAdapter(RuntimeEnvironment.getApplication(), groups, children);
        list.setAdapter(adapter);
        adapter.setListView(list);

        // The filter also matches group names and ignores case. "MOVIES" keeps both Movies
        // channels though neither title contains it, and it empties News.
        adapter.getFilter().filter("MOVIES");
        TestSupport.waitFor(() -> adapter.getChildrenCount(0) == 0);
        assertEquals(2, adapter.getChildrenCount(1));

        adapter.getFilter().filter("nothing like it");
        TestSupport.waitFor(() -> adapter.getChildrenCount(1) == 0);
        // With nothing matching, the list is hidden and the empty holder shown. An empty filter
        // brings all channels and the list back.
        assertEquals(View.VISIBLE, main.findViewById(R.id.channels_list_emptyholder).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        adapter.getFilter().filter("");
        TestSupport.waitFor(() -> adapter.getChildrenCount(1) == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void downloadSchedulerKeepsDownloadsAndTellsFinalStatuses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        List<Integer> told = new ArrayList<Integer>();
        scheduler.addDownloadStateListener(info -> told.add(info.getStatus()));
        // One that leaves from its own callback, while the others are still being told.
        scheduler.addDownloadStateListener(new IDownloadStateListener() {
            @Override
            public void downloadStateChanged(DownloadInfo info) {
                scheduler.removeDownloadStateListener(this);
            }
        });

        DownloadInfo first = new DownloadInfo("http://x/1.mp4", "/tmp/1.mp4", DownloadHelper.STATUS_PENDING);
        DownloadInfo second = new DownloadInfo("http://x/2.mp4", "/tmp/2.mp4", DownloadHelper.STATUS_PENDING);
        assertTrue(scheduler.addOrUpdateDownload(first));
        assertTrue(scheduler.addOrUpdateDownload(second));
        first.setStatus(DownloadHelper.STATUS_RUNNING);
        assertTrue(scheduler.addOrUpdateDownload(first));
        // Pending and running are not final statuses, so adding and updating them tells no
        // listener.
        assertTrue(told.isEmpty());

        // The first download is running, so the next one to start is the pending second.
        assertEquals(second.getId(), scheduler.getNextDownload().getId());
        assertEquals("/tmp/1.mp4", scheduler.getDownloadInfo(first.getId()).getFilePath());
        assertEquals(2, scheduler.getDownloadInfoList(new long[]{first.getId(), second.getId()}).size());

        second.setStatus(DownloadHelper.STATUS_SUCCESSFUL);
        scheduler.addOrUpdateDownload(second);
        // Success is final and is told exactly once, even though the other listener removed itself
        // during that same round.
        assertEquals(Arrays.asList(DownloadHelper.STATUS_SUCCESSFUL), told);
        boolean secondActive = false;
        boolean firstActive = false;
        // The true flag asks for active downloads only: the running first is listed, and the
        // finished second is not.
        for (DownloadInfo info : scheduler.getDownloadInfoList(true)) {
            secondActive |= info.getId() == second.getId();
            firstActive |= info.getId() == first.getId();
        }
        assertTrue(firstActive);
        assertFalse(secondActive);

        assertTrue(scheduler.deleteDownload(first.getId()));
        assertFalse(scheduler.deleteDownload(first.getId()));
        assertNull(scheduler.getDownloadInfo(first.getId()));
        scheduler.deleteDownload(second.getId());
    }

    @Test
    public void localRecordingsArePerUserAndSkipListedIds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DvrDatabaseHelper helper = DvrDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        User ann = new User("ann@test");
        User bob = new User("bob@test");
        Dvr late = new Dvr(11, 1, "Late", 2000, "60 min", "recorded", 2, "Ch", "/sd/late.mp4");
        Dvr early = new Dvr(12, 1, "Early", 1000, "60 min", "recorded", 2, "Ch", "/sd/early.mp4");
        assertTrue(helper.addDvr(ann, late));
        assertTrue(helper.addDvr(ann, early));
        assertTrue(helper.addDvr(bob, new Dvr(13, 2, "Bob's", 1500, "", "recorded", 2, "Ch", "/sd/b.mp4")));

        // A null skip list returns all of one user's recordings ordered by start, so Early at 1000
        // precedes Late at 2000; bob's entry is not among them.
        List<Dvr> list = helper.getDvrList(ann, null);
        assertEquals(2, list.size());
        assertEquals("Early", list.get(0).getTitle());
        assertTrue(list.get(0).isLocal());
        assertEquals(Dvr.Status.STATUS_RECORDED.getCode(), list.get(0).getStatusCode());
        assertEquals("/sd/early.mp4", list.get(0).getDownloadUrl());

        // Recordings passed in the array are left out of the result.
        list = helper.getDvrList(ann, new Dvr[]{early});
        assertEquals(1, list.size());
        assertEquals("Late", list.get(0).getTitle());

        assertTrue(helper.removeDvr(ann, late));
        assertFalse(helper.removeDvr(ann, late));
        assertEquals(1, helper.getDvrList(ann, null).size());
        helper.removeDvr(ann, early);
        // Bob's entry is removed through a Dvr that carries only its numbers, so none of this
        // test's rows are left behind.
        helper.removeDvr(bob, new Dvr(13, 2, "", 0, "", "", 2, "", ""));
    }
}
