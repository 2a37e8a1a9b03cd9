package com.calvezo.app.service.filedownloader;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.database.DatabaseContextExt;
import com.calvezo.app.util.FileSystemTools;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Download Scheduler for downloads feature.
 * Database model - DownloadSchedulerRecord.java.
 *
 */
public class DownloadScheduler extends OrmLiteSqliteOpenHelper {

    private static final String LOG_TAG = DownloadScheduler.class.getName();

    private static final int DATABASE_VERSION = 1;
    /**
     * Resolved once, when the class loads. CalveZoTV.getInstance() must therefore already be set
     * then, and a later change of the external storage directory is not picked up.
     */
    private static final String DATABASE_NAME = getDatabasePath();

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * helper.
     */
    private static volatile DownloadScheduler mInstance = null;

    /**
     * Set lazily by getDownloadDao and cleared in close(), so the first call after a close fetches
     * the DAO again.
     */
    private volatile Dao<DownloadSchedulerRecord, Integer> mContentDao = null;

    /**
     * Static, so listeners outlive the helper that getInstance rebuilds when the database file is
     * missing, as it is before the first download. Copy-on-write, so a listener can be added or
     * removed, on any thread or from its own callback, while the listeners are being told.
     */
    private static List<IDownloadStateListener> mDownloadStateListeners =
            new CopyOnWriteArrayList<IDownloadStateListener>();

    /**
     * Constructor
     */
    private DownloadScheduler() {
        super(new DatabaseContextExt(CalveZoTV.getInstance()),
                DATABASE_NAME,
                null,
                DATABASE_VERSION);
    }

    /**
     * Instance to DownloadScheduler instance (singleton).
     * If the SD card is not available then it returns null.
     *
     * @return DownloadScheduler instance or null.
     */
    public static DownloadScheduler getInstance() {
        DownloadScheduler resultInstance = null;
        DownloadScheduler instance = mInstance;

        // check if SD card mounted
        if (!FileSystemTools.isSdCardAvailable()) {
            if (instance != null) instance.close();
            mInstance = null;
        } else {

            // if the database does not exist but mInstance exists - close the DownloadScheduler instance
            if (instance != null && !isDatabaseExist()) {
                instance.close();
                mInstance = null;
                instance = null;
            }
            resultInstance = instance;

            if (resultInstance == null) {
                // The second check inside the lock keeps two threads from creating two helpers for
                // the same file.
                synchronized (DownloadScheduler.class) {
                    resultInstance = mInstance;
                    if (resultInstance == null) {
                        resultInstance = new DownloadScheduler();
                        mInstance = resultInstance;
                    }
                }
            }
        }

        return resultInstance;
    }

    /**
     * Database path.
     *
     * @return Database Path.
     */
    private static String getDatabasePath() {
        // Example result: "<external storage>/.<package name>/downloads_meta/downloads.db".
        StringBuilder path = new StringBuilder();
        path.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        path.append(File.separator);
        path.append(".").append(CalveZoTV.getInstance().getPackageName()).append(File.separator);
        path.append("downloads_meta").append(File.separator);
        path.append("downloads.db");

        return path.toString();
    }

