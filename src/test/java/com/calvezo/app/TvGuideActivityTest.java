/*
 * Opens TvGuideActivity for channel 1 against the stub server with the default time zone forced to
 * UTC, then checks the day separators, 12- and 24-hour times, which programme is expanded, the
 * play icon that returns the channel, and the record icon both logged in and logged out. Every
 * test must call open() first, because tearDown finishes mActivity and stops mServer, and both are
 * set only there. Rows are rebuilt through row() on each read, so each check sees the current
 * state of the items.
 */
package com.calvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.activity.TvGuideActivity;
import com.calvezo.app.adapter.TvguideAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.TVGuideItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import stubs.server.TvServer;

@RunWith(RobolectricTestRunner.class)
public class TvGuideActivityTest {

    /**
     * Holds the zone that was in force before setUp so that tearDown can put it back.
     */
    private TimeZone mZone;
    private TvServer mServer;
    private TvGuideActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        mZone = TimeZone.getDefault();
        // The guide shows times in the default zone, so forcing UTC makes the expected times such
        // as "8:00 PM" hold on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        mActivity.finish();
        mServer.stop();
        TimeZone.setDefault(mZone);
    }

    /**
     * An empty email starts the app logged out, and the time format is stored before the activity
     * is built so the guide uses it from the start.
     */
    private void open(String email, boolean format24) throws Exception {
        mServer = TestSupport.startServer("none", 0, email, TestSupport.PASSWORD);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tvguide_24format", format24).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvGuideActivity.class)
                .putExtra(TvGuideActivity.EXTRA_CHANNEL_ID, 1)
                .putExtra(TvGuideActivity.EXTRA_CHANNEL_TITLE, "World News 24");
        mActivity = Robolectric.buildActivity(TvGuideActivity.class, intent).setup().get();
        mList = (ListView) mActivity.findViewById(R.id.tvguide_list);
        // The guide loads asynchronously, so the test waits until an adapter is attached.
        TestSupport.waitFor(() -> mList.getAdapter() != null);
    }

    private TvguideAdapter adapter() {
        return (TvguideAdapter) mList.getAdapter();
    }

    /**
     * A null convertView inflates a fresh row, so calling this again after a click shows the
     * item's updated state.
     */
    private View row(int position) {
        return adapter().getView(position, null, mList);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the index of the first expanded item, or -1 when none is expanded, for example
     * before the on-air programme has been marked.
     */
    private int onAir() {
        for (int position = 0; position < adapter().getCount(); position++) {
            if (((TVGuideItem) adapter().getItem(position)).isExpanded()) {
                return position;
            }
        }
        return -1;
    }

    @Test
    public void guideShowsDaysAnd12HourTimes() throws Exception {
        open(TestSupport.EMAIL, false);
        assertEquals("World News 24", text(mActivity.findViewById(android.R.id.content), R.id.tvguide_title));
        // Channel 1 has twelve programmes that span two days.
        assertEquals(12, adapter().getCount());
        View first = row(0);
        // A separator shows on the first row of each day: it is visible on row 0, gone on row 1,
        // and visible again on row 6, where the second day begins.
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvguide_list_item_separator).getVisibility());
        // Midnight UTC in 12-hour format reads "12:00 AM".
        assertEquals("12:00 AM", text(first, R.id.tvguide_list_item_time));
        assertEquals("Night News Loop", text(first, R.id.tvguide_list_item_title));
        assertEquals(View.GONE, row(1).findViewById(R.id.tvguide_list_item_separator).getVisibility());
        // Row 5 starts at 20:00 UTC, which the 12-hour format shows as "8:00 PM" and the 24-hour
        // format as "20.00".
        assertEquals("8:00 PM", text(row(5), R.id.tvguide_list_item_time));
        assertEquals(View.VISIBLE, row(6).findViewById(R.id.tvguide_list_item_separator).getVisibility());
    }

    @Test
    public void guideShows24HourTimesWhenSet() throws Exception {
        open(TestSupport.EMAIL, true);
        assertEquals("20.00", text(row(5), R.id.tvguide_list_item_time));
    }

    @Test
    public void programmeOnAirIsExpandedAndATapExpandsAnotherOne() throws Exception {
        open(TestSupport.EMAIL, false);
        // The on-air programme is marked as expanded some time after the list loads, so the test
        // waits for it.
        TestSupport.waitFor(() -> onAir() >= 0);
        int onAir = onAir();
        assertTrue(((TVGuideItem) adapter().getItem(onAir)).isActive());
        assertEquals(View.VISIBLE, row(onAir).findViewById(R.id.tvguide_list_item_expanded_layout).getVisibility());

        // Tapping row 11 expands it and collapses the on-air row, so only one programme is
        // expanded at a time.
        mList.performItemClick(null, 11, 11);
        assertTrue(((TVGuideItem) adapter().getItem(11)).isExpanded());
        assertFalse(((TVGuideItem) adapter().getItem(onAir)).isExpanded());
        assertEquals(View.GONE, row(onAir).findViewById(R.id.tvguide_list_item_expanded_layout).getVisibility());
    }

    @Test
    public void playIconReturnsTheChannel() throws Exception {
        open(TestSupport.EMAIL, false);
        // The play icon finishes the guide with result code 1 and the channel id that was passed
        // in, under the "channel" extra.
        row(0).findViewById(R.id.tvguide_list_item_active).performClick();
        assertTrue(mActivity.isFinishing());
        assertEquals(1, shadowOf(mActivity).getResultCode());
        assertEquals(1, shadowOf(mActivity).getResultIntent().getIntExtra("channel", 0));
    }

    @Test
    public void dvrIconRecordsTheProgramme() throws Exception {
        open(TestSupport.EMAIL, false);
        // Row 11 is "Debate Night", and tapping its record icon asks the server to record it.
        row(11).findViewById(R.id.tvguide_list_item_dvr).performClick();
        // The recording request runs asynchronously, so the test waits for the saved toast.
        TestSupport.waitFor(() -> mActivity.getString(R.string.recordings_saved).equals(ShadowToast.getTextOfLatestToast()));
        // Once recorded, the programme no longer offers the record icon.
        assertEquals(View.GONE, row(11).findViewById(R.id.tvguide_list_item_dvr).getVisibility());
        boolean recorded = false;
        for (Dvr dvr : API.getInstance().getDvrList()) {
            // Any entry with the programme's title is enough, however many recordings the server
            // already holds.
            recorded |= dvr.getTitle().equals("Debate Night");
        }
        assertTrue(recorded);
    }

    @Test
    public void dvrIconAsksToLogInWhenLoggedOut() throws Exception {
        open("", false);
        row(11).findViewById(R.id.tvguide_list_item_dvr).performClick();
        // When logged out, the toast asking the user to log in appears at once, without a server
        // round trip.
        assertEquals(mActivity.getString(R.string.recordings_reclogin), ShadowToast.getTextOfLatestToast());
        // The item still allows recording and its icon stays visible, so the user can try again
        // after logging in.
        assertTrue(((TVGuideItem) adapter().getItem(11)).isAllowDvr());
        assertEquals(View.VISIBLE, row(11).findViewById(R.id.tvguide_list_item_dvr).getVisibility());
    }
}
