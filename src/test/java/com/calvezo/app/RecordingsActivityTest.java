/*
 * Drives RecordingsActivity under Robolectric against a stub TV server that setUp starts fresh for
 * each test, covering the merged list of server and local recordings, removal on both sides, and
 * downloading a recording so it is kept locally. open() builds the activity and waits until the
 * list holds the expected row count, and choose() then taps a row and clicks an item in the dialog
 * that the tap opens. The last two tests call DownloadHelper, DownloadScheduler and
 * DownloadService directly, with the test acting as the system by setting shadow DownloadManager
 * statuses and sending the completion broadcast itself.
 */
package com.calvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.activity.RecordingsActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.User;
import com.calvezo.app.localrecordings.DvrDatabaseHelper;
import com.calvezo.app.service.filedownloader.DownloadHelper;
import com.calvezo.app.service.filedownloader.DownloadInfo;
import com.calvezo.app.service.filedownloader.DownloadScheduler;
import com.calvezo.app.service.filedownloader.DownloadService;
import com.calvezo.app.util.FileSystemTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import stubs.server.TvServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {

    /**
     * Built from the same email that startServer() writes into the app's settings, so local rows
     * added and queried under USER belong to the account the activity logs in with.
     */
    private static final User USER = new User(TestSupport.EMAIL);

    private TvServer mServer;
    /**
     * Unlike the bare host and port that startServer() stores as server_url, this base includes
     * the http scheme, which is the form the download request URIs are expected to carry.
     */
    private String mBase;
    private RecordingsActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        // The no-argument form starts with no ads, no clock offset and the demo account, and it
        // also resets the download and database singletons so each test starts as a fresh app
        // would.
        mServer = TestSupport.startServer();
        mBase = "http://127.0.0.1:" + mServer.getPort();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * setup() runs the activity up to resumed, but the list fills asynchronously, so waitFor keeps
     * idling the main looper until the adapter holds exactly rows items; a wrong count fails with
     * "timed out" after 15 seconds.
     */
    private void open(int rows) {
        mActivity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        mList = (ListView) mActivity.findViewById(R.id.recordings_list);
        TestSupport.waitFor(() -> mList.getAdapter().getCount() == rows);
    }

    /** Taps the row and picks the action: 0 Remove, 1 Download. */
    private void choose(int row, int action) {
        // The same value is passed as both position and id, and no row view is given.
        mList.performItemClick(null, row, row);
        // Only the newest AlertDialog is clicked, so this must directly follow the tap that opened
        // it.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(action);
    }

    private String details(int row) {
        // A null convertView makes the adapter inflate a fresh row, so the text always reflects
        // the item's current state rather than a recycled view.
        return ((TextView) mList.getAdapter().getView(row, null, mList).findViewById(android.R.id.text2)).getText().toString();
    }

    /**
     * Writes a small file to the shadow memory card and adds a matching local Dvr under USER
     * pointing at that path, then returns the file so the test can check whether it gets deleted.
     */
    private File localFile(int id, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), "recorded".getBytes());
        DvrDatabaseHelper.getInstance(mActivity).addDvr(USER, new Dvr(id, 1, "Kept", 1000, "60 min", "recorded", 2, null, file.getPath()));
        return file;
    }

    @Test
    public void listShowsServerAndLocalRecordings() throws Exception {
        // The stub server lists two recordings, and the first row's details begin with the channel
        // title and end with the recording's state.
        open(2);
        assertTrue(details(0).startsWith("World News 24"));
        assertTrue(details(0).endsWith("recorded"));
        File file = localFile(99, "kept.mp4");
        // The row just added to the database is not listed until this reload, after which the
        // count rises from 2 to 3 and the local row comes last, at index 2, with the local marker
        // in parentheses.
        mActivity.updateDvr(true, 1);
        TestSupport.waitFor(() -> mList.getAdapter().getCount() == 3);
        assertTrue(details(2).endsWith("(" + mActivity.getString(R.string.recordings_local) + ")"));

        // Action 0 on the local row deletes both its file and its database row, so the count drops
        // back to the two server recordings.
        choose(2, 0);
        TestSupport.waitFor(() -> mList.getAdapter().getCount() == 2);
        assertFalse(file.exists());
        assertTrue(DvrDatabaseHelper.getInstance(mActivity).getDvrList(USER, null).isEmpty());
    }

    @Test
    public void removingAServerRecordingRemovesItOnTheServer() throws Exception {
        open(2);
        // Takes a snapshot of the live threads before the removal so that the later check looks
        // only at threads the removal itself started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        choose(0, 0);
        TestSupport.waitFor(() -> mList.getAdapter().getCount() == 1);
        assertEquals(mActivity.getString(R.string.recordings_removed), ShadowToast.getTextOfLatestToast());
        // Of the stub server's two recordings, one is left after the removal.
        assertEquals(1, API.getInstance().getDvrList().length);
        // The remover's worker thread ends once it is idle.
        TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("pool-") && !before.contains(thread)));
    }

    @Test
    public void downloadedRecordingIsKeptLocally() throws Exception {
        open(2);
        // Action 1 enqueues the first request on this test's shadow DownloadManager, which is why
        // it is read back at index 0 and later reported with id 0.
        choose(0, 1);

        DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(mBase + "/recording/1.mp4", shadowOf(request).getUri().toString());
        // The destination is a hidden app folder on the memory card, and the file is named after
        // the recording's title.
        File file = new File(Environment.getExternalStorageDirectory(), ".com.calvezo.app/recordings/Evening News.mp4");
        assertEquals(file.getPath(), shadowOf(request).getDestination().getPath());

        // The system's part: the file arrives and the download is reported done.
        Files.write(file.toPath(), "recorded".getBytes());
        // The status is set to successful before the completion broadcast is sent, so a query made
        // when the broadcast arrives already sees the download as done.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // The completion is handled asynchronously, so the test idles until the database holds a
        // row.
        TestSupport.waitFor(() -> !DvrDatabaseHelper.getInstance(mActivity).getDvrList(USER, null).isEmpty());
        // The stored download URL of the local copy is the local file path rather than the server
        // URI.
        assertEquals(file.getPath(), DvrDatabaseHelper.getInstance(mActivity).getDvrList(USER, null).get(0).getDownloadUrl());

        // Removed from the server, it stays in the list as a local recording.
        choose(0, 0);
        // Removing the server copy at row 0 leaves the local copy in the list, and the test waits
        // until index 1 holds it as a local item.
        TestSupport.waitFor(() -> ((Dvr) mList.getAdapter().getItem(1)).isLocal());
        Dvr local = (Dvr) mList.getAdapter().getItem(1);
        assertEquals("Evening News", local.getTitle());
        // The local database outlives this test's memory card.
        DvrDatabaseHelper.getInstance(mActivity).removeDvr(USER, local);
    }

    @Test
    public void downloadHelperListsAndRemovesSystemDownloads() throws Exception {
        DownloadHelper helper = DownloadHelper.getInstance();
        // As the first enqueue on this shadow DownloadManager, this request is at index 0.
        long id = helper.enqueue(mBase + "/recording/2.mp4", Environment.getExternalStorageDirectory().getPath(), "a.mp4");
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Marking the download as running makes it count as active in the listing that follows.
        shadowOf(shadowOf(manager).getRequest(0)).setStatus(DownloadManager.STATUS_RUNNING);

        List<DownloadInfo> active = helper.requestDownloadsInfo(true);
        assertEquals(1, active.size());
        assertEquals(DownloadHelper.STATUS_RUNNING, active.get(0).getStatus());
        assertTrue(active.get(0).getFilePath().endsWith("a.mp4"));
        assertEquals(DownloadHelper.STATUS_RUNNING, helper.requestDownloadStatus(id));

        // A download that the system reports by content URI: its file path is read, and the cursor closed.
        RoboCursor cursor = new RoboCursor();
        // Only the DATA column is supplied, because getFilePathByUri looks up the file path there.
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.ImageColumns.DATA));
        cursor.setResults(new Object[][]{{"/sdcard/a.mp4"}});
        // The shadow content resolver returns this cursor for the query made on the content URI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(cursor);
        assertEquals("/sdcard/a.mp4", FileSystemTools.getFilePathByUri(Uri.parse("content://downloads/all_downloads/0")));
        assertTrue(cursor.isClosed());

        // remove reports one download removed, after which no downloads are listed at all.
        assertEquals(1, helper.remove(id));
        assertTrue(helper.requestDownloadsInfo(false).isEmpty());
        // The scheduler's database outlives this test's download manager, whose ids start again.
        DownloadScheduler.getInstance().deleteDownload(id);
    }

    @Test
    public void downloadServiceDownloadsThePendingItem() throws Exception {
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        List<DownloadInfo> told = new ArrayList<DownloadInfo>();
        // Each state notice from the scheduler is collected here, so the first entry shows what
        // the service reported.
        scheduler.addDownloadStateListener(told::add);
        File file = new File(Environment.getExternalStorageDirectory(), "service/b.mp4");
        // The target sits in a subfolder that the test never creates, and the info starts out as
        // pending, which is what the service picks up.
        DownloadInfo info = new DownloadInfo(mBase + "/recording/2.mp4", file.getPath(), DownloadHelper.STATUS_PENDING);
        scheduler.addOrUpdateDownload(info);

        // Creating the service and sending one start command is enough to make it download the
        // pending item.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        TestSupport.waitFor(() -> !told.isEmpty());
        assertEquals(DownloadHelper.STATUS_SUCCESSFUL, told.get(0).getStatus());
        assertEquals(DownloadHelper.STATUS_SUCCESSFUL, scheduler.getDownloadInfo(info.getId()).getStatus());
        // The stub server sends a body that starts with a fixed line naming the recording, which
        // shows that the file was really fetched from the server.
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("CalveZo recording: Prime Time Cinema"));

        // Removing through the service reports one download removed and also deletes the
        // downloaded file.
        assertEquals(1, service.remove(info.getId()));
        assertFalse(file.exists());
    }
}