    /**
     * Checks whether the database file on external storage exists and is readable.
     *
     * @return false if the database file is missing or unreadable; true otherwise
     */
    private static boolean isDatabaseExist() {
        boolean exist = true;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The file is checked only when DATABASE_NAME lies under the current external storage
        // path. Otherwise it is reported as existing, and getInstance keeps the open helper.
        if (DATABASE_NAME.contains(path) && (DATABASE_NAME.length() > path.length())) {
            File checker = new File(DATABASE_NAME);
            if (!checker.exists() || !checker.canRead()) {
                exist = false;
            }
        }
        Log.d(LOG_TAG, "Database " + DATABASE_NAME + " exists: " + exist);
        return exist;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connection) {
        try {
            // Runs only when the helper opens a new database file. A failure is only logged, which
            // leaves the database without the table.
            TableUtils.createTable(connection, DownloadSchedulerRecord.class);
            Log.d(LOG_TAG, "Database " + DATABASE_NAME + " has been created successfully.");
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed to create database " + DATABASE_NAME + "!", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connection, int oldVersion, int newVersion) {
    }

    /**
     * DownloadSchedulerRecord DAO
     *
     * @return DownloadSchedulerRecord DAO utility object.
     * @throws java.sql.SQLException if it fails
     */
    private Dao<DownloadSchedulerRecord, Integer> getDownloadDao()
            throws java.sql.SQLException {

        // The DAO is reused until close() resets it.
        if (mContentDao == null) {
            mContentDao = getDao(DownloadSchedulerRecord.class);
        }
        return mContentDao;
    }

    @Override
    public void close() {
        super.close();
        mContentDao = null;
    }

    /**
     * Add download info
     *
     * @param downloadInfo A DownloadInfo object
     * @return True if downloadInfo was persisted in the database successfully; false otherwise
     */
    public boolean addOrUpdateDownload(DownloadInfo downloadInfo) {
        boolean isOK = false;

        if (downloadInfo != null) {
            DownloadSchedulerRecord download = new DownloadSchedulerRecord(downloadInfo);
            try {
                // createOrUpdate inserts or updates by the record's id. A change count of zero
                // counts as failure.
                Dao.CreateOrUpdateStatus dbStatus = getDownloadDao().createOrUpdate(download);
                int affectedRows = dbStatus.getNumLinesChanged();
                isOK = affectedRows > 0;

                // if isOK Notify the listeners about the new/updated download items
                if (isOK) {
                    int downloadStatus = downloadInfo.getStatus();
                    // Listeners hear only about final statuses (successful, failed, doesn't exist),
                    // and only after a row actually changed. Updates with any other status are
                    // stored without notification.
                    if ((downloadStatus == DownloadHelper.STATUS_SUCCESSFUL)
                            || (downloadStatus == DownloadHelper.STATUS_FAILED)
                            || (downloadStatus == DownloadHelper.STATUS_DOESNT_EXIST)) {
                        notifyDownloadStateListeners(downloadInfo);
                    }
                }
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }

            if (isOK) {
                Log.d(LOG_TAG, "Download ID: " + download.getId() +
                        " has been added to database successfully.");
            } else {
                Log.d(LOG_TAG, "Download ID: " + download.getId() +
                        ". Failed to add download to database.");
            }
        }

        return isOK;
    }

    /**
     * Retrieve all download info.
     *
     * @param onlyActive If true returns only active downloads.
     * @return A list of DownloadInfo objects
     */
    public List<DownloadInfo> getDownloadInfoList(boolean onlyActive) {
        // Never returns null. On a database error it returns the records read so far, or none.
        List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();

        try {
            QueryBuilder<DownloadSchedulerRecord, Integer> builder =
                    getDownloadDao().queryBuilder();

            // "Active" here means paused, pending and running.
            if (onlyActive) {
                List<Integer> statuses = new ArrayList<Integer>();
                statuses.add(DownloadHelper.STATUS_PAUSED);
                statuses.add(DownloadHelper.STATUS_PENDING);
                statuses.add(DownloadHelper.STATUS_RUNNING);
                builder.where().in("status", statuses);
            }

            // Ascending, so the least recently modified download comes first.
            builder.orderBy("modification_time", true);

            PreparedQuery<DownloadSchedulerRecord> preparedQuery = builder.prepare();

            List<DownloadSchedulerRecord> records = getDownloadDao().query(preparedQuery);
            for (DownloadSchedulerRecord record : records) {
                downloads.add(new DownloadInfo(record));
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return downloads;
    }

    /**
     * Delete a single download from the scheduler by it's id
     *
     * @param id the id of the download
     * @return true on success and false otherwise
     */
    public boolean deleteDownload(long id) {
        boolean delete = false;
        try {
            DeleteBuilder<DownloadSchedulerRecord, Integer> deleteBuilder =
                    getDownloadDao().deleteBuilder();
            // Returns true only when a row with that _id existed and was removed. An unknown id
            // gives false.
            deleteBuilder.where().eq("_id", id);
            int result = deleteBuilder.delete();
            if (result > 0) {
                delete = true;
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return delete;
    }

    /**
     * Retrieve download info by download ID identification.
     *
     * @param downloadID ID of the download.
     * @param secondary If true then it will search by secondary ID.
     * @return DownloadInfo object, null if not found
     */
    public DownloadInfo getDownloadInfo(long downloadID, boolean secondary) {
        // With secondary set, several rows can match, and the one with the oldest
        // modification_time is returned.
        List<DownloadInfo> downloads = getDownloadInfoList(new long[]{downloadID}, secondary);

        DownloadInfo downloadInfo = null;
        if ((downloads != null) && (downloads.size() > 0)) {
            downloadInfo = downloads.get(0);
        }

        return downloadInfo;
    }

    /**
     * Retrieve download info by download ID identification.
     *
     * @param downloadID ID of the download.
     * @return DownloadInfo object, null if not found
     */
    public DownloadInfo getDownloadInfo(long downloadID) {
        return getDownloadInfo(downloadID, false);
    }

    /**
     * Retrieve list of download info by download ID identification.
     *
     * @param downloadIDs IDs of the downloads.
     * @return A DownloadInfo list objects, empty if not found
     */
    public List<DownloadInfo> getDownloadInfoList(long[] downloadIDs) {
        return getDownloadInfoList(downloadIDs, false);
    }

    /**
     * Retrieve list of download info by download ID identification.
     *
     * @param downloadIDs IDs of the downloads.
     * @param secondary If true then it will search by secondary ID.
     * @return A DownloadInfo list objects, empty if not found
     */
    public List<DownloadInfo> getDownloadInfoList(long[] downloadIDs, boolean secondary) {
        List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
        List<Long> ids = new ArrayList<Long>();
        // A null array is treated as an empty id list.
        if (downloadIDs != null) {
            for (int i = 0; i < downloadIDs.length; i++) {
                ids.add(downloadIDs[i]);
            }
        }

        try {
            QueryBuilder<DownloadSchedulerRecord, Integer> builder =
                    getDownloadDao().queryBuilder();
            String colName = secondary ? "secondary_id" : "_id";
            builder.where().in(colName, ids);

            // Results come back ordered by modification time, not in the order of downloadIDs.
            builder.orderBy("modification_time", true);

            PreparedQuery<DownloadSchedulerRecord> preparedQuery = builder.prepare();

            List<DownloadSchedulerRecord> records = getDownloadDao().query(preparedQuery);
            for (DownloadSchedulerRecord record : records) {
                downloads.add(new DownloadInfo(record));
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return downloads;
    }

    /**
     * Retrieve next download to start.
     *
     * @param oldestFirst Return older items from the queue
     * @return DownloadInfo object or null
     */
    public DownloadInfo getNextDownload(boolean oldestFirst) {
        DownloadInfo download = null;

        // add the statuses that you are looking for
        List<Integer> selectStatuses = new ArrayList<Integer>();
        // Only paused and pending qualify here, while the active list also includes running.
        selectStatuses.add(DownloadHelper.STATUS_PAUSED);
        selectStatuses.add(DownloadHelper.STATUS_PENDING);

        try {
            QueryBuilder<DownloadSchedulerRecord, Integer> builder =
                    getDownloadDao().queryBuilder();
            builder.where().in("status", selectStatuses);

            // True sorts ascending and so takes the least recently modified match; false takes the
            // most recent one.
            builder.orderBy("modification_time", oldestFirst); // false for latest
            builder.limit(1L);

            PreparedQuery<DownloadSchedulerRecord> preparedQuery = builder.prepare();

            List<DownloadSchedulerRecord> records = getDownloadDao().query(preparedQuery);
            if (records.size() > 0) {
                DownloadSchedulerRecord record = records.get(0);
                download = new DownloadInfo(record);
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return download;
    }

    /**
     * Retrieve next download to start.
     *
     * @return DownloadInfo object or null
     */
    public DownloadInfo getNextDownload() {
        return getNextDownload(true);
    }

    /**
     * Notify the listeners about the new/updated download items
     *
     * @param item item that was updated
     */
    private void notifyDownloadStateListeners(DownloadInfo item) {
        // Listeners run one after another on the thread that called addOrUpdateDownload.
        for (IDownloadStateListener listener : mDownloadStateListeners) {
            if (listener != null) listener.downloadStateChanged(item);
        }
    }

    /**
     * Adds a new IDownloadStateListener into the list of listeners for the new/updated download items
     *
     * @param newListener the listener that needs to be added
     */
    public void addDownloadStateListener(IDownloadStateListener newListener) {
        if (newListener == null) return;

        // Duplicates are judged by equals(), so a registered listener is called once per change.
        if (!mDownloadStateListeners.contains(newListener)) {
            mDownloadStateListeners.add(newListener);
        }
    }

    /**
     * Removes an IDownloadStateListener from the list of listeners for the new/updated download items
     *
     * @param listenerToRemove the listener that needs to be removed
     */
    public void removeDownloadStateListener(IDownloadStateListener listenerToRemove) {
        // Removing a listener that is not registered, including null, does nothing.
        if (mDownloadStateListeners.contains(listenerToRemove)) {
            mDownloadStateListeners.remove(listenerToRemove);
        }
    }
}
