/*
 * Hands bound clients this service through DownloaderBinder, and starts its worker from
 * onStartCommand or when persistence is switched off. The worker pulls each next download from
 * DownloadScheduler, saves it as running, copies the URL into the file path, saves the final
 * status and broadcasts the download's id. remove deletes rows and files through the same
 * scheduler.
 */
package com.calvezo.app.service.filedownloader;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * DownloadHelper's download path below API 9, where there is no system DownloadManager. Takes the
 * scheduler's pending downloads one at a time, oldest first, on a worker thread, and sends
 * DownloadHelper.ACTION_DOWNLOAD_COMPLETE after each. Once nothing is pending it stops itself,
 * unless it is persistent (while DownloadHelper is bound to it).
 */
public class DownloadService extends Service {

    private static final String LOG_TAG = DownloadService.class.getName();

    /**
     * A client that binds gets this service object itself and can call setPersistant and remove on
     * it directly.
     */
    public class DownloaderBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final IBinder mBinder = new DownloaderBinder();
    /**
     * Volatile because setPersistant writes it on the caller's thread while the worker reads it
     * after its loop; starting true, the service stays up until persistence is switched off.
     */
    private volatile boolean mPersistant = true;
    private Thread mWorker;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startWorker();
        // START_STICKY asks the system to restart the service after it is killed, which runs
        // onStartCommand and so the worker again.
        return START_STICKY;
    }

    public void setPersistant(boolean persistant) {
        mPersistant = persistant;
        // A worker already running reads the new value after its loop; otherwise a new pass drains
        // whatever is pending and then stops the service.
        if (!persistant) {
            startWorker();
        }
    }

    /**
     * Synchronized so two callers cannot both see no live worker and start two threads; a finished
     * thread is replaced by a new one.
     */
    private synchronized void startWorker() {
        if (mWorker == null || !mWorker.isAlive()) {
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadPending();
                }
            });
            mWorker.start();
        }
    }

    private void downloadPending() {
        DownloadScheduler scheduler;
        DownloadInfo info;
        // The scheduler is looked up on every turn; the loop ends when it is null or has no next
        // download.
        while ((scheduler = DownloadScheduler.getInstance()) != null
                && (info = scheduler.getNextDownload()) != null) {
            info.setStatus(DownloadHelper.STATUS_RUNNING);
            // Saved as running before the transfer, so readers of the scheduler see it in progress
            // while the file is fetched.
            scheduler.addOrUpdateDownload(info);
            // Any failure inside download gives STATUS_FAILED instead of ending the loop.
            info.setStatus(download(info) ? DownloadHelper.STATUS_SUCCESSFUL : DownloadHelper.STATUS_FAILED);
            scheduler.addOrUpdateDownload(info);

            // Sent after the final status is saved, so a receiver that looks up this id in the
            // scheduler finds the final status.
            Intent intent = new Intent(DownloadHelper.ACTION_DOWNLOAD_COMPLETE);
            intent.putExtra(DownloadHelper.EXTRA_DOWNLOAD_ID, info.getId());
            sendBroadcast(intent);
        }
        // Checked only once nothing is pending.
        if (!mPersistant) {
            stopSelf();
        }
    }

    private boolean download(DownloadInfo info) {
        HttpURLConnection conn = null;
        try {
            File file = new File(info.getFilePath());
            // Creates missing folders so FileOutputStream can open the file.
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // An error status leaves the file untouched and counts as a failure.
            if (conn.getResponseCode() >= 400) {
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until the stream ends.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "Download " + info.getId() + " failed: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Deletes the downloads' rows and files; returns how many rows were deleted.
     */
    public int remove(long... ids) {
        int count = 0;
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        if (scheduler != null) {
            for (long id : ids) {
                DownloadInfo info = scheduler.getDownloadInfo(id);
                // A download counts only if its row existed and the scheduler reports it deleted;
                // the file is removed afterwards, and whether that delete succeeds does not change
                // the count.
                if (info != null && scheduler.deleteDownload(id)) {
                    new File(info.getFilePath()).delete();
                    count++;
                }
            }
        }
        return count;
    }
}
