/*
 * Drives the API singleton against a local TV server. The tests cover logging in and out through
 * the stored password, reading a channel's guide whose times are moved by the server's clock
 * offset, and adding, listing and removing a recording. Each test starts a server and calls init
 * before any other API call. tearDown stops whichever server mServer holds last, which is the
 * restarted one in the last test.
 */
package com.calvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.model.TVGuideItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.TimeZone;

import stubs.server.TvServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private TvServer mServer;

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void logsInWithTheRightPasswordOnly() throws Exception {
        mServer = TestSupport.startServer("none", 0, TestSupport.EMAIL, TestSupport.PASSWORD);
        API api = API.getInstance();
        api.init();
        assertTrue(API.isAvailable());
        assertTrue(api.isLoggedIn());
        assertEquals(TestSupport.EMAIL, api.getUser().getEmail());

        // Changing the stored password and calling init again makes the API log in anew. The
        // server is still reachable, but the session ends up with no user.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("password", "wrong").commit();
        api.init();
        assertTrue(API.isAvailable());
        assertFalse(api.isLoggedIn());
        assertNull(api.getUser());
    }

    @Test
    public void guideIsNumberedInStartOrderAndShiftedByTheClockOffset() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The guide's day separators depend on local midnight, so the default zone is pinned to
        // UTC and restored at the end.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        mServer = TestSupport.startServer("none", 7200, TestSupport.EMAIL, TestSupport.PASSWORD);
        API.getInstance().init();
        // The server runs 7200 seconds ahead of this clock. One second of slack is allowed on the
        // measured difference.
        assertTrue(Math.abs(Session.getDiffTime() - 7200) <= 1);

        TVGuide guide = API.getInstance().getTVGuide(1);
        assertEquals(12, guide.count());
        for (int id = 1; id <= 12; id++) {
            TVGuideItem item = guide.getItem(id);
            // The part of a programme code after its dash is the server-side start. Subtracting
            // the offset from it must give the item's local start, e.g. 7200 seconds earlier.
            long serverStart = Long.parseLong(item.getProgramme().split("-")[1]);
            assertEquals(serverStart - Session.getDiffTime(), item.getStartdatetime());
            assertTrue(item.isUserLogged());
            if (id > 1) {
                assertTrue(item.getStartdatetime() > guide.getItem(id - 1).getStartdatetime());
            }
            // Server midnight is 22:00 of the day before here, two hours behind.
            assertEquals("item " + id, id == 1 || id == 2 || id == 8, item.isSeparator());
        }
        assertEquals("Night News Loop", guide.getItem(1).getProgrammeName());
        TimeZone.setDefault(zone);
    }

    @Test
    public void recordingIsKeptListedAndRemoved() throws Exception {
        mServer = TestSupport.startServer();
        API api = API.getInstance();
        api.init();
        // Item 12 of channel 1's guide is the programme recorded here. Its code and its already
        // shifted start are what addToDvr is given, and the listed recording must carry that same
        // start.
        TVGuideItem debate = api.getTVGuide(1).getItem(12);
        assertTrue(api.addToDvr(1, debate.getProgramme(), debate.getStartdatetime()));

        Dvr recording = null;
        for (Dvr dvr : api.getDvrList()) {
            if (dvr.getTitle().equals("Debate Night")) {
                recording = dvr;
            }
        }
        assertEquals(Dvr.Status.STATUS_SCHEDULED.getCode(), recording.getStatusCode());
        assertEquals("World News 24", recording.getChannelName());
        assertEquals(debate.getStartdatetime(), recording.getStartTime());

        assertTrue(api.removeFromDvr(recording.getId()));
        for (Dvr dvr : api.getDvrList()) {
            assertFalse(dvr.getId() == recording.getId());
        }
    }

    @Test
    public void recordingIsRefusedForUnknownProgrammesAndLoggedOutUsers() throws Exception {
        mServer = TestSupport.startServer();
        API api = API.getInstance();
        api.init();
        TVGuideItem item = api.getTVGuide(1).getItem(12);
        try {
            // "1-12345" has the shape of a programme code but names no programme in the guide. The
            // refusal surfaces as an IOException whose message is checked.
            api.addToDvr(1, "1-12345", item.getStartdatetime());
            fail("unknown programme recorded");
        } catch (IOException e) {
            assertEquals("Unknown programme", e.getMessage());
        }

        mServer.stop();
        // After restarting with empty credentials, init leaves the API logged out. Recording a
        // real programme is then refused with a different message.
        mServer = TestSupport.startServer("none", 0, "", "");
        api.init();
        assertFalse(api.isLoggedIn());
        try {
            api.addToDvr(1, item.getProgramme(), item.getStartdatetime());
            fail("recorded while logged out");
        } catch (IOException e) {
            assertEquals("Not logged in", e.getMessage());
        }
    }
}
